/*
 * Lets the user scan or type a code for a special register and records each accepted scan as a
 * family member entry. The register is loaded by the id in the launching intent, and that lookup
 * decides whether the screen runs at all. Each accepted code rebuilds the shared Session user,
 * fills in the person's name from a local cache or a queued server request, and then takes one of
 * two routes. It either hands off to ExtraInfoCCQActivity and records the answers when that screen
 * returns, or it records the scan directly. In both routes the record is stored, queued for upload
 * and followed by CcqTwoSelectQRActivity, after which this screen finishes. Location is tracked
 * only when the register's config.gps is 1.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Scans come in through onBarcodeScanned and the scanner is restarted through restartScanner; both
 * are overrides of the two implemented interfaces, as is the empty onScanEvent.
 */
public class CcqQRActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {
    /**
     * Created in onCreate only when the register loads; it is stopped while a dialog or location
     * request is pending and resumed afterwards.
     */
    private ScannerController scanner;
    /**
     * Name record for the cedula looked up most recently; fetchPersonName and showConfirmDialog
     * overwrite it, and ObtainNameTask creates or completes it.
     */
    private NameRecord currentPerson;
    /**
     * Null when no stored register matches the intent id; onCreate and validateAndProcess both
     * finish the screen in that case.
     */
    private RegisterModel registerModel;
    /**
     * Stays null until startLocationTracking runs; the gps checks treat null as "tracking not
     * started yet".
     */
    private LocationTracker locationTracker;
    /**
     * Sent as the "jefeFamilia" extra to the selection screen and rebuilt for every recorded scan.
     */
    private FamilyHead familyHead;
    private ImageButton manualButton;
    /**
     * Set to false before the first onResume and set to true by the 1113 permission result, so the
     * resume that follows the permission dialog does not start location tracking again.
     */
    private Boolean permissionRequested;


    /**
     * Queued through RequestManager; the background step posts to the server and the completion
     * step stores the returned name.
     */
    private class ObtainNameTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... path) {
            // Only the first argument is read; fetchPersonName queues the full obtener/nombres
            // URL, so buildServerRequest adds the cedula, carnet and rid fields.
            return buildServerRequest(path[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // Runs before any status or body check, so the task is marked finished even when the
            // response is dropped.
            super.finishTask();
            // Only 200 and 400 bodies reach the parser; a 401 leaves through the return below and
            // any other status is ignored.
            if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                if (result.statusCode == 401) return;
                try {
                    // A malformed body or a missing "op" or "nombres" key throws into the empty
                    // catch, which leaves the name unset.
                    JSONObject response = new JSONObject(result.body);
                    // When "op" is 1 the name goes to the session user for the current screen and
                    // to a NameRecord for later lookups.
                    if (response.getInt("op") == 1) {
                        Session.getInstance().user.name = response.getString("nombres");
                        // Nothing was cached for this cedula when the fetch was queued, so the
                        // record is made here.
                        if (currentPerson == null) {
                            currentPerson = new NameRecord();
                            currentPerson.cedula = Session.getInstance().user.cedula;
                        }
                        currentPerson.name = response.getString("nombres");
                        // Saving the record lets fetchPersonName answer the same cedula from the
                        // cache next time, even without network.
                        DatabaseProvider.getInstance(CcqQRActivity.this).getDao().insertNameRecord(currentPerson);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds the form fields and posts them with HttpClient, returning the response to the caller;
     * it waits for the reply, so ObtainNameTask calls it from its background step. Every request
     * carries screenname, token and timestamp; for app user id 42 the screenname is "P42".
     */
    private HttpResponse buildServerRequest(String path) {
        HashMap<String, String> parameters = new HashMap();
        parameters.put("screenname", "P" + AppSession.getInstance().user.id);
        parameters.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        parameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
        // The extra fields are chosen by the path suffix; a path that matches neither suffix sends
        // only the three common fields.
        if (path.endsWith("registro/especial/obtener/nombres")) {
            parameters.put("cedula", Session.getInstance().user.cedula);
            parameters.put("carnet", Session.getInstance().user.carnet);
            parameters.put("rid", registerModel.id);
        } else if (path.endsWith("registro/especial/validar/registro")) {
            parameters.put("id", registerModel.id);
            parameters.put("cedula", Session.getInstance().user.cedula);
            parameters.put("datos", Session.getInstance().user.cedula);
        }

        HttpClient client = new HttpClient();
        return client.post(path, parameters);
    }

    /**
     * Records one accepted code. When the register defines questions, the scan is handed to
     * ExtraInfoCCQActivity and recorded in onActivityResult under request 8924. Otherwise it is
     * stored here, queued for upload and followed by the selection screen.
     */
    private void handleScannedCode(String scannedCode){

        // && binds tighter than ||, so this reads as (questions usable) or (config.e usable),
        // where usable means non-empty and not "[]". For example, questions "[]" with a non-empty
        // config.e still passes.
        if (!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]") || !registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
            try {
                Intent extraInfo = new Intent(this, ExtraInfoCCQActivity.class);
                JSONObject questionsObject;
                // config.e takes precedence over questions when both are set; is_questions tells
                // the next screen the source, 0 for config.e and 1 for questions.
                if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                    questionsObject = new JSONObject(registerModel.config.e);
                    extraInfo.putExtra("is_questions", 0);
                } else {
                    questionsObject = new JSONObject(registerModel.questions);
                    extraInfo.putExtra("is_questions", 1);
                }

                // A JSON object without a "p" key falls through to direct recording below.
                if (questionsObject.has("p")) {
                    String cedula;
                    String barcode = "";

                    // extractCedula throws for codes it cannot parse, which sends the flow into
                    // the fallback below.
                    try {
                        cedula = AppUtils.extractCedula(scannedCode, registerModel.config);
                        barcode = scannedCode;
                    } catch (Exception e) {
                        // Long codes are passed on as barcode only, short ones as cedula only
                        if (scannedCode.length() >= 10) {
                            // For example, an unparsable 12-character code gives barcode = code
                            // and cedula = "", while an 8-character code gives cedula = code and
                            // barcode = "".
                            barcode = scannedCode;
                            cedula = "";
                        } else {
                            cedula = scannedCode;
                        }
                    }
                    try {
                        // getString is the call here that can throw; when it does, scanning
                        // continues to direct recording with scannedCode replaced by the barcode.
                        extraInfo.putExtra("questions", questionsObject.getString("p"));
                        extraInfo.putExtra("register_id", registerModel.id);
                        extraInfo.putExtra("cedula", cedula);
                        extraInfo.putExtra("cedula2", cedula);
                        extraInfo.putExtra("barcode", barcode);
                        extraInfo.putExtra("type", registerModel.type);

                        if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty()) {
                            extraInfo.putExtra("color", registerModel.config.cp);
                        }
                        // 8924 is the request code that onActivityResult matches to record the
                        // returned answers.
                        startActivityForResult(extraInfo, 8924);

                        return;
                    } catch (JSONException e) {
                        scannedCode = barcode;
                        Log.d("MyDebug", "actioncheck: " + e.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.d("MyDebug", "actioncheck: " + e.getMessage());
            }
        }



        // A fresh ScannedPerson keeps the cedula, carnet and name from the previous scan out of
        // this one.
        Session.getInstance().user = new ScannedPerson();

        FamilyMember familyMember = new FamilyMember();
        familyMember.registerId = registerModel.id;
        familyMember.registerType = registerModel.type;

        // Codes of 10 or more characters count as a carnet: the cedula is derived from them and
        // the code is stored as both head and member code. Shorter input is taken as the cedula
        // itself and no code is stored. The same 10-character boundary is used in the fallback
        // above.
        if (scannedCode.length() > 9) {
            String cedula = AppUtils.extractCedula(scannedCode, registerModel.config);
            Session.getInstance().user.cedula = cedula;
            Session.getInstance().user.carnet = scannedCode;
            familyMember.headCode = scannedCode;
            familyMember.code = scannedCode;
            familyMember.headCedula = cedula;
            familyMember.cedula = cedula;
            BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(scannedCode, registerModel.config);
            // -1 marks a barcode that findBarcodeInfo could not classify.
            familyMember.documentType = barcodeInfo != null ? barcodeInfo.type : -1;
        } else {
            Session.getInstance().user.cedula = scannedCode;
            familyMember.headCedula = scannedCode;
            familyMember.cedula = scannedCode;
        }
        // The head is looked up once the scanned cedula is known.
        familyHead = DatabaseProvider.getInstance(this).getDao().findFamilyHead(registerModel.id, Session.getInstance().user.cedula);
        // The name comes from the local cache right away when present. Otherwise a server request
        // is queued, so the session user's name may still be unset when familyHead is filled below.
        fetchPersonName(Session.getInstance().user.cedula);
        // The location is set only when a tracker exists and already has a fix; otherwise the
        // field stays unset.
        familyMember.date = AppUtils.getCurrentDate();
        if (locationTracker != null) {
            Location ubication = locationTracker.getLastLocation();
            if (ubication != null) {
                familyMember.location = new LatLng(ubication.getLatitude(), ubication.getLongitude());
            }
        }

        // When no stored head matches, the scanned person becomes the head, with a name that may
        // still be unset while the request is pending.
        if (familyHead == null) {
            familyHead = new FamilyHead();
            familyHead.name = Session.getInstance().user.name;
            familyHead.cedula = Session.getInstance().user.cedula;
        }

        // The record is saved locally first, then queued for upload; the upload service is started
        // only when UploadState reports it is not already running.
        DatabaseProvider.getInstance(this).getDao().insertFamilyMember(familyMember);
        DatabaseProvider.getInstance(this).getDao().queueForUpload(familyMember, 1);
        if (!UploadState.getInstance().running) {
            Intent uploadIntent = new Intent(veQrApp.getAppContext(), uploadService.class);
            veQrApp.getAppContext().startService(uploadIntent);
        }
        // openSelectScreen also finishes this activity, so nothing should follow this call.
        openSelectScreen();
    }

    /**
     * Stops any previous tracker before replacing it, so only one tracker is active. When the new
     * tracker is not ready, scanning stops and the tracker requests location through this
     * activity.
     */
    private void startLocationTracking() {
        if (this.locationTracker != null) {
            this.locationTracker.stop();
        }
        locationTracker = new LocationTracker(this);
        if (!locationTracker.isReady()) {
            scanner.stopScanning();
            locationTracker.requestLocation(this);
        }
    }

    /**
     * Sets the session user's name from the local record when that record has a non-empty name.
     * Otherwise, if the network is available, it queues ObtainNameTask, whose request key and
     * posted cedula come from the session user rather than from the argument.
     */
    private void fetchPersonName(String cedula) {
        currentPerson = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        // Read as (cached name present) or (offline). For example, a stored record with an empty
        // name while online leads to a queued request, and an offline lookup with no record does
        // nothing.
        if (currentPerson != null && !currentPerson.name.isEmpty() || !AppUtils.isNetworkAvailable(this)) {
            if (currentPerson != null && !currentPerson.name.isEmpty()) {
                Session.getInstance().user.name = currentPerson.name;
            }
        } else {
            RequestManager.getInstance().enqueue(new ServiceRequest(new ObtainNameTask(), "obtenerName" + Session.getInstance().user.cedula, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"));
        }
    }

    /**
     * Gatekeeper for scanned text: it checks that the register exists, that GPS is in place when
     * required and that the code is valid, then either asks for confirmation or records the code.
     */
    private void validateAndProcess(String scannedCode) {
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        RegisterConfigModel config = registerModel.config;
        // When GPS is required but tracking has not started, the code is dropped after tracking
        // starts, and the user scans again.
        if (config.gps == 1 && locationTracker == null) {
            startLocationTracking();
            return;
        }
        // An invalid code shows a message and resumes scanning so the next code can be read; a
        // valid one goes through the confirmation dialog only when confirm_register is 1.
        if (AppUtils.isValidBarcode(scannedCode, config)) {
            if (registerModel.config.confirm_register == 1) {
                showConfirmDialog(scannedCode);
            } else {
                handleScannedCode(scannedCode);
            }
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            scanner.resumeScanning();
        }
    }

    /**
     * Opens the selection screen with the register id and head, then resumes the scanner and
     * finishes this activity. Since FamilyHead travels as an Intent extra, it must be Serializable
     * or Parcelable.
     */
    private void openSelectScreen() {
        Intent intent = new Intent(this, CcqTwoSelectQRActivity.class);
        intent.putExtra("registerModelId", registerModel.id);
        intent.putExtra("jefeFamilia", familyHead);
        startActivityForResult(intent, 573);
        scanner.resumeScanning();
        finish();
    }

    /**
     * Resets the per-screen state; registerModel ends up null when no register matches the id, and
     * onCreate checks for that.
     */
    private void loadRegisterFromIntent() {
        permissionRequested = false;
        familyHead = new FamilyHead();
        String registerId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerId);
    }

    /**
     * Builds the toolbar, title and buttons from registerModel, so it must only run after the
     * register has been loaded non-null.
     */
    private void setupViews() {
        setContentView(R.layout.special_qr);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");

        ImageView back = (ImageView) findViewById(R.id.toolbar_back);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
        IconDrawable back_ico = new IconDrawable(this);
        back_ico.setIcon(IconResources.Icon.ic_arrow_left);
        back_ico.setColor(getResources().getColor(R.color.textColor));
        back_ico.setSizeDp(28);

        back.setImageDrawable(back_ico);
        TextView titleView = findViewById(R.id.textView_option_main);
        // The title is stored as HTML and shown as plain text.
        String title = HtmlParser.parse(this.registerModel.title).text();
        titleView.setText(title);
        // A non-empty config.cp is used as a color string for Color.parseColor, which throws on a
        // malformed value; otherwise the color follows register type 0, 1 or 2, and any other type
        // uses the group color.
        if (!registerModel.config.cp.isEmpty()) {
            titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            switch (this.registerModel.type) {
                case 0:
                    titleView.setTextColor(getResources().getColor(R.color.global));
                    break;
                case 1:
                    titleView.setTextColor(getResources().getColor(R.color.personal));
                    break;
                case 2:
                    titleView.setTextColor(getResources().getColor(R.color.special));
                    break;
                default:
                    titleView.setTextColor(getResources().getColor(R.color.special_grupo));
                    break;
            }
        }
        TextView register = (TextView) findViewById(R.id.textView_register);
        register.setText(getString(R.string.read_carnet));

        ImageView infoButton = (ImageView) findViewById(R.id.imageView_info);
        IconDrawable info_ico = new IconDrawable(this);
        info_ico.setIcon(IconResources.Icon.ic_info_lite);
        info_ico.setColor(getResources().getColor(R.color.textColor));
        info_ico.setSizeDp(28);
        infoButton.setImageDrawable(info_ico);

        // The info button is made visible only when config.info has text; otherwise it keeps the
        // visibility set in the layout.
        if (!registerModel.config.info.isEmpty()) {
            infoButton.setVisibility(View.VISIBLE);
        }
        infoButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View view) {
                Intent infoIntent = new Intent(CcqQRActivity.this, InfoActivity.class);
                infoIntent.putExtra("registerModelId", CcqQRActivity.this.registerModel.id);
                infoIntent.putExtra("from_qr", true);
                startActivity(infoIntent);
            }
        });
        manualButton = findViewById(R.id.switch_scanner_manual);

        // Manual entry is offered only when neither scp nor ce is 1; for example scp 0 and ce 0
        // show the button, while either one set to 1 hides it.
        if (registerModel.config.scp != 1 && registerModel.config.ce != 1) {
            manualButton.setVisibility(View.VISIBLE);
            IconDrawable mnlbtn_ico = new IconDrawable(this);
            mnlbtn_ico.setIcon(IconResources.Icon.ic_edit_plus);
            mnlbtn_ico.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
            mnlbtn_ico.setSizeDp(28);
            manualButton.setImageDrawable(mnlbtn_ico);


            manualButton.setOnClickListener(new SafeClickListener() {

                @Override
                public void onSafeClick(View view) {

                    Intent manualIntent = new Intent(CcqQRActivity.this, ScannerManualActivity.class);
                    manualIntent.putExtra("registerModelId", CcqQRActivity.this.registerModel.id);
                    // Coordinates are passed only when a tracker exists.
                    if (locationTracker != null) {
                        manualIntent.putExtra("lat", locationTracker.getLatitude());
                        manualIntent.putExtra("lon", locationTracker.getLongitude());
                    }

                    // Request 123 returns a "cedula" extra that onActivityResult passes straight
                    // to handleScannedCode, skipping isValidBarcode and the confirmation dialog.
                    startActivityForResult(manualIntent, 123);


                }
            });
        } else {
            manualButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the user to confirm the person before recording. Scanning stays stopped until a button
     * is pressed. The name comes from the local record; when there is none, a fetch is started but
     * the dialog shows an empty name because the reply arrives later.
     */
    private void showConfirmDialog(String scannedCode) {
        this.scanner.stopScanning();

        currentPerson = DatabaseProvider.getInstance(this).getDao().findNameRecord(AppUtils.extractCedula(scannedCode, CcqQRActivity.this.registerModel.config));
        String personName = this.currentPerson != null ? currentPerson.name : "";
        if (this.currentPerson == null) {
            fetchPersonName(AppUtils.extractCedula(scannedCode, CcqQRActivity.this.registerModel.config));
        }
        // capitalizeFully turns "JOHN DOE" into "John Doe"; the cedula shown in parentheses comes
        // from the same extractCedula call used above.
        String message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(personName) + " (" + AppUtils.extractCedula(scannedCode, CcqQRActivity.this.registerModel.config) + ")?";
        String title = getString(R.string.aviso);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_layout, null);
        TextView title_textView = layout.findViewById(R.id.textView_title);
        title_textView.setText(Html.fromHtml(title));
        TextView message_textView = layout.findViewById(R.id.textView_message);
        message_textView.setText(Html.fromHtml(message));
        ImageView imageView = layout.findViewById(R.id.imageView_img);
        imageView.setImageResource(R.drawable.aviso_ico);

        layout.findViewById(R.id.lay_img).setVisibility(View.GONE);
        layout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        LinearLayout accept_button = layout.findViewById(R.id.button_accept_t);

        if (!this.registerModel.config.cp.isEmpty()){
            accept_button.setBackgroundColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            title_textView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        }else {
            title_textView.setTextColor(getResources().getColor(R.color.special));
            accept_button.setBackgroundColor(getResources().getColor(R.color.special));
        }


        // The dialog cannot be dismissed by back or outside touch, so only the two buttons close
        // it; the transparent window lets the custom layout's own background show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        accept_button.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                // GPS is checked again on accept; if tracking has still not started, the code is
                // dropped after tracking starts.
                if (registerModel.config.gps == 1 && locationTracker == null) {
                    startLocationTracking();
                } else {
                    handleScannedCode(scannedCode);
                }
            }
        });

        LinearLayout close_button = layout.findViewById(R.id.button_cancel_t);
        close_button.setVisibility(View.VISIBLE);

        close_button.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View view) {
                // Cancelling resumes scanning so another code can be read.
                dialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    /**
     * Handles three request codes: 573 passes RESULT_OK up to the caller and finishes, 123 records
     * a manually entered code, and 8924 records a scan together with the answers from the
     * extra-info screen. Any other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                String barcode = intent.getExtras().getString("cedula");
                handleScannedCode(barcode);
            }
        }else if (requestCode == 8924) {
            if (resultCode == RESULT_OK) {
                String extra_info = intent.getExtras().getString("extra_info");
                String code = intent.getExtras().getString("barcode", "");
                String cedula = intent.getExtras().getString("cedula", "");

                // The 8924 route takes both code and cedula from the returned extras and stores
                // extra_info with the record. It copies the session user's name into headName and
                // name, and that name is unset until a name has been found.
                Session.getInstance().user = new ScannedPerson();
                fetchPersonName(cedula);
                Session.getInstance().user.cedula = cedula;
                FamilyMember familyMember = new FamilyMember();
                familyMember.registerId = registerModel.id;
                familyMember.registerType = registerModel.type;
                familyMember.headCedula = cedula;
                familyMember.cedula = cedula;

                familyMember.headCode = code;
                familyMember.code = code;
                BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(code, registerModel.config);
                familyMember.documentType = barcodeInfo != null ? barcodeInfo.type : -1;
                familyMember.headName = Session.getInstance().user.name;
                familyMember.name = Session.getInstance().user.name;

                familyMember.date = AppUtils.getCurrentDate();
                familyMember.extraInfo = extra_info;

                if (locationTracker != null) {
                    android.location.Location ubication = this.locationTracker.getLastLocation();
                    if (ubication != null) {
                        familyMember.location = new com.google.android.gms.maps.model.LatLng(ubication.getLatitude(), ubication.getLongitude());
                    }
                }else if (this.registerModel.config.gps == 1) {
                    startLocationTracking();
                    return;
                }


                // Here the head is always built from the returned values instead of being looked
                // up in the database as handleScannedCode does.
                familyHead = new FamilyHead();
                familyHead.name = Session.getInstance().user.name;
                familyHead.cedula = cedula;
                familyHead.barcode = code;
                DatabaseProvider.getInstance(this).getDao().insertFamilyMember(familyMember);
                DatabaseProvider.getInstance(this).getDao().queueForUpload(familyMember, 1);
                if (!UploadState.getInstance().running) {
                    Intent uploadIntent = new Intent(veQrApp.getAppContext(), uploadService.class);
                    veQrApp.getAppContext().startService(uploadIntent);
                }

                openSelectScreen();

            }
        }
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The register must be loaded before anything else: without it the screen shows a toast and
     * finishes, leaving views and scanner uncreated. With it, the views are built first because
     * the scanner is attached to mlkit_scanner_content in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRegisterFromIntent();

        if (this.registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();
            this.scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
            this.scanner.initialize();
            this.scanner.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is not created when onCreate finishes early
        if (this.scanner != null) {
            this.scanner.release();
        }
    }

    /**
     * Pauses the camera scanner while the screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.scanner.pause();
    }

    /**
     * Every permission result is forwarded to the scanner first. Request 1113 also sets
     * permissionRequested and shows a warning when the first result is missing or not 0, 0 being
     * PackageManager.PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            permissionRequested = true;
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    /**
     * Resumes the scanner and, for GPS registers, restarts location tracking, unless the resume
     * comes right after the 1113 permission dialog. The flag is then cleared so later resumes
     * track again.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.scanner.resume();
        if (!permissionRequested) {
            if (registerModel != null && registerModel.config.gps == 1) {
                startLocationTracking();
            }
        }
        permissionRequested = false;
    }

    /**
     * Any touch on this screen restarts the shared inactivity countdown.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Called through the scan callback to let the scanner read the next code.
     */
    @Override
    public void restartScanner() {
        this.scanner.resumeScanning();
    }

    /**
     * Scan events carry nothing this screen uses.
     */
    @Override
    public void onScanEvent(ScanEvent scanEvent) {

    }

    /**
     * A code is processed at once when the register is missing, GPS is not required, or the
     * tracker is ready; otherwise the tracker requests location and this code is not processed.
     */
    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        if (registerModel == null || registerModel.config.gps != 1 || locationTracker.isReady()) {
            validateAndProcess(scanResult.getText());
        } else {
            locationTracker.requestLocation(this);
        }
    }
}
