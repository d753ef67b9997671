/*
 * Runs a barcode-scanning screen for one register. It loads the register named by the launching
 * Intent, starts a ScannerController, and turns each decoded code, or each value typed on a
 * manual-entry screen, into a local registration or a hand-off to another activity. Config flags
 * on registerModel and fixed register ids choose the route, and most routes first check the
 * network, location tracking and a service validation call. Sub-screens report back through
 * onActivityResult, keyed by the request codes used here, and config.traffic then decides whether
 * scanning resumes or the screen closes with RESULT_OK. Registrations end in registerEntry, which
 * saves an item, starts the upload service and may run a follow-up check.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import org.json.JSONException;
import org.json.JSONObject;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.imprecionTicket.ToPrintTicketActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula.InfoChapaCedulaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula.ScannerManualInfoChapaCedulaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrMultiPhoneEmailCardValidation.MultiValidationActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS.QrSMSDatosValidation;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.QrTelefonoSmsValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.ScannerManualTelefonoSmsActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.AddMenorValidacion;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.DeclaracionJurada;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.ValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import thirdparty.html.HtmlParser;
import org.apache.commons.lang3.text.WordUtils;
import icons.drawable.core.IconDrawable;

/**
 * The activity is handed to ScannerController in onCreate as its listener, so decoded codes come
 * back through onBarcodeScanned(ScanResult). restartScanner undoes the scanning lock that
 * startLocationTracking sets when location is off. All routing state below lives in fields shared
 * by the scan path, the manual path in onActivityResult and the service tasks.
 */
public class QrScannerActivityRegister extends AppCompatActivity implements ScanCallback, BarcodeListener {

    /**
     * lectureInfoLayout is the banner with the last value read; hideRunnable hides it 3000 ms
     * after the latest showResultInfo or resetScanUi call.
     */
    private RelativeLayout lectureInfoLayout, processPanel;
    private TextView resultName, resultCedula, lectureText;
    private LinearLayout dataLayout;
    /**
     * Loaded once in initFromIntent from the "registerModelId" extra. A null value means the
     * register is no longer stored, and onCreate closes the screen. Its config flags and id drive
     * every routing decision in this class.
     */
    private RegisterModel registerModel;
    /**
     * Set to true when a response to permission request 1113 arrives, and reset to false at the
     * end of each onResume. The result is that only the one onResume following that response skips
     * restarting location tracking.
     */
    private Boolean permissionGranted;
    /**
     * Created only when the second value of a relation pair is sent. dismissProgress and
     * RelationCheckTask call it without a null check, so they rely on that order.
     */
    private ProgressDialog progressDialog;
    /**
     * personName holds the name shown in result dialogs and is cleared when a dialog button is
     * pressed. extraInfo holds the extra-info JSON of the entry in progress. cedula1/carnet1 and
     * cedula2/carnet2 are the two people of a relation check; the carnet is empty when the value
     * was typed rather than scanned.
     */
    private String personName, extraInfo, pendingExtra, cedula1, cedula2, carnet1, carnet2;
    /**
     * Null until startLocationTracking first runs. The gps == 1 routes treat null as tracking not
     * yet started: they start it and drop the current value instead of going on. Latitude and
     * longitude extras are added to Intents only when it exists.
     */
    private LocationTracker locationTracker;
    /**
     * Created in initFromIntent and shared by showResultInfo and resetScanUi. Each cancels the
     * pending hideRunnable before posting it again, so the 3000 ms timeout always counts from the
     * latest call.
     */
    private Handler handler;
    private Runnable hideRunnable;
    /**
     * The dialog this screen currently shows; each show* method overwrites it. onResume does not
     * resume the scanner while it is showing, so the dialog's buttons decide when scanning
     * continues.
     */
    private AlertDialog resultDialog;
    /**
     * Taken from the "cont" extra and read only by the list button. With a value of 0 and traffic
     * off, the item list is not opened and a message shows instead.
     */
    private int scanCount = 0;
    /**
     * Created only for the PLUS edition when config.vhlf is not 0. Each processScan call in this
     * class sits behind those same two checks, so the helper exists whenever it is used.
     */
    private AppConfig plusHelper;
    /**
     * False while waiting for the first value of a relation pair, true while waiting for the
     * second. resetScanUi and the 963 result set it back to false, which drops any half-read pair.
     */
    private boolean firstRelationScanned = false;
    private ScannerController scanner;

    /**
     * Picks up the flow after a sub-screen closes, dispatched on the request codes this class
     * passes to startActivityForResult. Any exception while reading the result is caught and
     * dropped at the end. For example, a RESULT_OK with a null data Intent leaves the screen as it
     * was and shows no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // 8924 comes back from ExtraInfoActivity. Its "barcode" and "cedula" extras carry the
            // values it was started with, and "extra_info" carries the answers.
            if (requestCode == 8924) {
                if (resultCode == RESULT_OK) {
                    // With config.qtsp == 1 nothing is registered here. With traffic == 1 the
                    // screen keeps scanning; otherwise it returns RESULT_OK and closes.
                    if (registerModel.config.qtsp == 1) {
                        if (registerModel.config.traffic == 1) {
                            scanner.resumeScanning();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // The answers are kept in the field as well as passed on, so later steps
                        // of this entry can read them.
                        extraInfo = data.getExtras().getString("extra_info");
                        String barcode = data.getExtras().getString("barcode");
                        String cedula = data.getExtras().getString("cedula");
                        // registerEntry calls isEmpty on the cedula, so a missing extra becomes an
                        // empty string first.
                        if (cedula == null) cedula = "";
                        // PLUS registers with a non-zero vhlf hand the barcode to the helper
                        // instead of saving locally; the trailing 2 is passed the same way at
                        // every call site.
                        if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                            plusHelper.processScan(registerModel.id, barcode, registerModel.config.vhlf, 2);
                        } else {
                            registerEntry(barcode, cedula, "", extraInfo);
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled question screen registers nothing and only shows a message.
                    AppUtils.showMessage(this, getString(R.string.extra_info_need));
                }
            } else if (requestCode == 8923) {
                if (resultCode == RESULT_OK) {
                    if (registerModel != null) {
                        if (registerModel.config.qtsp == 1) {
                            if (registerModel.config.traffic == 1) {
                                scanner.resumeScanning();
                            } else {
                                setResult(RESULT_OK);
                                finish();
                            }
                            return;
                        }
                    }
                    // The registerModel null check above only guards the qtsp test; from here on
                    // registerModel is dereferenced directly.
                    String cedula = data.getExtras().getString("cedula");
                    String name = data.getExtras().getString("name");
                    if (name == null) name = "";
                    extraInfo = data.getExtras().getString("extra_info");
                    // config.red == 1 makes a connection mandatory for any entry. Without one the
                    // typed value is dropped and resumeScanning is called.
                    if (registerModel.config.red == 1) {
                        if (!AppUtils.isNetworkAvailable(this)) {
                            AppUtils.showMessage(this, getString(R.string.network_connection_required));
                            scanner.resumeScanning();
                            return;
                        }
                    }
                    // Each special route below shares one guard. With config.gps == 1 and no
                    // tracker yet, tracking starts and the typed value is dropped, so the user
                    // enters it again once a tracker exists. The sub-screens opened here report
                    // under 1299, 1399 or 1278.
                    if (registerModel.config.qs == 1) {
                        if (registerModel.config.gps == 1) {
                            if (locationTracker == null) {
                                startLocationTracking();
                                return;
                            }
                        }
                        Intent i = new Intent(this, QrSMSDatosValidation.class);
                        i.putExtra("cedula", cedula);
                        if (locationTracker != null) {
                            i.putExtra("lat", locationTracker.getLatitude());
                            i.putExtra("lon", locationTracker.getLongitude());
                        }
                        i.putExtra("registerModelId", registerModel.id);
                        // The result of this screen arrives under 1299, which only checks
                        // config.traffic.
                        startActivityForResult(i, 1299);
                    } else if (registerModel.config.qts == 1) {
                        if (registerModel.config.gps == 1) {
                            if (locationTracker == null) {
                                startLocationTracking();
                                return;
                            }
                        }
                        Intent i = new Intent(this, QrTelefonoSmsValidateRegisterPhone.class);
                        i.putExtra("cedula", cedula);
                        // A non-empty config.cp is forwarded as the "color" extra. It is the same
                        // value that Color.parseColor reads to tint this screen.
                        if (!registerModel.config.cp.isEmpty()) {
                            i.putExtra("color", registerModel.config.cp);
                        }
                        if (locationTracker != null) {
                            i.putExtra("lat", locationTracker.getLatitude());
                            i.putExtra("lon", locationTracker.getLongitude());
                        }
                        i.putExtra("registerModelId", registerModel.id);
                        startActivityForResult(i, 1299);
                    } else if (registerModel.id.contentEquals(getString(R.string.multi_validation_phone_email_card))) {
                        if (registerModel.config.gps == 1) {
                            if (locationTracker == null) {
                                startLocationTracking();
                                return;
                            }
                        }
                        Intent i = new Intent(this, MultiValidationActivity.class);
                        i.putExtra("cedula", cedula);
                        if (!registerModel.config.cp.isEmpty()) {
                            i.putExtra("color", registerModel.config.cp);
                        }
                        if (locationTracker != null) {
                            i.putExtra("lat", locationTracker.getLatitude());
                            i.putExtra("lon", locationTracker.getLongitude());
                        }
                        i.putExtra("registerModelId", registerModel.id);
                        startActivityForResult(i, 1399);
                    } else if (registerModel.id.contentEquals(getString(R.string.to_print_ticket))) {
                        if (registerModel.config.gps == 1) {
                            if (locationTracker == null) {
                                startLocationTracking();
                                return;
                            }
                        }
                        Intent i = new Intent(this, ToPrintTicketActivity.class);
                        i.putExtra("cedula", cedula);
                        i.putExtra("registerModelId", registerModel.id);
                        // The print-ticket screen gets only the cedula and register id, with no
                        // location extras.
                        startActivityForResult(i, 1278);
                    } else if (registerModel.id.contentEquals(getString(R.string.validar_telefono_usuario)) || registerModel.id.contentEquals(getString(R.string.bono_transferir))) {
                        if (registerModel.config.gps == 1) {
                            if (locationTracker == null) {
                                startLocationTracking();
                                return;
                            }
                        }
                        // A stored item for this register and cedula sends the flow to the
                        // saved-phone dialog; without one, phone validation opens directly. On
                        // this manual path both register ids follow that rule, while the scan path
                        // always opens ValidateRegisterPhone directly for bono_transferir.
                        RegisterItem2 item = DatabaseProvider.getInstance(this).getDao().findRegisterItem(registerModel.id, cedula);
                        if (item == null) {
                            Intent i = new Intent(this, ValidateRegisterPhone.class);
                            i.putExtra("cedula", cedula);
                            i.putExtra("registerModelId", registerModel.id);
                            if (!registerModel.config.cp.isEmpty()) {
                                i.putExtra("color", registerModel.config.cp);
                            }
                            if (locationTracker != null) {
                                i.putExtra("lat", locationTracker.getLatitude());
                                i.putExtra("lon", locationTracker.getLongitude());
                            }
                            // Started without a request code, so this screen gets no result from
                            // it and scanning stays where the scanner left it.
                            startActivity(i);
                        } else {
                            showPhoneValidationDialog(item, "", cedula);
                        }
                    } else if (registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {
                        // Typed values feed the same two-step relation check as scanned ones.
                        // Carnets are left empty because nothing was scanned.
                        if (!firstRelationScanned) {
                            cedula1 = cedula;
                            carnet1 = "";
                            NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula1);
                            if (nameRecord != null) {
                                showResultInfo(nameRecord.name, nameRecord.cedula);
                            } else {
                                showResultInfo("", cedula1);
                            }
                            // After the first person only a prompt appears; nothing is sent until
                            // the second value arrives.
                            AppUtils.showMessage(this, getString(R.string.next_qr));
                            firstRelationScanned = true;
                        } else {
                            cedula2 = cedula;
                            carnet2 = "";
                            NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula2);
                            if (nameRecord != null) {
                                showResultInfo(nameRecord.name, nameRecord.cedula);
                            } else {
                                showResultInfo("", cedula2);
                            }
                            firstRelationScanned = false;
                            // The progress dialog is cancelable, but the request still runs, and
                            // RelationCheckTask dismisses the dialog only if it is still showing.
                            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_data), true);
                            progressDialog.setCancelable(true);
                            // The request carries no values of its own; buildRelationParams reads
                            // cedula1 and cedula2 from the fields when the request is built.
                            RequestManager.getInstance().enqueue(new ServiceRequest(new RelationCheckTask(), "QrScannerActivityRegisterRelacionesFamiliar", ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "patria/verificar/parentesco"));
                            // Scanning stays stopped while the check runs; RelationCheckTask or
                            // the dialog it opens decides when it resumes.
                            scanner.stopScanning();
                            return;
                        }
                    } else {
                        // For generic registers with config.validation == 1, the cedula and extra
                        // info go to the validation service and ValidationTask decides whether to
                        // register. Without a connection nothing is registered. resumeScanning
                        // runs at once in both cases.
                        if (registerModel.config.validation == 1) {
                            if (AppUtils.isNetworkAvailable(this)) {
                                RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(), "QrScannerActivityRegister" + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/registro", cedula, extraInfo));
                            } else {
                                AppUtils.showMessage(this, getString(R.string.network_connection_required));
                            }
                            scanner.resumeScanning();
                        } else if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                            plusHelper.processScan(registerModel.id, cedula, registerModel.config.vhlf, 2);
                        } else {
                            // The cedula comes from the Intent and may be null, while
                            // registerEntry needs a non-null string.
                            if (cedula == null) cedula = "";
                            // The barcode slot is empty, so registerEntry uses the typed cedula
                            // and the typed name as its fallback.
                            registerEntry("", cedula, name, extraInfo);
                        }
                    }
                } else if (resultCode == 1234) {
                    finish();
                }
            } else if (requestCode == 1234) {
                if (resultCode == 955) {
                    String cedula = data.getExtras().getString("cedula");
                    personName = data.getExtras().getString("name");
                    extraInfo = "";
                    // The extra info is sent wrapped under "d"
                    try {
                        // Example: an extra_info of {"x":1} becomes {"d":{"x":1}}, while
                        // {"d":{"x":1}} is kept as it is. If extra_info is not valid JSON, the
                        // exception is swallowed and extraInfo stays empty.
                        JSONObject wrapper = new JSONObject();
                        JSONObject extra = new JSONObject(data.getExtras().getString("extra_info"));
                        String json;
                        if (extra.has("d")) {
                            json = extra.toString();
                        } else {
                            wrapper.put("d", new JSONObject(data.getExtras().getString("extra_info")));
                            json = wrapper.toString();
                        }
                        extraInfo = json;
                    } catch (Exception e) {
                    }
                    // With validation on and a connection, the entry goes to the validation
                    // service first. With validation on but no connection, it is registered
                    // without validation. resumeScanning follows either way.
                    if (registerModel.config.validation == 1) {
                        if (AppUtils.isNetworkAvailable(this)) {
                            RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(), "QrScannerActivityRegister" + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/registro", cedula, extraInfo));
                        } else if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                            plusHelper.processScan(registerModel.id, cedula, registerModel.config.vhlf, 2);
                        } else {
                            registerEntry("", cedula, personName, extraInfo);
                        }
                        scanner.resumeScanning();
                    } else if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                        plusHelper.processScan(registerModel.id, cedula, registerModel.config.vhlf, 2);
                    } else {
                        registerEntry("", cedula, personName, extraInfo);
                    }
                    // Only when neither traffic nor validation is on does the screen close after
                    // this entry. With validation on, ValidationTask may still show a dialog here,
                    // so the screen stays open.
                    if (registerModel.config.traffic != 1 && registerModel.config.validation != 1) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            } else if (requestCode == 1222 || requestCode == 1233) {
                if (resultCode == RESULT_OK) {
                    if (registerModel.config.traffic == 1) {
                        scanner.resumeScanning();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            } else if (requestCode == 963) {
                if (resultCode == RESULT_OK) {
                    resetScanUi();
                } else if (resultCode == RESULT_CANCELED) {
                    resetScanUi();
                } else {
                    return;
                }
                firstRelationScanned = false;
            } else if (requestCode == 1299 || requestCode == 1399 || requestCode == 1278 || requestCode == 1998) {
                Log.d("result123", registerModel.config.traffic + "");
                if (registerModel.config.traffic == 1) {
                    scanner.resumeScanning();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (requestCode == 951) {
                if (resultCode == RESULT_OK && registerModel.config.traffic != 1) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }

    /**
     * Order matters here. initFromIntent must load registerModel before setupViews reads its
     * config and title, and the scanner is built last because it attaches to the
     * mlkit_scanner_content view that setupViews inflates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromIntent();

        // The register is missing, for example deleted after reaching its limit, so the screen
        // closes before any view or scanner is created.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        // When config.traffic and config.ce are both 1, the traffic list opens instead. finish()
        // does not end onCreate, so the scanner below is still built, and it is released in
        // onDestroy.
        if (registerModel.config.traffic == 1 && registerModel.config.ce == 1) {
            Intent i = new Intent(this, TrafficListActivity.class);
            i.putExtra("registerModelId", registerModel.id);
            startActivity(i);
            finish();
        }

        // The helper must exist before the first scan, since every processScan route relies on it.
        if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
            initPlusHelper();
        }

        // The activity is passed as the listener, so decoded codes come back through
        // onBarcodeScanned(ScanResult).
        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scanner.initialize();
        scanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate ends before the scanner exists when the register is missing.
        if (scanner != null) scanner.release();
        // Stops the updates of whichever tracker startLocationTracking created last.
        if (locationTracker != null) locationTracker.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner pauses while another screen is in front; onResume restarts it unless a
        // result dialog is open.
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded to the scanner first; only request 1113 is handled
        // here as well.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            // The flag is set whatever the user answered, which makes the next onResume skip
            // startLocationTracking once.
            permissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resultDialog == null || !resultDialog.isShowing()) {
            scanner.resume();
        }
        // With config.gps == 1, each resume builds a fresh tracker and stops any old one, except
        // right after the 1113 response. If location is off, startLocationTracking also locks
        // scanning.
        if (!permissionGranted && registerModel != null) {
            if (registerModel.config.gps == 1) {
                startLocationTracking();
            }
        }
        permissionGranted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the inactivity countdown, just as each decoded code does in
        // onBarcodeScanned.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Replaces the tracker rather than reusing it. An existing one is stopped first, so this class
     * never keeps two trackers running.
     */
    private void startLocationTracking() {
        if (locationTracker != null) {
            locationTracker.stop();
        }
        locationTracker = new LocationTracker(this);
        // When location is off, scanning is locked and the user is asked to turn it on; the
        // tracker calls restartScanner when that dialog closes.
        if (!locationTracker.isReady()) {
            scanner.stopScanning();
            locationTracker.requestLocation(this);
        }
    }

    /**
     * First gate for every decoded code. It checks that the register still exists and that the
     * code passes AppUtils.isValidBarcode for this register's config. For declaracion_jurada it
     * also requires one of two fixed address prefixes that differ only in scheme. A rejected code
     * shows a message and calls resumeScanning.
     */
    private void onBarcodeScanned(String code) {
        InactivityTimer.getInstance().reset();
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        if (AppUtils.isValidBarcode(code, registerModel.config)) {
            // Each accepted code starts with no extra info; only the question, manual or
            // AddMenorValidacion screens fill it.
            extraInfo = "";
            if (registerModel.id.contentEquals(getString(R.string.declaracion_jurada))) {
                if (!code.startsWith("http://qr.patria.org.ve/contacto/") && !code.startsWith("https://qr.patria.org.ve/contacto/")) {
                    AppUtils.showMessage(this, getString(R.string.declaracion_jurada_fail));
                    scanner.resumeScanning();
                    return;
                }
            }
            handleScannedCode(code);
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            scanner.resumeScanning();
        }
    }

    /**
     * Routes one accepted code. Special registers, found by their id or by the qs and qts flags,
     * open their own activity; all others go through confirmation, validation, the showMinorDialog
     * prompt or direct registration. Any exception while routing shows a service error and calls
     * resumeScanning.
     */
    private void handleScannedCode(String code) {
        try {
            // Same connectivity rule as the manual path: config.red == 1 drops the code when
            // offline.
            if (registerModel.config.red == 1) {
                if (!AppUtils.isNetworkAvailable(this)) {
                    AppUtils.showMessage(this, getString(R.string.network_connection_required));
                    scanner.resumeScanning();
                    return;
                }
            }

            // Id checks for info_chapa_cedula and to_print_ticket come before the qs and qts
            // flags, so those two registers take their own route even when either flag is set.
            if (registerModel.id.contentEquals(getString(R.string.info_chapa_cedula))) {
                if (registerModel.config.gps == 1) {
                    if (locationTracker == null) {
                        startLocationTracking();
                        return;
                    }
                }
                Intent i = new Intent(this, InfoChapaCedulaActivity.class);
                i.putExtra("qr", code);
                i.putExtra("registerModelId", registerModel.id);
                i.putExtra("isManual", 0);
                // Its result arrives under 1222 and only decides, through config.traffic, between
                // scanning on and closing.
                startActivityForResult(i, 1222);
            } else if (registerModel.id.contentEquals(getString(R.string.to_print_ticket))) {
                if (registerModel.config.gps == 1) {
                    if (locationTracker == null) {
                        startLocationTracking();
                        return;
                    }
                }
                Intent i = new Intent(this, ToPrintTicketActivity.class);
                i.putExtra("qr", code);
                i.putExtra("registerModelId", registerModel.id);
                startActivityForResult(i, 1278);
            } else if (registerModel.config.qs == 1) {
                if (registerModel.config.gps == 1) {
                    if (locationTracker == null) {
                        startLocationTracking();
                        return;
                    }
                }
                Intent i = new Intent(this, QrSMSDatosValidation.class);
                // If AppUtils.extractCedula returns a non-empty value, both the raw code ("qr")
                // and that cedula are sent. If it returns an empty string or throws, the whole
                // code is sent as the cedula and no "qr" extra is set.
                try {
                    String cedula = AppUtils.extractCedula(code, registerModel.config);
                    if (!cedula.isEmpty()) {
                        i.putExtra("qr", code);
                        i.putExtra("cedula", cedula);
                    } else {
                        i.putExtra("cedula", code);
                    }
                } catch (Exception e) {
                    i.putExtra("cedula", code);
                }
                if (locationTracker != null) {
                    i.putExtra("lat", locationTracker.getLatitude());
                    i.putExtra("lon", locationTracker.getLongitude());
                }
                i.putExtra("registerModelId", registerModel.id);
                startActivityForResult(i, 1299);
            } else if (registerModel.config.qts == 1) {
                if (registerModel.config.gps == 1) {
                    if (locationTracker == null) {
                        startLocationTracking();
                        return;
                    }
                }
                // Same extras as the qs route, plus the config.cp color; the result also arrives
                // under 1299.
                Intent i = new Intent(this, QrTelefonoSmsValidateRegisterPhone.class);
                try {
                    String cedula = AppUtils.extractCedula(code, registerModel.config);
                    if (!cedula.isEmpty()) {
                        i.putExtra("qr", code);
                        i.putExtra("cedula", cedula);
                    } else {
                        i.putExtra("cedula", code);
                    }
                } catch (Exception e) {
                    i.putExtra("cedula", code);
                }
                if (!registerModel.config.cp.isEmpty()) {
                    i.putExtra("color", registerModel.config.cp);
                }
                if (locationTracker != null) {
                    i.putExtra("lat", locationTracker.getLatitude());
                    i.putExtra("lon", locationTracker.getLongitude());
                }
                i.putExtra("registerModelId", registerModel.id);
                startActivityForResult(i, 1299);
            } else if (registerModel.id.contentEquals(getString(R.string.multi_validation_phone_email_card))) {
                if (registerModel.config.gps == 1) {
                    if (locationTracker == null) {
                        startLocationTracking();
                        return;
                    }
                }
                // Same extras as the qts route, but the result arrives under 1399.
                Intent i = new Intent(this, MultiValidationActivity.class);
                try {
                    String cedula = AppUtils.extractCedula(code, registerModel.config);
                    if (!cedula.isEmpty()) {
                        i.putExtra("qr", code);
                        i.putExtra("cedula", cedula);
                    } else {
                        i.putExtra("cedula", code);
                    }
                } catch (Exception e) {
                    i.putExtra("cedula", code);
                }
                if (!registerModel.config.cp.isEmpty()) {
                    i.putExtra("color", registerModel.config.cp);
                }
                if (locationTracker != null) {
                    i.putExtra("lat", locationTracker.getLatitude());
                    i.putExtra("lon", locationTracker.getLongitude());
                }
                i.putExtra("registerModelId", registerModel.id);
                startActivityForResult(i, 1399);
            } else if (registerModel.id.contentEquals(getString(R.string.validar_telefono_usuario)) || registerModel.id.contentEquals(getString(R.string.bono_transferir))) {
                if (registerModel.config.gps == 1) {
                    if (locationTracker == null) {
                        startLocationTracking();
                        return;
                    }
                }
                // The cedula extracted from the code is used to find an earlier item. With one,
                // only validar_telefono_usuario shows the stored phones, and bono_transferir goes
                // straight to ValidateRegisterPhone with the scanned code as "codebar". Without
                // one, both go straight there.
                RegisterItem2 item = DatabaseProvider.getInstance(this).getDao().findRegisterItem(registerModel.id, AppUtils.extractCedula(code, registerModel.config));
                if (item != null) {
                    if (!registerModel.id.contentEquals(getString(R.string.bono_transferir))) {
                        showPhoneValidationDialog(item, code, "");
                    } else {
                        Intent i = new Intent(this, ValidateRegisterPhone.class);
                        i.putExtra("codebar", code);
                        i.putExtra("registerModelId", registerModel.id);
                        if (!registerModel.config.cp.isEmpty()) {
                            i.putExtra("color", registerModel.config.cp);
                        }
                        if (locationTracker != null) {
                            i.putExtra("lat", locationTracker.getLatitude());
                            i.putExtra("lon", locationTracker.getLongitude());
                        }
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(this, ValidateRegisterPhone.class);
                    i.putExtra("codebar", code);
                    i.putExtra("registerModelId", registerModel.id);
                    if (!registerModel.config.cp.isEmpty()) {
                        i.putExtra("color", registerModel.config.cp);
                    }
                    if (locationTracker != null) {
                        i.putExtra("lat", locationTracker.getLatitude());
                        i.putExtra("lon", locationTracker.getLongitude());
                    }
                    startActivity(i);
                }
            } else if (registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {
                // Two people are scanned in a row, then their relationship is checked
                if (!firstRelationScanned) {
                    // The scanned code is kept as the carnet and the cedula is extracted from it.
                    // The name comes from the local name records when present, so the panel shows
                    // who was read before the second scan.
                    cedula1 = AppUtils.extractCedula(code, registerModel.config);
                    carnet1 = code;
                    NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula1);
                    if (nameRecord != null) {
                        showResultInfo(nameRecord.name, nameRecord.cedula);
                    } else {
                        showResultInfo("", cedula1);
                    }
                    AppUtils.showMessage(this, getString(R.string.next_qr));
                    firstRelationScanned = true;
                } else {
                    // If extraction throws for the second code, the catch at the end shows a
                    // service error, and firstRelationScanned stays true, so the next scan is
                    // again taken as the second person.
                    cedula2 = AppUtils.extractCedula(code, registerModel.config);
                    carnet2 = code;
                    NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula2);
                    if (nameRecord != null) {
                        showResultInfo(nameRecord.name, nameRecord.cedula);
                    } else {
                        showResultInfo("", cedula2);
                    }
                    firstRelationScanned = false;
                    progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_data), true);
                    progressDialog.setCancelable(true);
                    RequestManager.getInstance().enqueue(new ServiceRequest(new RelationCheckTask(), "QrScannerActivityRegisterRelacionesFamiliar", ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "patria/verificar/parentesco"));
                    scanner.stopScanning();
                    return;
                }
            } else {
                // Order of checks: confirm_register first, then validation with a connection, then
                // config.pm. Both earlier checks are skipped when pm is 1, so those registers
                // always see the showMinorDialog prompt first, and its accept button runs the same
                // chain.
                if (registerModel.config.confirm_register == 1 && registerModel.config.pm != 1) {
                    try {
                        // Result code 2 shows a confirmation with the person's name and cedula
                        // before anything is sent or registered; the -1 arguments are used only by
                        // the confirmation calls.
                        showResultDialog(2, code, "", "", -1, -1);
                    } catch (Exception e) {
                        AppUtils.showMessage(this, getString(R.string.service_error));
                        scanner.resumeScanning();
                    }
                } else if (registerModel.config.validation == 1 && AppUtils.isNetworkAvailable(this) && registerModel.config.pm != 1) {
                    // Only the code is passed, with no extra info, so ValidationTask later treats
                    // it as a value without carnet.
                    RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(), "QrScannerActivityRegister" + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/registro", code));
                } else {
                    if (registerModel.config.pm == 1) {
                        showMinorDialog(code);
                    } else {
                        if (registerModel.config.gps == 1) {
                            if (locationTracker == null) {
                                startLocationTracking();
                                return;
                            }
                        }
                        // The gps guard sits here, after the confirm and validation branches, so
                        // it only holds back direct registration and the question screen.
                        startExtraInfoOrService(code);
                    }
                }
            }

            // Only the first value of a relation pair reaches this point, because the second
            // returns above. Scanning then pauses for 1000 ms before the next read. The step is
            // skipped when the activity is already finishing.
            if (!isFinishing() && registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {
                scanner.stopScanning();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanner.resumeScanning();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            // Any failure in extraction, a database lookup or starting an activity ends here and
            // leaves the code unprocessed.
            AppUtils.showMessage(this, getString(R.string.service_error));
            scanner.resumeScanning();
        }
    }

    /**
     * Clears the result panel after a relation check or a failed service call and drops any
     * half-read relation pair. The name view gets personName, which is empty unless a result
     * dialog set it without yet being closed.
     */
    private void resetScanUi() {
        dataLayout.setVisibility(View.GONE);
        resultName.setText(personName);
        resultCedula.setText("");
        lectureInfoLayout.setVisibility(View.GONE);
        lectureText.setText("");
        if (handler != null && hideRunnable != null) handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
        firstRelationScanned = false;
    }

    /**
     * Last step before registering a generic code. It requires a cedula extractable from the code,
     * then either queries the declaration service, opens ExtraInfoActivity for questions (result
     * 8924), or registers at once. A code with no extractable cedula shows a toast and calls
     * resumeScanning.
     */
    private void startExtraInfoOrService(String code) {
        String cedulaValue = "";
        try {
            cedulaValue = AppUtils.extractCedula(code, registerModel.config);
        } catch (Exception e) {
        }
        // cedulaValue stays empty when extraction throws, so this single check covers both an
        // empty result and a failure.
        if (cedulaValue != null && !cedulaValue.isEmpty()) {
            if (registerModel.id.contentEquals(getString(R.string.declaracion_jurada))) {
                // For declaracion_jurada the full code, not the cedula, is sent, and the request
                // tag includes the code. DeclarationTask decides what follows.
                RequestManager.getInstance().enqueue(new ServiceRequest(new DeclarationTask(), "QrScannerActivityRegister" + code, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "patria/persona/get/declaracion", code));
            } else {
                // Questions in config.e take priority over the register's default questions. An
                // empty string or "[]" counts as no questions. is_questions is 0 for config.e and 1
                // for the default questions.
                if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")) || (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))) {
                    Intent i = new Intent(this, ExtraInfoActivity.class);
                    if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                        i.putExtra("questions", registerModel.config.e);
                        i.putExtra("is_questions", 0);
                    } else {
                        i.putExtra("questions", registerModel.questions);
                        i.putExtra("is_questions", 1);
                    }
                    i.putExtra("register_id", registerModel.id);
                    i.putExtra("cedula", cedulaValue);
                    // Both the raw code and the cedula travel to ExtraInfoActivity and come back
                    // in its result, where registerEntry receives them together with the answers.
                    i.putExtra("barcode", code);
                    i.putExtra("type", registerModel.type);
                    if (!registerModel.config.cp.isEmpty()) {
                        i.putExtra("color", registerModel.config.cp);
                    }
                    startActivityForResult(i, 8924);
                } else {
                    // Without questions the entry is registered with empty extra info and no
                    // fallback name.
                    if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                        plusHelper.processScan(registerModel.id, code, registerModel.config.vhlf, 2);
                    } else {
                        registerEntry(code, cedulaValue, "", "");
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.qr_data_error_generic), Toast.LENGTH_SHORT).show();
            scanner.resumeScanning();
        }
    }

    /**
     * Assumes progressDialog was created by the relation flow. A dialog the user already cancelled
     * is not showing and is left alone.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends a scanned code to the declaration service. When the reply has op 1 and non-empty html,
     * it opens DeclaracionJurada with that html and the code, whose result arrives under 951. The
     * code is stored in qrCode during the background step so onPostExecute can pass it on.
     */
    private class DeclarationTask extends ServiceTask {

        String qrCode = "";

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[1] is the code and params[0] goes to buildQrParams as the URL.
            qrCode = params[1];
            return buildQrParams(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // An empty body is explained from the status code alone. Every such path ends by
            // calling resumeScanning and clearing the panel: 426 asks for an update, 408 asks for
            // a faster connection, and 400 reports the declaration failure.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrScannerActivityRegister.this);
                    resetScanUi();
                } else if (result.statusCode == 408) {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.network_fast_required));
                    resetScanUi();
                } else if (result.statusCode == 400) {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.declaracion_jurada_fail));
                } else {
                    // Other empty replies are told apart by connectivity: a connected device gets
                    // a service-connection error, an offline one the network-required message.
                    if (AppUtils.isNetworkAvailable(QrScannerActivityRegister.this)) {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.connection_service_error));
                        resetScanUi();
                    } else {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.network_connection_required));
                    }
                }
                scanner.resumeScanning();
                resetScanUi();
            } else {
                // With a body, 400 is parsed the same way as 200. 401 only clears the panel, and
                // any other status shows a service error.
                if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                    if (result.statusCode == 401) {
                        resetScanUi();
                    } else {
                        try {
                            JSONObject resp = new JSONObject(result.body);
                            // A body that is not JSON or has no integer "op" throws and ends in
                            // the service-error catch below.
                            int op = resp.getInt("op");
                            String html = "";
                            if (resp.has("html")) {
                                html = resp.getString("html");
                            }
                            // op 0 is a refusal and op 1 needs non-empty html. Any other op value
                            // does nothing, leaving scanning as it was.
                            switch (op) {
                                case 0:
                                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.declaracion_jurada_fail));
                                    scanner.resumeScanning();
                                    break;
                                case 1:
                                    if (!html.isEmpty()) {
                                        Intent i = new Intent(QrScannerActivityRegister.this, DeclaracionJurada.class);
                                        i.putExtra("html", html);
                                        i.putExtra("qr", qrCode);
                                        i.putExtra("registerModelId", registerModel.id);
                                        if (locationTracker != null) {
                                            i.putExtra("lat", locationTracker.getLatitude());
                                            i.putExtra("lon", locationTracker.getLongitude());
                                        }
                                        // The "lat" and "lon" extras are added only when a tracker
                                        // exists, as on every other route.
                                        startActivityForResult(i, 951);
                                    } else {
                                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.declaracion_jurada_fail));
                                        scanner.resumeScanning();
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                            scanner.resumeScanning();
                        }
                    }
                } else {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                }
            }
        }
    }

    /**
     * Runs after a registration when config.check is 1. It posts the registration fields to the
     * check endpoint and shows the raw reply body in CheckActivity. Scanning stays stopped while
     * CheckActivity is open and is resumed on every other outcome.
     */
    private class CheckTask extends ServiceTask {

        String jsonForSend = "";
        String cedula = "";

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params: URL, barcode, cedula, name, and the extra-info JSON, which goes as "datos"
            // as in every other registration.
            cedula = params[2];
            // Fewer than five parameters leave jsonForSend empty.
            if (params.length > 4) {
                jsonForSend = params[4];
            }
            // cedula is kept for CheckActivity. buildRegisterParams sends the cedula extracted
            // from the barcode whenever the barcode is not empty, and the passed cedula only when
            // it is empty.
            return buildRegisterParams(params[0], params[1], params[2], jsonForSend);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            boolean checkShown = false;
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrScannerActivityRegister.this);
                } else if (result.statusCode == 408) {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.network_fast_required));
                } else {
                    if (AppUtils.isNetworkAvailable(QrScannerActivityRegister.this)) {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.connection_service_error));
                    } else {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.network_connection_required));
                    }
                }
                scanner.resumeScanning();
            } else {
                // 200 and 400 with a body both open CheckActivity with that body, so the screen
                // there shows whatever the service sent back.
                if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                    if (result.statusCode == 401) {
                        scanner.resumeScanning();
                        return;
                    } else {
                        Intent i = new Intent(QrScannerActivityRegister.this, CheckActivity.class);
                        i.putExtra("jsonForShow", result.body);
                        i.putExtra("cedula", cedula);
                        startActivity(i);
                        checkShown = true;
                    }
                } else {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                }
            }
            // checkShown stays false on every path except the one that opens CheckActivity.
            if (!checkShown) {
                scanner.resumeScanning();
            }
        }
    }

    /**
     * Asks the service whether the people in cedula1 and cedula2 are related. Both fields are read
     * from the activity while the request is built, so they must not change before then. op 1
     * continues to ValidateRegisterPhone; op 0, 2 and 3 end in showRelationDialog.
     */
    private class RelationCheckTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildRelationParams(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // Empty-body handling matches DeclarationTask, except that status 400 gets no message
            // of its own here.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrScannerActivityRegister.this);
                    resetScanUi();
                } else if (result.statusCode == 408) {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.network_fast_required));
                    resetScanUi();
                } else {
                    if (AppUtils.isNetworkAvailable(QrScannerActivityRegister.this)) {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.connection_service_error));
                        resetScanUi();
                    } else {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.network_connection_required));
                    }
                }
                scanner.resumeScanning();
                resetScanUi();
            } else {
                if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                    // 401 clears the pair, closes the progress dialog and resumes scanning without
                    // showing anything.
                    if (result.statusCode == 401) {
                        resetScanUi();
                        dismissProgress();
                        scanner.resumeScanning();
                        return;
                    } else {
                        try {
                            JSONObject resp = new JSONObject(result.body);
                            int op = resp.getInt("op");
                            switch (op) {
                                case 0:
                                    dismissProgress();
                                    showRelationDialog(0);
                                    break;
                                // op 1 passes both cedulas and carnets on. The pair is cleared at
                                // once, and the 963 result clears it again.
                                case 1:
                                    Intent i = new Intent(QrScannerActivityRegister.this, ValidateRegisterPhone.class);
                                    i.putExtra("cedula1", cedula1);
                                    i.putExtra("cedula2", cedula2);
                                    i.putExtra("carnet1", carnet1);
                                    i.putExtra("carnet2", carnet2);
                                    i.putExtra("registerModelId", registerModel.id);
                                    if (!registerModel.config.cp.isEmpty()) {
                                        i.putExtra("color", registerModel.config.cp);
                                    }
                                    if (locationTracker != null) {
                                        i.putExtra("lat", locationTracker.getLatitude());
                                        i.putExtra("lon", locationTracker.getLongitude());
                                    }
                                    startActivityForResult(i, 963);
                                    resetScanUi();
                                    break;
                                case 2:
                                    dismissProgress();
                                    showRelationDialog(2);
                                    break;
                                case 3:
                                    dismissProgress();
                                    showRelationDialog(3);
                                    break;
                            }
                        } catch (Exception e) {
                            // A body that is not JSON or lacks "op" lands here.
                            AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                            scanner.resumeScanning();
                        }
                    }
                } else {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                }
            }
            // Reached on every path except the 401 return, which has already dismissed the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends one value to the register's validation endpoint and turns the reply into a
     * showResultDialog call. op 0 ends without registration. op 1, or status 980, goes on to
     * registration, with a non-empty "m" value shown as the dialog message first.
     */
    private class ValidationTask extends ServiceTask {

        String barcode;
        String carnet;
        boolean hasCarnet = false;

        @Override
        protected HttpResponse doInBackground(String... params) {
            // barcode is the value sent, either a scanned code or a typed cedula; buildCheckParams
            // extracts the cedula from it.
            barcode = params[1];
            // Exactly three parameters come from the onActivityResult calls, which add extraInfo
            // after the value. It is kept in carnet, and showResultDialog later gets it as
            // JsonForSend with repeat 1. Only the first two parameters go into the request.
            if (params.length == 3) {
                carnet = params[2];
                hasCarnet = true;
                return buildCheckParams(params[0], params[1]);
            } else {
                return buildCheckParams(params[0], params[1]);
            }
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // 401 returns without any message or resumeScanning call.
            if (result.statusCode == 200 || result.statusCode == 401) {
                if (result.statusCode == 401) {
                    return;
                }
                try {
                    JSONObject resp = new JSONObject(result.body);
                    int op = resp.getInt("op");
                    String message = "";
                    switch (op) {
                        // Example: op 0 with an empty "m" and hasCarnet true calls
                        // showResultDialog(0, barcode, "", carnet, 1, 0). showDescipt 0 with
                        // result 0 means no dialog and no registration, only resumeScanning.
                        case 0:
                            if (resp.has("m") && !resp.getString("m").isEmpty()) {
                                message = resp.getString("m");
                                if (hasCarnet) {
                                    showResultDialog(0, barcode, message, carnet, 1, 1);
                                } else {
                                    showResultDialog(0, barcode, message, carnet, 0, 1);
                                }
                            } else {
                                if (hasCarnet) {
                                    showResultDialog(0, barcode, "", carnet, 1, 0);
                                } else {
                                    showResultDialog(0, barcode, "", carnet, 0, 0);
                                }
                            }
                            break;
                        // Example: op 1 with no message and hasCarnet true gives
                        // showResultDialog(1, barcode, "", carnet, 1, 0), which at once calls
                        // registerEntry("", barcode, "", carnet), so the validated cedula is
                        // registered with its extra info.
                        case 1:
                            if (resp.has("m") && !resp.getString("m").isEmpty()) {
                                message = resp.getString("m");
                                if (hasCarnet) {
                                    showResultDialog(1, barcode, message, carnet, 1, 1);
                                } else {
                                    showResultDialog(1, barcode, message, carnet, 0, 1);
                                }
                            } else {
                                if (hasCarnet) {
                                    showResultDialog(1, barcode, "", carnet, 1, 0);
                                } else {
                                    showResultDialog(1, barcode, "", carnet, 0, 0);
                                }
                            }
                            break;
                    }
                    // An op other than 0 or 1 returns here with no message.
                    return;
                } catch (Exception e) {
                }
            } else if (result.statusCode != 400) {
                // Status 980 is handled like op 1 without a message.
                if (result.statusCode == 980) {
                    if (hasCarnet) {
                        showResultDialog(1, barcode, "", carnet, 1, 0);
                    } else {
                        showResultDialog(1, barcode, "", carnet, 0, 0);
                    }
                } else {
                    AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                    scanner.resumeScanning();
                }
                return;
            }
            // Reached for status 400 and for 200 replies whose body could not be parsed.
            AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
            scanner.resumeScanning();
        }
    }

    /**
     * Builds a RegisterItem2 from whatever identifies the person and saves it locally with date,
     * register id, type, extra info and location. It then shows the name and cedula, starts the
     * upload service if idle, and applies the count limit and the optional check. Callers pass a
     * barcode, a cedula or both; name is used only when no local name record supplies one.
     */
    private void registerEntry(String barcode, String cedula, String name, String jsonForSend) {
        // Example: a barcode "12345678" (8 characters) with an empty cedula is used as the cedula.
        // A barcode of 10 or more characters is left to extraction below.
        if (barcode.length() < 10 && cedula.isEmpty()) {
            cedula = barcode;
        }
        NameRecord nameRecord = null;
        // A given cedula is looked up directly; otherwise the cedula extracted from the barcode is
        // looked up, and a failed extraction leaves nameRecord null.
        if (!cedula.isEmpty()) {
            nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        } else {
            try {
                nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(AppUtils.extractCedula(barcode, registerModel.config));
            } catch (Exception e2) {
            }
        }
        RegisterItem2 item = new RegisterItem2();
        item.date = AppUtils.getCurrentDate();
        if (nameRecord != null) {
            item.name = nameRecord.name;
            item.cedula = nameRecord.cedula;
        }
        if (item.name.isEmpty()) {
            item.name = name;
        }
        BarcodeInfo barcodeInfo;
        // A barcode recognised by findBarcodeInfo overrides the cedula with the one extracted from
        // it and records its type. Otherwise the passed cedula is used only when no name record
        // supplied one.
        if (!barcode.isEmpty() && AppUtils.findBarcodeInfo(barcode, registerModel.config) != null) {
            item.barcode = barcode;
            item.cedula = AppUtils.extractCedula(barcode, registerModel.config);
            barcodeInfo = AppUtils.findBarcodeInfo(barcode, registerModel.config);
            item.barcodeType = barcodeInfo != null ? barcodeInfo.type : -1;
        } else if (item.cedula.isEmpty()) {
            item.cedula = cedula;
        }
        item.registerId = registerModel.id;
        item.type = registerModel.type;
        item.extraInfo = jsonForSend;
        // Location comes from the tracker's last known fix; without a tracker or a fix the item
        // has no location.
        if (locationTracker != null) {
            Location loc = locationTracker.getLastLocation();
            if (loc != null) {
                item.location = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
        }
        // capitalizeFully lowercases each word and capitalises its first letter, so "FIRST LAST"
        // becomes "First Last".
        item.name = WordUtils.capitalizeFully(item.name);
        showResultInfo(item.name, item.cedula);
        // A non-empty pendingExtra is attached to this item once and then cleared, so it cannot
        // reach the next item.
        if (pendingExtra != null && !pendingExtra.isEmpty()) {
            item.pendingInfo = pendingExtra;
            pendingExtra = "";
        }
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(item, 1);
        // The upload service is started only when UploadState reports it is not running; a running
        // instance is left alone.
        if (!UploadState.getInstance().running) {
            Intent i = new Intent(this, uploadService.class);
            startService(i);
        }
        // The limit counts the item just saved. For example, cont_limit 50 with 30 history rows
        // and 20 pending rows gives 50 <= 50, so the screen closes and the register is removed
        // locally.
        if (registerModel.config.hide_at_limit == 1) {
            long historyCount = DatabaseProvider.getInstance(this).getDao().countRegisterItems(registerModel.id);
            long pendingCount = DatabaseProvider.getInstance(this).getDao().countPendingRegisterItems(registerModel.id);
            if (registerModel.config.cont_limit <= (historyCount + pendingCount)) {
                setResult(RESULT_OK);
                finish();
                AppUtils.showMessage(this, getString(R.string.hide_at_limit));
                // finish() only schedules the close, so the message and the local deletion of the
                // register still run after it.
                DatabaseProvider.getInstance(this).getDao().deleteRegister(registerModel.id);
                return;
            }
        }
        // With config.check on and a connection, resuming is left to CheckTask. Offline, the entry
        // stays saved but is not checked.
        if (registerModel.config.check == 1) {
            // The cedula for the check prefers what the barcode yields and falls back to the
            // passed cedula when that is empty.
            String checkCedula = AppUtils.extractCedula(barcode, registerModel.config);
            if (checkCedula.isEmpty() && !cedula.isEmpty()) {
                checkCedula = cedula;
            }
            if (AppUtils.isNetworkAvailable(this)) {
                RequestManager.getInstance().enqueue(new ServiceRequest(new CheckTask(), "QrScannerActivityCheck" + checkCedula, ServiceRequest.RequestPriority.IMMEDIATE, getResources().getString(R.string.service_url) + "registrar/persona/verificar", barcode, checkCedula, name, jsonForSend));
            } else {
                AppUtils.showMessage(this, getString(R.string.network_connection_required));
                scanner.resumeScanning();
            }
        } else {
            // Without a check, traffic keeps scanning, list closes the screen with RESULT_OK, and
            // any other register keeps scanning.
            if (registerModel.config.traffic == 1) {
                scanner.resumeScanning();
            } else if (registerModel.config.list == 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                scanner.resumeScanning();
            }
        }
    }

    /**
     * Shows a two-button prompt before a code is processed for registers with config.pm == 1. The
     * button labelled R.string.titular runs the normal confirmation, validation, question and
     * registration chain for the code. The button labelled R.string.no_cedulado opens
     * AddMenorValidacion with the code as "carnet" and waits for its 955 result under 1234.
     */
    private void showMinorDialog(final String barcode) {
        String message = getString(R.string.selectionMenor);
        final String title = getString(R.string.information);
        final View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_pregunta_menor, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.textView_title);
        dialogTitle.setText(HtmlParser.parse(title).text());
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.textView_message);
        dialogMessage.setText(message);
        ImageView img = (ImageView) dialogView.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_info_lite_2);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        img.setImageDrawable(icon);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        resultDialog = builder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();
        // Colors follow config.cp when it is set, otherwise the global color, whatever the
        // register type.
        if (registerModel.config.cp.isEmpty()) {
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            dialogTitle.setTextColor(getResources().getColor(R.color.global));
        } else {
            dialogTitle.setTextColor(Color.parseColor(registerModel.config.cp));
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
        }
        ((TextView) dialogView.findViewById(R.id.textViewAccept)).setText(getString(R.string.titular));
        dialogView.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
                // Same order as the generic path: confirmation first, then validation with a
                // connection, then questions, then direct registration.
                if (registerModel.config.confirm_register == 1) {
                    try {
                        showResultDialog(2, barcode, "", "", -1, -1);
                    } catch (Exception e) {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.service_error));
                        scanner.resumeScanning();
                    }
                } else {
                    if (registerModel.config.validation == 1 && AppUtils.isNetworkAvailable(QrScannerActivityRegister.this)) {
                        RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(), "QrScannerActivityRegister" + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/registro", barcode));
                    } else if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")) || (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))) {
                        Intent i = new Intent(QrScannerActivityRegister.this, ExtraInfoActivity.class);
                        if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                            i.putExtra("questions", registerModel.config.e);
                            i.putExtra("is_questions", 0);
                        } else {
                            i.putExtra("questions", registerModel.questions);
                            i.putExtra("is_questions", 1);
                        }
                        i.putExtra("register_id", registerModel.id);
                        i.putExtra("cedula", AppUtils.extractCedula(barcode, registerModel.config));
                        i.putExtra("barcode", barcode);
                        i.putExtra("type", registerModel.type);
                        if (!registerModel.config.cp.isEmpty()) {
                            i.putExtra("color", registerModel.config.cp);
                        }
                        startActivityForResult(i, 8924);
                    } else {
                        if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                            plusHelper.processScan(registerModel.id, barcode, registerModel.config.vhlf, 2);
                        } else {
                            // The code goes in the barcode slot; registerEntry derives the cedula
                            // from it or, for codes under 10 characters, uses the code itself.
                            registerEntry(barcode, "", "", "");
                        }
                    }
                }
            }
        });
        TextView cancelText = dialogView.findViewById(R.id.textViewCancel);
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setText(getString(R.string.no_cedulado));
        dialogView.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
                Intent i = new Intent(QrScannerActivityRegister.this, AddMenorValidacion.class);
                i.putExtra("registerModelId", registerModel.id);
                i.putExtra("carnet", barcode);
                if (locationTracker != null) {
                    i.putExtra("lat", locationTracker.getLatitude());
                    i.putExtra("lon", locationTracker.getLongitude());
                }
                startActivityForResult(i, 1234);
                // Scanning stays stopped until the AddMenorValidacion result is handled in
                // onActivityResult.
                scanner.stopScanning();
            }
        });
    }

    /**
     * Builds the helper with an empty anonymous PlusCallback and this activity as context;
     * onCreate calls it only under the PLUS and vhlf checks.
     */
    private void initPlusHelper() {
        PlusCallback callback = new PlusCallback() {
        };
        plusHelper = new AppConfig(callback, this);
    }

    /**
     * Each build*Params method starts with the same three session fields: a screen name of "P"
     * followed by the session user id, a token from AppUtils.generateToken over that id, and the
     * current timestamp. It then posts the form with HttpClient and returns the response. This one
     * adds only the scanned code as "qr".
     */
    private HttpResponse buildQrParams(String url, String qrText) {
        HashMap<String, String> params = new HashMap<>();
        String sessionId = AppSession.getInstance().user.id;
        String screenName = "P" + sessionId;
        params.put("screenname", screenName);
        params.put("token", AppUtils.generateToken(this, sessionId, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("qr", qrText);
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * Adds the two relation cedulas, the first as "cedula" and the second as "ce2", read from the
     * activity fields at call time.
     */
    private HttpResponse buildRelationParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        String sessionId = AppSession.getInstance().user.id;
        String screenName = "P" + sessionId;
        params.put("screenname", screenName);
        params.put("token", AppUtils.generateToken(this, sessionId, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", cedula1);
        params.put("ce2", cedula2);
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * Sends the register id and the cedula twice, as "cedula" and "datos". If extraction throws,
     * the raw dataA value is sent in both. ValidationTask passes either a scanned code or a typed
     * cedula as dataA.
     */
    private HttpResponse buildCheckParams(String url, String dataA) {
        HashMap<String, String> params = new HashMap<>();
        String sessionId = AppSession.getInstance().user.id;
        String screenName = "P" + sessionId;
        params.put("screenname", screenName);
        params.put("token", AppUtils.generateToken(this, sessionId, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        String cedula;
        try {
            cedula = AppUtils.extractCedula(dataA, registerModel.config);
            params.put("cedula", cedula);
            params.put("datos", cedula);
        } catch (Exception e) {
            params.put("cedula", dataA);
            params.put("datos", dataA);
        }
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * Builds a registration form. A URL ending in "remove" sends only the register id and the
     * cedula. Any other URL, such as the check endpoint used by CheckTask, sends id, type, date,
     * extra info, cedula, carnet and, when the tracker is ready, latitude and longitude.
     */
    private HttpResponse buildRegisterParams(String url, String barcode, String cedula, String jsonForSend) {
        HashMap<String, String> params = new HashMap<>();
        String sessionId = AppSession.getInstance().user.id;
        String screenName = "P" + sessionId;
        params.put("screenname", screenName);
        params.put("token", AppUtils.generateToken(this, sessionId, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        if (url.endsWith("remove")) {
            params.put("id", registerModel.id);
            params.put("cedula", cedula);
        } else {
            params.put("id", registerModel.id);
            params.put("tipo", String.valueOf(registerModel.type));
            params.put("fecha", AppUtils.getCurrentDate());
            params.put("datos", jsonForSend);
            // With no barcode the passed cedula is sent and carnet is empty. With a barcode the
            // cedula is extracted from it again and the passed one is ignored.
            if (barcode.isEmpty()) {
                params.put("cedula", cedula);
                barcode = "";
            } else {
                params.put("cedula", AppUtils.extractCedula(barcode, registerModel.config));
            }
            params.put("carnet", barcode);
            // Coordinates are added only when the tracker reports it is ready, not merely when it
            // exists.
            if (locationTracker != null && locationTracker.isReady()) {
                params.put("lat", String.valueOf(locationTracker.getLatitude()));
                params.put("lon", String.valueOf(locationTracker.getLongitude()));
            }
        }
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * Inflates the layout, wires the toolbar back button, the list, cancel and manual-entry
     * buttons and the info icon, and tints the controls. It needs registerModel loaded, since its
     * config decides which buttons appear and what they open.
     */
    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView btnBack = (ImageView) findViewById(R.id.toolbar_back);
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The toolbar back button returns RESULT_OK, like the system back key.
                setResult(RESULT_OK);
                finish();
            }
        });
        processPanel = (RelativeLayout) findViewById(R.id.processPanel);
        processPanel.setVisibility(View.GONE);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        resultName = (TextView) findViewById(R.id.result_name);
        resultCedula = (TextView) findViewById(R.id.result_cedula);
        lectureText = (TextView) findViewById(R.id.textView_lecture);
        lectureInfoLayout = (RelativeLayout) findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);
        TextView optionText = (TextView) findViewById(R.id.textView_option_main);
        FloatingActionButton buttonCancel = (FloatingActionButton) findViewById(R.id.floatingCancelButton);
        buttonCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // This button closes without setting a result; later in this method it is hidden.
                finish();
            }
        });
        dataLayout = (LinearLayout) findViewById(R.id.linear_lay_data);
        dataLayout.setVisibility(View.GONE);
        FloatingActionButton buttonList = (FloatingActionButton) findViewById(R.id.floatingListButton);
        buttonList.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i;
                // Under traffic the list opens at once; otherwise it needs a non-zero "cont" count
                // from the launching Intent.
                if (registerModel.config.traffic == 1) {
                    i = new Intent(QrScannerActivityRegister.this, TrafficListActivity.class);
                    i.putExtra("registerModelId", registerModel.id);
                } else {
                    i = new Intent(QrScannerActivityRegister.this, RegisterItemListActivity.class);
                    i.putExtra("registerModelId", registerModel.id);
                    if (scanCount == 0) {
                        AppUtils.showMessage(QrScannerActivityRegister.this, getString(R.string.not_last_register));
                        return;
                    }
                }
                startActivity(i);
            }
        });
        FloatingActionButton buttonAcept = (FloatingActionButton) findViewById(R.id.floatingAceptButton);
        final ImageButton buttonAdd = (ImageButton) findViewById(R.id.switch_scanner_manual);
        // config.scp == 1 removes manual entry entirely.
        if (registerModel.config.scp == 1) {
            buttonAdd.setVisibility(View.GONE);
        } else {
            buttonAdd.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent i;
                    // qts is checked before the info_chapa_cedula id here, the reverse of the scan
                    // path. The info_chapa_cedula manual screen reports under 1233, the others
                    // under 8923.
                    if (registerModel.config.qts == 1) {
                        i = new Intent(QrScannerActivityRegister.this, ScannerManualTelefonoSmsActivity.class);
                        i.putExtra("registerModelId", registerModel.id);
                        if (locationTracker != null) {
                            i.putExtra("lat", locationTracker.getLatitude());
                            i.putExtra("lon", locationTracker.getLongitude());
                        }
                    } else if (registerModel.id.contentEquals(getString(R.string.info_chapa_cedula))) {
                        i = new Intent(QrScannerActivityRegister.this, ScannerManualInfoChapaCedulaActivity.class);
                        i.putExtra("registerModelId", registerModel.id);
                        startActivityForResult(i, 1233);
                        return;
                    } else {
                        i = new Intent(QrScannerActivityRegister.this, ScannerManualActivity.class);
                        i.putExtra("registerModelId", registerModel.id);
                        if (locationTracker != null) {
                            i.putExtra("lat", locationTracker.getLatitude());
                            i.putExtra("lon", locationTracker.getLongitude());
                        }
                    }
                    startActivityForResult(i, 8923);
                }
            });
        }
        final TextView textRegister = (TextView) findViewById(R.id.textView_register);
        textRegister.setText(HtmlParser.parse(registerModel.title).text());
        // Tinting by register type: 0 uses the global color, 1 personal, 2 special, and any other
        // type special_grupo. A non-empty config.cp replaces the type color on every control. Type
        // 1 shows its description as given; the others show HtmlParser.parse(...).text() of it.
        if (registerModel != null) {
            if (registerModel.type == 0) {
                if (!registerModel.config.cp.isEmpty()) {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    optionText.setTextColor(colorStateList.getDefaultColor());
                    resultName.setTextColor(colorStateList.getDefaultColor());
                    buttonList.setBackgroundTintList(colorStateList);
                    buttonAcept.setBackgroundTintList(colorStateList);
                    lectureText.setTextColor(colorStateList.getDefaultColor());
                    progressBar.getIndeterminateDrawable().setColorFilter(colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    optionText.setTextColor(this.getResources().getColor(R.color.global));
                    resultName.setTextColor(this.getResources().getColor(R.color.global));
                    buttonList.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    buttonAcept.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    lectureText.setTextColor(this.getResources().getColor(R.color.global));
                    progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.global), android.graphics.PorterDuff.Mode.MULTIPLY);
                }
                optionText.setText(HtmlParser.parse(registerModel.description).text());
            } else if (registerModel.type == 1) {
                if (!registerModel.config.cp.isEmpty()) {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    optionText.setTextColor(colorStateList.getDefaultColor());
                    resultName.setTextColor(colorStateList.getDefaultColor());
                    buttonList.setBackgroundTintList(colorStateList);
                    buttonAcept.setBackgroundTintList(colorStateList);
                    lectureText.setTextColor(colorStateList.getDefaultColor());
                    progressBar.getIndeterminateDrawable().setColorFilter(colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    optionText.setTextColor(this.getResources().getColor(R.color.personal));
                    resultName.setTextColor(this.getResources().getColor(R.color.personal));
                    buttonList.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    buttonAcept.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    lectureText.setTextColor(this.getResources().getColor(R.color.personal));
                    progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.personal), android.graphics.PorterDuff.Mode.MULTIPLY);
                }
                optionText.setText(registerModel.description);
            } else {
                optionText.setText(HtmlParser.parse(registerModel.description).text());
                textRegister.setText(HtmlParser.parse(registerModel.title).text());
                if (registerModel.type == 2) {
                    if (!registerModel.config.cp.isEmpty()) {
                        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        optionText.setTextColor(colorStateList.getDefaultColor());
                        resultName.setTextColor(colorStateList.getDefaultColor());
                        buttonList.setBackgroundTintList(colorStateList);
                        buttonAcept.setBackgroundTintList(colorStateList);
                        lectureText.setTextColor(colorStateList.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                    } else {
                        optionText.setTextColor(this.getResources().getColor(R.color.special));
                        resultName.setTextColor(this.getResources().getColor(R.color.special));
                        buttonList.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        buttonAcept.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        lectureText.setTextColor(this.getResources().getColor(R.color.special));
                        progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.special), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    if (!registerModel.config.cp.isEmpty()) {
                        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        optionText.setTextColor(colorStateList.getDefaultColor());
                        resultName.setTextColor(colorStateList.getDefaultColor());
                        buttonList.setBackgroundTintList(colorStateList);
                        buttonAcept.setBackgroundTintList(colorStateList);
                        lectureText.setTextColor(colorStateList.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(colorStateList.getDefaultColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
                    } else {
                        optionText.setTextColor(this.getResources().getColor(R.color.special_grupo));
                        resultName.setTextColor(this.getResources().getColor(R.color.special_grupo));
                        buttonList.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        buttonAcept.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        lectureText.setTextColor(this.getResources().getColor(R.color.special_grupo));
                        progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.special_grupo), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
            // The cancel button is hidden for every register; relaciones_familiares also hides the
            // list button.
            buttonCancel.hide();
            if (registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {
                buttonList.hide();
                buttonCancel.hide();
            }
        }
        IconDrawable iconSpecialAdd = new IconDrawable(this);
        iconSpecialAdd.setIcon(IconResources.Icon.ic_edit_plus);
        iconSpecialAdd.setColor(getResources().getColor(R.color.white));
        iconSpecialAdd.setSizeDp(36);
        buttonAdd.setImageDrawable(iconSpecialAdd);
        ImageView imgInfo = (ImageView) findViewById(R.id.imageView_info);
        // The info icon appears only when config.info is non-empty; InfoActivity gets the register
        // id and from_qr set to true.
        if (!registerModel.config.info.isEmpty()) {
            imgInfo.setVisibility(View.VISIBLE);
            imgInfo.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent i = new Intent(QrScannerActivityRegister.this, InfoActivity.class);
                    i.putExtra("registerModelId", registerModel.id);
                    i.putExtra("from_qr", true);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Central decision dialog. resultCode 0 is a refusal, 1 a go-ahead and 2 a confirmation of the
     * person read. showDescipt 0 skips the dialog and acts at once. With repeat 1, an accepted
     * result goes straight to registerEntry with JsonForSend; otherwise the value goes through
     * startExtraInfoOrService.
     */
    private void showResultDialog(final int resultCode, final String barcode, final String message, final String JsonForSend, final int repeat, final int showDescipt) {
        // Scanning is stopped first, so a new read cannot start a second decision while this one
        // is pending.
        scanner.stopScanning();
        // repeat is 1 only for a validation sent with extra info (manual entry or minor), where
        // "barcode" holds the typed cedula; so registerEntry gets it in the cedula slot.
        // Without a description no dialog is shown and the scan is processed right away
        if (showDescipt == 0) {
            // Without a dialog, result 0 only resumes scanning; result 1 registers or continues
            // just as the accept button would.
            if (resultCode != 0) {
                if (repeat == 1) {
                    if (AppConfig.edition == AppUtils.Edition.PLUS) {
                        if (registerModel.config.vhlf != 0) {
                            plusHelper.processScan(registerModel.id, barcode, registerModel.config.vhlf, 2);
                        } else {
                            registerEntry("", barcode, "", JsonForSend);
                        }
                    } else {
                        registerEntry("", barcode, "", JsonForSend);
                        scanner.resumeScanning();
                    }
                } else {
                    startExtraInfoOrService(barcode);
                }
            }
            scanner.resumeScanning();
            return;
        }
        String title = "";
        String text = "";
        int image = 0;
        try {
            NameRecord nameRecord;
            // repeat 0 looks the value up as a cedula as it is; other values extract a cedula
            // first. A lookup error leaves personName unchanged.
            if (repeat == 0) {
                nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(barcode);
            } else {
                nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(AppUtils.extractCedula(barcode, registerModel.config));
            }
            if (nameRecord != null) {
                personName = WordUtils.capitalizeFully(nameRecord.name);
            } else {
                personName = "";
            }
        } catch (Exception e) {
        }
        switch (resultCode) {
            case 0:
                title = getString(R.string.we_are_sorry_general);
                text = message;
                image = R.drawable.info_watermark_ico;
                break;
            case 1:
                title = getString(R.string.we_are_sorry_general);
                text = message;
                image = R.drawable.info_watermark_ico;
                break;
            // Example: a confirmation for a code whose extracted cedula has a name record shows
            // R.string.persona_leida, the capitalised name and the cedula in parentheses. Without
            // a record, the name part is empty.
            case 2:
                String cedula;
                cedula = AppUtils.extractCedula(barcode, registerModel.config);
                text = getString(R.string.persona_leida) + " " + personName + " (" + cedula + ")";
                title = getString(R.string.we_are_sorry_general);
                image = R.drawable.info_watermark_ico;
                break;
        }
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = li.inflate(R.layout.dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.textView_title);
        dialogTitle.setText(Html.fromHtml(title));
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.textView_message);
        dialogMessage.setText(Html.fromHtml(text));
        ImageView img = (ImageView) dialogView.findViewById(R.id.imageView_img);
        if (image != 0) {
            img.setImageResource(image);
        } else {
            img.setVisibility(View.GONE);
        }
        final ImageButton buttonAdd = (ImageButton) dialogView.findViewById(R.id.button_accept);
        // Same type-to-color rule as setupViews, with config.cp overriding it.
        if (registerModel.type == 0) {
            if (registerModel.config.cp.isEmpty()) {
                buttonAdd.setBackgroundColor(getResources().getColor(R.color.global));
                dialogTitle.setTextColor(getResources().getColor(R.color.global));
            } else {
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                buttonAdd.setBackgroundColor(colorStateList.getDefaultColor());
                dialogTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            }
        } else if (registerModel.type == 1) {
            if (registerModel.config.cp.isEmpty()) {
                buttonAdd.setBackgroundColor(getResources().getColor(R.color.personal));
                dialogTitle.setTextColor(getResources().getColor(R.color.personal));
            } else {
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                buttonAdd.setBackgroundColor(colorStateList.getDefaultColor());
                dialogTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            }
        } else {
            if (registerModel.type == 2) {
                if (registerModel.config.cp.isEmpty()) {
                    buttonAdd.setBackgroundColor(getResources().getColor(R.color.special));
                    dialogTitle.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    buttonAdd.setBackgroundColor(colorStateList.getDefaultColor());
                    dialogTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                }
            } else {
                if (registerModel.config.cp.isEmpty()) {
                    buttonAdd.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    dialogTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    buttonAdd.setBackgroundColor(colorStateList.getDefaultColor());
                    dialogTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        resultDialog = builder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is not cancelable, so scanning stays stopped until one of its buttons is
        // pressed.
        resultDialog.show();
        buttonAdd.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
                personName = "";
                // Result 2 sends the code for validation when validation is on and a connection
                // exists; otherwise it goes on to startExtraInfoOrService. Every case ends by
                // calling resumeScanning.
                switch (resultCode) {
                    case 0:
                        scanner.resumeScanning();
                        resultDialog.dismiss();
                        break;
                    case 1:
                        if (repeat == 1) {
                            resultDialog.dismiss();
                            if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                                plusHelper.processScan(registerModel.id, barcode, registerModel.config.vhlf, 2);
                            } else {
                                registerEntry("", barcode, "", JsonForSend);
                                scanner.resumeScanning();
                            }
                        } else {
                            resultDialog.dismiss();
                            startExtraInfoOrService(barcode);
                            scanner.resumeScanning();
                        }
                        break;
                    case 2:
                        if (registerModel.config.validation == 1 && AppUtils.isNetworkAvailable(QrScannerActivityRegister.this)) {
                            resultDialog.dismiss();
                            if (AppUtils.isNetworkAvailable(QrScannerActivityRegister.this)) {
                                RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(), "QrScannerActivityRegister" + Session.getInstance().user.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/registro", barcode));
                            }
                        } else {
                            resultDialog.dismiss();
                            startExtraInfoOrService(barcode);
                        }
                        scanner.resumeScanning();
                        break;
                }
                scanner.resumeScanning();
            }
        });
        ImageButton buttonCancel = (ImageButton) dialogView.findViewById(R.id.button_cancel);
        // A refusal (result 0) keeps the cancel button hidden, leaving a single button.
        if (resultCode != 0) {
            buttonCancel.setVisibility(View.VISIBLE);
        }
        buttonCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Cancel drops the pending value without registering it and clears the name used
                // by the panel.
                personName = "";
                resultDialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    /**
     * Shows the outcome of a relation check. Values 0, 2 and 3 pick the message, and any other
     * value leaves it empty. Only the accept button is visible; it clears the pair and resumes
     * scanning.
     */
    private void showRelationDialog(int what) {
        String text = "";
        String title = getString(R.string.information_sincolor);
        scanner.stopScanning();
        switch (what) {
            case 0:
                text = getString(R.string.relaciones_familiares_not_register_patria);
                break;
            case 2:
                text = getString(R.string.relaciones_familiares_ok);
                break;
            case 3:
                text = getString(R.string.relaciones_familiares_not_relacion);
                break;
        }
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = li.inflate(R.layout.dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.textView_title);
        dialogTitle.setText(title);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.textView_message);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogMessage.setText(text);
        ImageView img = (ImageView) dialogView.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        img.setImageDrawable(icon);
        CheckBox checkMark = (CheckBox) dialogView.findViewById(R.id.checkBox_show);
        checkMark.setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        resultDialog = builder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();
        ((TextView) dialogView.findViewById(R.id.textViewCancel)).setText(getString(R.string.regresar));
        if (registerModel.config.cp.isEmpty()) {
            dialogView.findViewById(R.id.button_accept).setBackgroundColor(getResources().getColor(R.color.global));
            dialogTitle.setTextColor(getResources().getColor(R.color.global));
        } else {
            dialogView.findViewById(R.id.button_accept).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            dialogTitle.setTextColor(Color.parseColor(registerModel.config.cp));
        }
        dialogView.findViewById(R.id.button_accept).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
                resetScanUi();
                scanner.resumeScanning();
            }
        });
        ((TextView) dialogView.findViewById(R.id.textViewAccept)).setText(getString(R.string.continuar));
        dialogView.findViewById(R.id.button_cancel).setVisibility(View.GONE);
        dialogView.findViewById(R.id.button_cancel).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
            }
        });
    }

    /**
     * Reads the launch extras: the register id, looked up in the local database, and the "cont"
     * count. It also creates handler and hideRunnable. The runnable touches lectureInfoLayout,
     * which is assigned only in setupViews, but it is first posted after that.
     */
    private void initFromIntent() {
        personName = "";
        permissionGranted = false;
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        scanCount = getIntent().getIntExtra("cont", 0);
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                lectureInfoLayout.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Shows a person in two places: the data panel, which stays visible, and the reading banner,
     * hidden 3000 ms after the latest call.
     */
    private void showResultInfo(final String namePerson, final String cedulaDoc) {
        dataLayout.setVisibility(View.VISIBLE);
        resultName.setText(WordUtils.capitalizeFully(namePerson));
        resultCedula.setText(cedulaDoc);
        lectureInfoLayout.setVisibility(View.VISIBLE);
        lectureText.setText(cedulaDoc);
        if (handler != null && hideRunnable != null) handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Shows the phone numbers saved with an earlier item before phone validation starts. Accept
     * opens ValidateRegisterPhone with the scanned code as "codebar" or, without one, the cedula.
     * The back button resumes scanning.
     */
    private void showPhoneValidationDialog(final RegisterItem2 item, final String barcode, final String cedula) {
        Spanned phone = null;
        String text = getString(R.string.validationTelefUser);
        String title = getString(R.string.information);
        String[] phoneNumbers = null;
        try {
            // If item.extraInfo has no "telefono" or is not JSON, the dialog is skipped and phone
            // validation opens directly.
            JSONObject numberObject = new JSONObject(item.extraInfo);
            String phoneString = numberObject.getString("telefono");
            // Example: "111,222" splits into two numbers shown bold on separate lines. An empty
            // string still splits into one empty entry, so the dialog shows with a blank number.
            phoneNumbers = phoneString.split(",");
        } catch (JSONException e) {
            Intent i = new Intent(this, ValidateRegisterPhone.class);
            if (!barcode.isEmpty()) {
                i.putExtra("codebar", barcode);
            } else {
                i.putExtra("cedula", cedula);
            }
            if (locationTracker != null) {
                i.putExtra("lat", locationTracker.getLatitude());
                i.putExtra("lon", locationTracker.getLongitude());
            }
            i.putExtra("registerModelId", registerModel.id);
            if (!registerModel.config.cp.isEmpty()) {
                i.putExtra("color", registerModel.config.cp);
            }
            startActivity(i);
            return;
        }
        // The Spanned is rebuilt on each pass, and only the full list from the last pass is kept.
        if (phoneNumbers.length > 1) {
            String data = "";
            for (int x = 0; x < phoneNumbers.length; x++) {
                if (x == 0) {
                    data += "<b>" + phoneNumbers[x] + "</b>";
                } else {
                    data += "<b><br>" + phoneNumbers[x] + "</b>";
                }
                phone = Html.fromHtml(data);
            }
        } else if (phoneNumbers.length == 1) {
            String data = "<b>" + phoneNumbers[0] + "</b>";
            phone = Html.fromHtml(data);
        }
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = li.inflate(R.layout.dialog_layout, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.textView_title);
        dialogTitle.setText(HtmlParser.parse(title).text());
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.textView_message);
        dialogMessage.setMovementMethod(new ScrollingMovementMethod());
        dialogMessage.setText(text);
        final TextView dialogPhone = (TextView) dialogView.findViewById(R.id.textView_message_movil);
        dialogPhone.setVisibility(View.VISIBLE);
        dialogPhone.setMovementMethod(new ScrollingMovementMethod());
        dialogPhone.setText(phone);
        ImageView img = (ImageView) dialogView.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_info_lite_2);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        img.setImageDrawable(icon);
        CheckBox checkMark = (CheckBox) dialogView.findViewById(R.id.checkBox_show);
        checkMark.setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        resultDialog = builder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();
        ((TextView) dialogView.findViewById(R.id.textViewCancel)).setText(getString(R.string.regresar));
        if (!registerModel.config.cp.isEmpty()) {
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            dialogTitle.setTextColor(Color.parseColor(registerModel.config.cp));
        } else {
            dialogTitle.setTextColor(getResources().getColor(R.color.global));
            dialogView.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
        }
        // Started without a request code, so no result of the validation comes back here.
        dialogView.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
                Intent i = new Intent(QrScannerActivityRegister.this, ValidateRegisterPhone.class);
                if (!barcode.isEmpty()) {
                    i.putExtra("codebar", barcode);
                } else {
                    i.putExtra("cedula", cedula);
                }
                if (locationTracker != null) {
                    i.putExtra("lat", locationTracker.getLatitude());
                    i.putExtra("lon", locationTracker.getLongitude());
                }
                i.putExtra("registerModelId", registerModel.id);
                if (!registerModel.config.cp.isEmpty()) {
                    i.putExtra("color", registerModel.config.cp);
                }
                startActivity(i);
            }
        });
        ((TextView) dialogView.findViewById(R.id.textViewAccept)).setText(getString(R.string.continuar));
        dialogView.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                resultDialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    /**
     * Resumes scanning after startLocationTracking stopped it for the location prompt.
     */
    @Override
    public void restartScanner() {
        scanner.resumeScanning();
    }

    /**
     * Unwraps the decoded text and sends it through the same checks as any other code.
     */
    @Override
    public void onBarcodeScanned(ScanResult result) {
        String code = result.getText();
        onBarcodeScanned(code);
    }

    /**
     * Scan events carry nothing this screen uses; only decoded results drive it.
     */
    @Override
    public void onScanEvent(ScanEvent event) {
    }
}
