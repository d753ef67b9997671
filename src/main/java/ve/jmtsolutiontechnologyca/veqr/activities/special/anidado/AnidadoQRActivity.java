/*
 * Runs a camera scanning screen for a nested register. It loads the register by the
 * "registerModelId" intent extra, takes codes through onBarcodeScanned, reduces each valid code to
 * a cedula, and looks it up as a family member of the parent register (config.id_padre) in the
 * local database. A match becomes the family head sent to AnidadoTwoSelectQRActivity under request
 * 573; no match shows a warning dialog and scanning resumes. Registers with gps set to 1 make
 * scanning wait for a LocationTracker. Manual entry (request 123) and the request 8924 result join
 * the same path, and name lookups write into the shared Session user.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class AnidadoQRActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {
    /**
     * Holds the name cache row read by the latest fetchNameForCedula call, or null when none
     * exists. NameFetchTask reuses it only when its cedula equals the looked-up one, and the
     * not-in-register dialog reads its name.
     */
    private NameRecord cachedPerson;
    private ScannerController scanner;
    /**
     * Set to true by the result of permission request 1113 so that the next onResume skips
     * restarting location tracking; onResume then clears it.
     */
    private Boolean permissionRequested;
    /**
     * Family head put into the selection intent as "jefeFamilia". It is rebuilt from a database
     * match or from the 8924 result before each openTwoSelectActivity call.
     */
    private FamilyHead headOfFamily;
    /**
     * Loaded in initState. A null value means the register id was not found, and both onCreate and
     * handleScannedCode then finish the screen.
     */
    private RegisterModel registerRecord;
    /**
     * Stays null until startLocationTracking runs. Several methods test it for null to know
     * whether tracking has begun.
     */
    private LocationTracker locationTracker;
    private ImageButton switchScannerManualButton;

    @Override
    public void onResume() {
        super.onResume();
        scanner.resume();
        // For GPS registers, every resume builds a new tracker, except the resume that directly
        // follows a 1113 permission result.
        if (!permissionRequested && registerRecord != null
                && registerRecord.config.gps == 1) {
            startLocationTracking();
        }
        permissionRequested = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is null when onCreate returned early because the register was missing.
        if (scanner != null) {
            scanner.release();
        }
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    /**
     * Background name lookup. params[0] is the endpoint URL and params[1] the cedula, in the order
     * fetchNameForCedula queues them; the cedula is kept so onPostExecute can key the cache row.
     */
    private class NameFetchTask extends ServiceTask {
        private String lookupCedula;

        @Override
        protected HttpResponse doInBackground(final String... params) {
            lookupCedula = params[1];
            return buildServiceParams(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            super.finishTask();
            // Only 200, 400 and 401 are considered, and 401 returns at once. A 200 or 400 body
            // counts as a found name only when its "op" field is 1.
            if (response.statusCode == 200 || response.statusCode == 400
                    || response.statusCode == 401) {
                if (response.statusCode == 401) return;
                try {
                    final JSONObject result = new JSONObject(response.body);
                    if (result.getInt("op") == 1) {
                        Session.getInstance().user.name = result.getString("nombres");
                        // Nothing was kept for this cedula when the lookup was queued, so the
                        // record is made here.
                        final NameRecord record;
                        // The cached row is reused when it matched the cedula but had an empty
                        // name. Otherwise a new row is built with only the cedula set. Either way
                        // the name is then stored by insertNameRecord.
                        if (cachedPerson != null && lookupCedula.equals(cachedPerson.cedula)) {
                            record = cachedPerson;
                        } else {
                            record = new NameRecord();
                            record.cedula = lookupCedula;
                        }
                        record.name = result.getString("nombres");
                        DatabaseProvider.getInstance(AnidadoQRActivity.this).getDao().insertNameRecord(record);
                    }
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * Builds the POST form for both service endpoints and returns the result of client.post
     * directly; it is called from NameFetchTask.doInBackground. Every request carries screenname
     * "P" plus the app session user id, a token from that same id and prefix, and the current
     * timestamp.
     */
    private HttpResponse buildServiceParams(final String url, final String cedula) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        // The endpoint suffix selects the extra fields. The name lookup adds the scanned cedula
        // and the register id as "rid", the validation endpoint adds the Session user's cedula,
        // and any other URL sends only the three common fields.
        if (url.endsWith("registro/especial/obtener/nombres")) {
            params.put("cedula", cedula);
            params.put("rid", registerRecord.id);
        } else if (url.endsWith("registro/especial/validar/registro")) {
            params.put("id", registerRecord.id);
            params.put("cedula", Session.getInstance().user.cedula);
            params.put("datos", Session.getInstance().user.cedula);
        }
        final HttpClient client = new HttpClient();
        final HttpResponse response = client.post(url, params);
        return response;
    }

    private void handleScannedCode(final String rawCode) {
        // Spaces are removed before validation, so "V 123 456" is checked as "V123456".
        final String code = rawCode.replace(" ", "");
        if (registerRecord == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // Require GPS location if the register is configured with it
        if (registerRecord.config.gps == 1 && locationTracker == null) {
            // The scanned code is not kept here, so a new scan is needed once tracking is running.
            startLocationTracking();
            return;
        }
        if (AppUtils.isValidBarcode(code, registerRecord.config)) {
            lookupRegisterAndProceed(code);
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            // onBarcodeScanned stopped scanning before calling here, so an invalid code must
            // restart it.
            scanner.resumeScanning();
        }
    }

    /**
     * Replaces any running tracker with a new one. Scanning stops and a location request is made
     * only when the new tracker is not ready; a tracker that is ready leaves the scanner state
     * unchanged.
     */
    private void startLocationTracking() {
        if(locationTracker != null)
            locationTracker.stop();
        locationTracker = new LocationTracker(this);
        if (!locationTracker.isReady()) {
            scanner.stopScanning();
            locationTracker.requestLocation(this);
        }
    }

    private void lookupRegisterAndProceed(final String code) {
        // Extract the cedula:
        String tmpValue;
        try {
            tmpValue = AppUtils.extractCedula(code, registerRecord.config);
        } catch (final Exception e) {
            // If extraction throws, a short code is taken as the cedula itself: "12345678" (8
            // characters) is kept, while any code of 10 or more characters becomes an empty value.
            tmpValue = code.length() < 10 ? code : "";
        }
        // The same value is passed for both search arguments, so a row can match on either of them
        // within the parent register.
        final FamilyMember anidado = DatabaseProvider.getInstance(this).getDao()
                .findFamilyMember(registerRecord.id,
                        registerRecord.config.id_padre,
                        tmpValue, tmpValue);
        if (anidado != null) {
            // The head is built from the matched row: cedula from cedula and barcode from
            // code.
            headOfFamily = new FamilyHead();
            headOfFamily.name = anidado.headName;
            headOfFamily.cedula = anidado.cedula;
            headOfFamily.barcode = anidado.code;
            openTwoSelectActivity();
        } else {
            showNotInRegisterDialog(tmpValue);
        }
    }

    /**
     * Requires headOfFamily to be set, because it is sent as "jefeFamilia". This screen finishes
     * right after starting the selection screen under request 573.
     */
    private void openTwoSelectActivity() {
        final Intent intent = new Intent(this, AnidadoTwoSelectQRActivity.class);
        intent.putExtra("registerModelId",registerRecord.id);
        intent.putExtra("jefeFamilia", headOfFamily);
        startActivityForResult(intent, 573);
        scanner.resumeScanning();
        finish();
    }
    /**
     * Checks the local name cache first. Only a missing row or an empty name queues a MEDIUM
     * priority network lookup. In that case the Session user's name is set later by NameFetchTask,
     * not during this call.
     */
    private void fetchNameForCedula(final String cedula) {
        cachedPerson = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        if (cachedPerson == null || cachedPerson.name.isEmpty()) {
            RequestManager.getInstance().enqueue(new ServiceRequest(
                    new NameFetchTask(),
                    "obtenerName" + Session.getInstance().user.cedula,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
                    cedula));
        } else {
            Session.getInstance().user.name = cachedPerson.name;
        }
    }

    /**
     * A missing "registerModelId" extra or an unknown id leaves registerRecord null, and onCreate
     * checks for that.
     */
    private void initState() {
        permissionRequested = false;
        headOfFamily = new FamilyHead();
        registerRecord = DatabaseProvider.getInstance(this).getDao()
                .getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * Needs a non-null registerRecord. The config.cp color string, when not empty, is parsed with
     * Color.parseColor and used for the title; otherwise a resource color is used.
     */
    private void setupViews() {
        setContentView(R.layout.special_qr);
        final Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setTitle("");
        final ImageView toolbarBack = findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View view) {
                finish();
            }
        });
        final IconDrawable toolbarBackIcon = new IconDrawable(this);
        toolbarBackIcon.setIcon(IconResources.Icon.ic_arrow_left);
        toolbarBackIcon.setColor(getResources().getColor(R.color.textColor));
        toolbarBackIcon.setSizeDp(28);
        toolbarBack.setImageDrawable(toolbarBackIcon);
        final TextView myRegisterTitle = findViewById(R.id.textView_option_main);
        // The register title may contain HTML, so only its text content is shown.
        myRegisterTitle.setText(HtmlParser.parse(registerRecord.title).text());
        if (!registerRecord.config.cp.isEmpty()) {
            myRegisterTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp)));
        } else {
            myRegisterTitle.setTextColor(getResources().getColor(R.color.global));
        }
        ((TextView) findViewById(R.id.textView_register)).setText(getString(R.string.read_carnet));

        final ImageView infoImageButton = findViewById(R.id.imageView_info);
        final IconDrawable infoDrawable = new IconDrawable(this);
        infoDrawable.setIcon(IconResources.Icon.ic_info_lite);
        infoDrawable.setColor(getResources().getColor(R.color.textColor));
        infoDrawable.setSizeDp(28);
        infoImageButton.setImageDrawable(infoDrawable);
        // The info button is shown only when the register has info text.
        if (!registerRecord.config.info.isEmpty()) {
            infoImageButton.setVisibility(View.VISIBLE);
        } else {
            infoImageButton.setVisibility(View.GONE);
        }
        infoImageButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View view) {
                final Intent infoIntent = new Intent(AnidadoQRActivity.this, InfoAnidadoActivity.class);
                infoIntent.putExtra("registerModelId", registerRecord.id);
                infoIntent.putExtra("from_qr", true);
                startActivity(infoIntent);
            }
        });
        switchScannerManualButton = findViewById(R.id.switch_scanner_manual);
        // The manual entry button appears only when neither scp nor ce is 1.
        if (registerRecord.config.scp != 1 && registerRecord.config.ce != 1) {
            switchScannerManualButton.setVisibility(View.VISIBLE);
            final IconDrawable switchDrawable = new IconDrawable(this);
            switchDrawable.setIcon(IconResources.Icon.ic_edit_plus);
            switchDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
            switchDrawable.setSizeDp(28);
            switchScannerManualButton.setImageDrawable(switchDrawable);
            switchScannerManualButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(final View view) {
                    final Intent intent = new Intent(AnidadoQRActivity.this, AnidadoScannerManualActivity.class);
                    intent.putExtra("registerModelId",registerRecord.id);
                    // Coordinates are added only if a tracker exists; the manual screen reports
                    // back under request 123.
                    if (locationTracker != null) {
                        intent.putExtra("lat", locationTracker.getLatitude());
                        intent.putExtra("lon", locationTracker.getLongitude());
                    }
                    startActivityForResult(intent, 123);
                }
            });
        } else {
            switchScannerManualButton.setVisibility(View.GONE);
        }
    }

    private void showNotInRegisterDialog(final String code) {
        // Scanning stays stopped while the dialog is open, and only the dialog buttons resume it.
        scanner.stopScanning();
        String myMessage;
        String personToShow = "";
        if (cachedPerson != null) {
            personToShow = cachedPerson.name;
        } else if (!Session.getInstance().user.name.isEmpty()) {
            personToShow = Session.getInstance().user.name;
        }
        try {
            String registerPadreName;
            // The parent register's title is used as its display name. A null value or a
            // failed lookup falls back to a fixed phrase.
            try{
                RegisterModel model = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerRecord.config.id_padre);
                registerPadreName = model.title;
                if(registerPadreName == null) registerPadreName = "anidado a él";
            }catch(Exception e){
                registerPadreName = "anidado a él";
            }
            // The message is rendered as HTML below, so the parent title can carry markup.
            myMessage = getString(R.string.not_in_register_padre) + " " + registerPadreName;
        } catch (final Exception e) {
            myMessage = getString(R.string.not_in_register_padre)+ " anidado a él";
        }
        final String aviso = getString(R.string.aviso);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_layout,
                null);
        final TextView viewTitle = (TextView) layout.findViewById(R.id.textView_title);
        viewTitle.setText(Html.fromHtml(aviso));
        final TextView viewMessage = (TextView) layout.findViewById(R.id.textView_message);
        viewMessage.setText(Html.fromHtml(myMessage));
        final ImageView imgImageView = (ImageView) layout.findViewById(R.id.imageView_img);
        imgImageView.setImageResource(R.drawable.aviso_ico);
        layout.findViewById(R.id.lay_img).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.lay_text).setVisibility(View.GONE);
        final ImageButton b1 = (ImageButton) layout.findViewById(R.id.button_accept);
        // The accept button and title take the register's cp color when it is set, and the special
        // resource color otherwise.
        if (!registerRecord.config.cp.isEmpty()) {
            b1.setBackgroundColor((ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp))).getDefaultColor());
            viewTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp)));
        } else {
            viewTitle.setTextColor(getResources().getColor(R.color.special));
            b1.setBackgroundColor(getResources().getColor(R.color.special));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // Back cannot close the dialog, so it can only be closed through a button, which also
        // resumes scanning.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // A transparent window background lets the custom layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        b1.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View view) {
                dialog.dismiss();
                scanner.resumeScanning();
            }
        });
        final ImageButton b2 = (ImageButton) layout.findViewById(R.id.button_cancel);
        // The cancel button is hidden, so only the accept button closes the dialog.
        b2.setVisibility(View.GONE);
        b2.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View view) {
                dialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A successful selection passes RESULT_OK up to this screen's caller and closes it.
        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
                return;
            }
        } else if (requestCode == 123) { // Read cedula from manual scanner
            if (resultCode == RESULT_OK) {
                // A manually entered cedula goes straight to the lookup and skips the barcode
                // check and GPS gate in handleScannedCode.
                lookupRegisterAndProceed(intent.getExtras().getString("cedula"));
            }
        } else if (requestCode == 8924) {
            if (resultCode == RESULT_OK) {
                // This branch registers a new person in which head and member are the same cedula
                // and barcode. It saves the row, queues it for upload, starts the upload service
                // if needed, and opens the selection screen.
                final String extraInfo = intent.getExtras().getString("extra_info");

                final String barcodeStr = intent.getExtras().getString("barcode", "");
                final String cedulaStr = intent.getExtras().getString("cedula", "");
                // The Session user is replaced before the name fetch, so a cached name, or a later
                // network result, lands on this new person.
                Session.getInstance().user = new ScannedPerson();

                fetchNameForCedula(cedulaStr);

                Session.getInstance().user.cedula = cedulaStr;
                final FamilyMember temporalAnidado = new FamilyMember();
                temporalAnidado.registerId = registerRecord.id;
                temporalAnidado.headCedula = cedulaStr;
                temporalAnidado.cedula = cedulaStr;
                temporalAnidado.headCode = barcodeStr;
                temporalAnidado.code = barcodeStr;
                final BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(barcodeStr, registerRecord.config);
                // A value of -1 marks a barcode with no matching info for this register's config.
                temporalAnidado.documentType = barcodeInfo != null ? barcodeInfo.type : -1;

                // This is whatever fetchNameForCedula left in the Session: the cached name, or the
                // new person's initial value while a network lookup is still pending.
                temporalAnidado.name = Session.getInstance().user.name;
                temporalAnidado.headName = Session.getInstance().user.name;
                temporalAnidado.timestamp = AppUtils.getCurrentDate();
                temporalAnidado.extraInfo = extraInfo;
                // With a tracker, the last known fix is attached if there is one. Without a
                // tracker on a GPS register, tracking starts and this result is dropped, and
                // nothing is saved.
                if(locationTracker != null){
                    final Location location = locationTracker.getLastLocation();
                    if(location != null){
                        temporalAnidado.location = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }else if(registerRecord.config.gps == 1){
                    startLocationTracking();
                    return;
                }
                headOfFamily  = new FamilyHead();
                headOfFamily.name = Session.getInstance().user.name;
                headOfFamily.cedula = cedulaStr;
                headOfFamily.barcode = barcodeStr;
                DatabaseProvider.getInstance(this).getDao().insertFamilyMember(temporalAnidado);
                DatabaseProvider.getInstance(this).getDao().queueForUpload(temporalAnidado, 1);
                // The upload service is started only when UploadState reports that no upload is
                // running.
                if(!UploadState.getInstance().running){
                    final Intent mServiceIntent = new Intent(veQrApp.getAppContext(), uploadService.class);
                    veQrApp.getAppContext().startService(mServiceIntent);
                }
                openTwoSelectActivity();
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set, so the caller receives the default RESULT_CANCELED.
        finish();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order matters: initState loads the register, setupViews reads its config, and the
        // scanner is built last. An early return leaves the scanner null.
        super.onCreate(savedInstanceState);
        initState();
        if(registerRecord == null){
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        scanner = new ScannerController(
            this,
            findViewById(R.id.mlkit_scanner_content),
            this,
            0
        );
        scanner.initialize();
        scanner.start();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // forward to the scanner controller first
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1113 is the request handled here; an empty grant array means the request was interrupted
        // and is treated as a denial.
        if (requestCode == 1113) {
            permissionRequested = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onBarcodeScanned(final ScanResult scanResult) {
        if (scanResult.getText() != null) {
            try{
                // With confirm_register set to 1, a name lookup starts for valid codes before the
                // code is handled. Any exception from that step is ignored, so scanning continues
                // below.
                if(registerRecord.config.confirm_register == 1) {
                    if(AppUtils.isValidBarcode(scanResult.getText(), registerRecord.config)){
                        fetchNameForCedula(AppUtils.extractCedula(scanResult.getText(), registerRecord.config));
                    }else{
                        AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
                    }
                }
            }catch( Exception e ){}
            // Scanning stops for every non-null result. A GPS register whose tracker is not ready
            // requests a location instead of handling the code, so that code is not processed.
            scanner.stopScanning();
            if (registerRecord != null && registerRecord.config.gps == 1 && !locationTracker.isReady()) {
                locationTracker.requestLocation(this);
            } else  {
                handleScannedCode(scanResult.getText());
            }
        }
    }

    /**
     * Scan events are ignored; only decoded results are used.
     */
    @Override
    public void onScanEvent(final ScanEvent scanEvent) {
    }

    @Override
    public void restartScanner() {
        // Resumes scanning that earlier steps stopped.
        scanner.resumeScanning();
    }
}
