/*
 * Runs a scan screen for one register model. A barcode read by the camera is checked against the
 * model's config and turned into a scanned person held in the shared Session. The person's name
 * comes from the local database or from a queued server request. The read is then either confirmed
 * in a dialog or saved at once as a register item for the upload service. Control runs
 * onBarcodeScanned → handleScannedCode → (ObtainNamesTask) → showRegisterResult →
 * sendRegistration/updateCount, with scanning stopped when a code arrives and resumed once it is
 * handled or rejected. The register model loaded in initFields must exist before the views and
 * scanner are built in onCreate, and when its config has gps set to 1 a location fix is requested
 * and attached to saved items.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoJuguete;

import org.apache.commons.lang3.text.WordUtils;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;

/**
 * Receives scan results through BarcodeListener and restart requests through ScanCallback from the
 * ScannerController it creates.
 */
public class BonoJugueteQR extends AppCompatActivity implements ScanCallback, BarcodeListener {

    /**
     * Banner showing the cedula of the last auto-saved read; hideRunnable hides it again.
     */
    private RelativeLayout lectureInfoLayout = null;
    private TextView lectureText = null;
    private Runnable hideRunnable = null;
    private Handler hideHandler = null;
    /**
     * Stopped as soon as a code arrives and resumed when that code is done with, so reads are
     * handled one at a time.
     */
    private ScannerController scannerHelper;
    /**
     * Stays null until startLocationRequest runs; onBarcodeScanned uses it only when config.gps is
     * 1, the same condition under which onResume creates it.
     */
    private LocationTracker locationHelper = null;
    /**
     * Loaded by the "registerModelId" intent extra; null means the register is no longer stored
     * and the screen closes.
     */
    private RegisterModel registerModel = null;

    private TextView resultName;

    /**
     * Stored plus pending items for this register, refreshed by updateCount; the list button opens
     * only when it is above zero.
     */
    private long registerCount = 0;

    /**
     * Set when permission result 1113 arrives, so the onResume that follows the permission dialog
     * does not start another location request; onResume clears it each time.
     */
    private Boolean permissionRequested = false;

    /**
     * Fetches the scanned person's names on a background thread, then continues the same flow
     * handleScannedCode would have taken through showRegisterResult.
     */
    private class ObtainNamesTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is the endpoint URL that handleScannedCode gives the ServiceRequest.
            return sendRegisterRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // A 401 resumes scanning and drops this read without registering it; 200 and 400
            // bodies are parsed, and any other status or an unparsable body still goes on to
            // register with the name left as it was.
            if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                if (result.statusCode == 401) {
                    scannerHelper.resumeScanning();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result.body);
                    // Only when "op" is 1 is "nombres" copied into the scanned person.
                    if (jsonObject.getInt("op") == 1) {
                        Session.getInstance().user.name = jsonObject.getString("nombres");
                    }
                } catch (Exception e) {
                }
            }
            showRegisterResult();
        }
    }

    /**
     * Blocking form post run from doInBackground. The screenname is "P" plus the id of
     * AppSession's user (id 42 gives "P42"), and the token is built from that same id and prefix.
     * The cedula and carnet come from the scanned person in Session. The HttpClient response is
     * returned as it is.
     */
    private HttpResponse sendRegisterRequest(String url) {
        HashMap<String, String> parms = new HashMap<>();
        parms.put("screenname", "P" + AppSession.getInstance().user.id);
        parms.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        parms.put("current_timestamp", AppUtils.getCurrentTimestamp());
        parms.put("cedula", Session.getInstance().user.cedula);
        parms.put("carnet", Session.getInstance().user.carnet);

        parms.put("rid", registerModel.id);
        HttpClient httpClient = new HttpClient();
        HttpResponse httpResponse = httpClient.post(url, parms);
        return httpResponse;
    }

    /**
     * Stops any earlier tracker before replacing it, so only one runs. If the new one has no fix
     * yet, scanning is paused while the location request runs with this activity as its callback.
     */
    private void startLocationRequest() {
        if (locationHelper != null) {
            locationHelper.stop();
        }
        locationHelper = new LocationTracker(this);
        if (!locationHelper.isReady()) {
            scannerHelper.stopScanning();
            locationHelper.requestLocation(this);
        }
    }

    /**
     * Precondition: registerModel must be loaded, otherwise the screen closes.
     */
    private void handleScannedCode(String scanContent) {
        if (null == registerModel) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        if (AppUtils.isValidBarcode(scanContent, registerModel.config)) {

            // Session's user is read later by ObtainNamesTask, showRegisterResult and the confirm
            // dialog, so it has to stay the current read until that read is registered or
            // cancelled.
            Session.getInstance().user = new ScannedPerson();
            Session.getInstance().user.carnet = scanContent;
            Session.getInstance().user.cedula = AppUtils.extractCedula(scanContent, registerModel.config);
            // The local name table is tried first, and the server only when it has no record.
            NameRecord nameRecord = DatabaseProvider.getInstance(BonoJugueteQR.this).getDao().findNameRecord(Session.getInstance().user.cedula);
            if (nameRecord != null) {
                Session.getInstance().user.name = nameRecord.name;
            } else {
                // Ask the server for the names when they are not stored locally
                if (AppUtils.isNetworkAvailable(BonoJugueteQR.this)) {
                    // The request key is "bonoObtenerName" plus the cedula. The early return hands
                    // the rest of the flow to onPostExecute. When offline with no local name,
                    // execution falls through and registers without a name.
                    ServiceRequest request = new ServiceRequest(new ObtainNamesTask(),
                            "bonoObtenerName" + Session.getInstance().user.cedula,
                            ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres");
                    RequestManager.getInstance().enqueue(request);
                    return;
                }
            }
            showRegisterResult();

        } else {
            // A rejected code only shows a message; scanning resumes for the next read.
            AppUtils.showMessage(BonoJugueteQR.this, getString(R.string.not_valid_barcode));
            scannerHelper.resumeScanning();
        }
    }

    /**
     * With confirm_register set to 1, the dialog decides whether to save. Otherwise the read is
     * saved at once, its cedula is shown for 3000 ms, and scanning resumes.
     */
    private void showRegisterResult() {
        if (registerModel.config.confirm_register == 1) {
            showConfirmDialog(0);
        } else {
            sendRegistration(Session.getInstance().user);
            lectureInfoLayout.setVisibility(View.VISIBLE);
            lectureText.setText(Session.getInstance().user.cedula);
            // Removing the pending hide first restarts the 3 s timer, so a quick second read keeps
            // the banner up for the full time.
            if (hideHandler != null && hideRunnable != null) {
                hideHandler.removeCallbacks(hideRunnable);
            }
            hideHandler.postDelayed(hideRunnable, 3000);
            updateCount();

            scannerHelper.resumeScanning();
        }
    }

    /**
     * Resets per-screen state and loads the register model. The Handler is created with no looper
     * argument, so it binds to the calling thread's looper, which is the main thread when called
     * from onCreate.
     */
    private void initFields() {
        permissionRequested = false;
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        registerCount = 0;
        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            public void run() {
                lectureInfoLayout.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Copies register and person fields into a new item. The location is added only when a tracker
     * exists and has a last fix. The item is stored locally first, and the upload service is
     * started only when UploadState says it is not already running.
     */
    private void sendRegistration(ScannedPerson scannedPerson) {
        RegisterItem2 registerItem = new RegisterItem2();
                registerItem.registerId = registerModel.id;
        registerItem.type = registerModel.type;
        registerItem.name = scannedPerson.name;
        registerItem.cedula = scannedPerson.cedula;
        registerItem.carnet = scannedPerson.carnet;
        if (locationHelper != null) {
            Location location = locationHelper.getLastLocation();
            if (location != null) {
                registerItem.location = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(registerItem, 1);
        if (!UploadState.getInstance().running) {
            startService(new Intent(this, uploadService.class));
        }
    }

    /**
     * Requires registerModel to be non-null, since its title and id are used below.
     */
    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView tolbarBack = findViewById(R.id.toolbar_back);
        tolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
        TextView optionMain = findViewById(R.id.textView_option_main);
        optionMain.setText(registerModel.title);
        optionMain.setTextColor(getResources().getColor(R.color.special_juguete));
        TextView optionText = findViewById(R.id.textView_register);
        optionText.setText(getString(R.string.read_carnet));

        ImageView imgInfo = findViewById(R.id.imageView_info);
        imgInfo.setVisibility(View.VISIBLE);
        imgInfo.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(BonoJugueteQR.this, BonoJuguete.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("from_qr", true);
                startActivity(intent);
            }
        });

        FloatingActionButton cancelButton = findViewById(R.id.floatingCancelButton);
        cancelButton.hide();
        TextView resultCedula = findViewById(R.id.result_cedula);
        resultCedula.setVisibility(View.GONE);

        lectureInfoLayout = findViewById(R.id.lecture_info_lay);
        lectureText = findViewById(R.id.textView_lecture);
        lectureInfoLayout = findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);
        // The list screen gets this register's id and is opened only when updateCount found at
        // least one item.
        FloatingActionButton listButton = findViewById(R.id.floatingListButton);
        listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_juguete));
        listButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (registerCount > 0) {
                    Intent intent = new Intent(BonoJugueteQR.this, BonoJugueteRegisterItemListActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    startActivityForResult(intent, 1);
                } else {
                    AppUtils.showMessage(BonoJugueteQR.this, BonoJugueteQR.this.getString(R.string.not_elements));
                }
            }
        });
        ImageButton switchDecoder = findViewById(R.id.switch_scanner_manual);
        switchDecoder.setVisibility(View.GONE);
        resultName = findViewById(R.id.result_name);
    }

    /**
     * Only idResource 0 fills the dialog; any other value leaves the title and message empty and
     * hides the image. The dialog is not cancelable, so one of its two buttons must be pressed.
     * Accept saves and recounts, cancel discards the read, and both resume scanning.
     */
    private void showConfirmDialog(int idResource) {
        if (isFinishing()) {
            return;
        }
        String title = "";
        String message = "";
        int img = 0;
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = factory.inflate(R.layout.dialog_layout, null);
        LinearLayout textLay = dialogView.findViewById(R.id.lay_text);
        textLay.setVisibility(View.VISIBLE);
        LinearLayout imageLay = dialogView.findViewById(R.id.lay_img);
        imageLay.setVisibility(View.GONE);

        LinearLayout layoutAccept = dialogView.findViewById(R.id.button_accept_t);
        layoutAccept.setBackgroundColor(getResources().getColor(R.color.special_juguete));
        LinearLayout layoutCancel = dialogView.findViewById(R.id.button_cancel_t);
        layoutCancel.setVisibility(View.VISIBLE);
        switch (idResource) {
            case 0:
                // capitalizeFully turns a name like "ANA PEREZ" into "Ana Perez", so cedula 123
                // reads "… a Ana Perez (123 )".
                message = getString(R.string.bono_juguete_confirm) + " a " + WordUtils.capitalizeFully(Session.getInstance().user.name) + " (" + Session.getInstance().user.cedula + " )";
                title = getString(R.string.information);
                img = R.drawable.info_ico;
                break;
        }

        TextView txtTitle = dialogView.findViewById(R.id.textView_title);
        txtTitle.setText(Html.fromHtml(title));
        TextView txtMessage = dialogView.findViewById(R.id.textView_message);
        txtMessage.setText(Html.fromHtml(message));
        ImageView imageView = dialogView.findViewById(R.id.imageView_img);
        if (img != 0) {
            imageView.setImageResource(img);
        } else {
            imageView.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        final AlertDialog dialog = alertDialog.create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        layoutAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                switch (idResource) {
                    case 0:
                        sendRegistration(Session.getInstance().user);
                        dialog.hide();
                        updateCount();
                        scannerHelper.resumeScanning();
                        break;
                }
            }
        });
        layoutCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                scannerHelper.resumeScanning();
            }
        });

    }

    /**
     * Adds the DAO's stored count to its pending count for this register; for example, 5 stored
     * and 2 pending shows 7.
     */
    private void updateCount() {
        registerCount = DatabaseProvider.getInstance(BonoJugueteQR.this).getDao().countRegisterItems(registerModel.id) + DatabaseProvider.getInstance(BonoJugueteQR.this).getDao().countPendingRegisterItems(registerModel.id);
        resultName.setText(getString(R.string.cont_register) + " " + registerCount);
    }

    /**
     * Request code 573 with RESULT_OK closes this screen as well.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 573:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * initFields must run first because both the null check and setupViews need registerModel. The
     * scanner is built after setupViews because it needs the mlkit_scanner_content view from the
     * inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFields();
        if (null == registerModel) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        // initialize scanner helper
        scannerHelper = new ScannerController(this, findViewById(R.id.mlkit_scanner_content),
                this, 0);

        scannerHelper.initialize();
        scannerHelper.start();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate finished early, before the scanner was
        // created.
        super.onDestroy();
        if (scannerHelper != null) {
            scannerHelper.release();
        }
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerHelper.pause();
    }

    /**
     * Every result goes to the scanner first; request 1113 only marks the request as answered and
     * reports a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        scannerHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            permissionRequested = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(BonoJugueteQR.this, getString(R.string.not_permission_granted));
            }
        }
    }

    /**
     * Refreshes the count on every resume, so changes made in the list screen or by the upload
     * service show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        scannerHelper.resume();
        if (!permissionRequested) {
            if (registerModel != null && registerModel.config.gps == 1)
                startLocationRequest();
        }
        permissionRequested = false;
        updateCount();
    }

    /**
     * ScanCallback hook that lets other components resume scanning after a pause.
     */
    @Override
    public void restartScanner() {
        scannerHelper.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent event) {

    }

    /**
     * Reads with null text are ignored. When GPS is required and there is no fix yet, location is
     * requested instead, and this read is not passed to handleScannedCode.
     */
    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        if (scanResult.getText() != null) {
            scannerHelper.stopScanning();
            if (registerModel != null && registerModel.config.gps == 1 && !locationHelper.isReady()) {
                locationHelper.requestLocation(this);
            } else {
                handleScannedCode(scanResult.getText());
            }
        }
    }
}
