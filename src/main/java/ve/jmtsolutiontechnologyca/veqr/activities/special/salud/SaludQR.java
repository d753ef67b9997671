/*
 * Runs the camera scanner for a health register: each scanned or manually entered carnet is
 * checked against the register model's config, stored as a fresh ScannedPerson in the shared
 * Session, and handed to SaludRegisterPhone or SaludDrugSelect depending on whether the register
 * id equals the s_sal_r string. The register model is loaded from the local database by the id
 * passed in the intent, and the views and the branching both read it, so onCreate finishes early
 * when it is missing. The person's name is looked up at the same time, from the local database if
 * possible or otherwise by a queued background request that fills it in later. Child screens
 * report back through onActivityResult, which resets the session person after a successful flow
 * and handles manual entries the same way as scans.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import icons.drawable.core.IconDrawable;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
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
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class SaludQR extends AppCompatActivity implements ScanCallback {
    /**
     * Loaded once in onCreate; null means no model matched the intent's registerModelId, and
     * handleBarcode checks it again before using it.
     */
    private RegisterModel registerModel;
    /**
     * Created only after the register model has loaded; the lifecycle callbacks below forward
     * pause, resume, permission results and release to it.
     */
    private ScannerController scanner;

    /**
     * Queued by lookupName; doInBackground posts to the URL given as the first parameter, and
     * onPostExecute copies a returned name into the person captured at construction.
     */
    private class NameLookupTask extends ServiceTask {
        private final ScannedPerson person = Session.getInstance().user;

        NameLookupTask() {
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            return SaludQR.this.sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // Called before any early return, so it runs on every path through the response
            // handling.
            super.finishTask();
            // Only 200, 400 and 401 are inspected; a 401 returns with nothing changed, and any
            // other status is ignored without a message.
            if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode == 401) {
                    return;
                }
                // The name is copied only when op is 1; a body that is not JSON or lacks op or
                // nombres falls into the empty catch and leaves the name as it was.
                try {
                    JSONObject json = new JSONObject(response.body);
                    if (json.getInt("op") == 1) {
                        // Writes into the person the session held when the task was created.
                        person.name = json.getString("nombres");
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds the form posted from NameLookupTask.doInBackground: the app user's id prefixed with P
     * as screenname, a token generated for that id, the current timestamp, and this register's id.
     * The cedula and carnet are read from Session when the request runs, which can be later than
     * when the task captured its person.
     */
    private HttpResponse sendRequest(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", Session.getInstance().user.cedula);
        params.put("carnet", Session.getInstance().user.carnet);
        params.put("rid", registerModel.id);
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * A stored NameRecord with a non-empty name is used at once; otherwise a NameLookupTask is
     * enqueued, so the name can still be empty when the next screen opens and is filled only when
     * the response arrives.
     */
    private void lookupName(String cedula) {
        NameRecord name = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        if (name != null && !name.name.isEmpty()) {
            Session.getInstance().user.name = name.name;
        } else {
            // The request is tagged with obtenerName plus the cedula and posts to the service_url
            // resource with the special-names path appended.
            RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(), "obtenerName" + Session.getInstance().user.cedula, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"));
        }
    }

    private void handleBarcode(String content) {
        // A missing register model tells the user the register expired and closes the screen
        // instead of processing the code.
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // Spaces are stripped before validation and storage, so a code read as "AB 12" is checked
        // and stored as "AB12".
        content = content.replace(" ", "");
        if (AppUtils.isValidBarcode(content, registerModel.config)) {
            // A new ScannedPerson replaces the previous one before any field is set, so nothing
            // from an earlier person carries over.
            Session.getInstance().user = new ScannedPerson();
            Intent intent;
            // Registers whose id equals the s_sal_r string collect a phone number first; all
            // others go straight to drug selection.
            if (registerModel.id.contentEquals(getString(R.string.s_sal_r))) {
                intent = new Intent(this, SaludRegisterPhone.class);
            } else {
                intent = new Intent(this, SaludDrugSelect.class);
            }
            Session.getInstance().user.carnet = content;
            Session.getInstance().user.cedula = AppUtils.extractCedula(content, registerModel.config);
            // Must follow the cedula assignment, because lookupName and the request it may queue
            // read the cedula from Session.
            lookupName(Session.getInstance().user.cedula);
            intent.putExtra("registerModelId", registerModel.id);
            // Request code 573 is the one onActivityResult matches to reset the session after the
            // child flow succeeds.
            startActivityForResult(intent, 573);
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            // Only the invalid path resumes scanning here; the valid path leaves it to the return
            // from the child screen.
            scanner.resumeScanning();
        }
    }

    private void loadRegisterModel() {
        // Leaves registerModel null when the DAO finds no model for the registerModelId extra,
        // which onCreate treats as an expired register.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * Reads registerModel's title, id and config, so it must run only after the null check in
     * onCreate.
     */
    private void setupViews() {
        setContentView(R.layout.special_qr);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");
        ImageView backArrow = findViewById(R.id.toolbar_back);
        IconDrawable arrowDrawable = new IconDrawable(this);
        arrowDrawable.setIcon(ve.jmtsolutiontechnologyca.veqr.utilities.IconResources.Icon.ic_arrow_left);
        arrowDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        arrowDrawable.setSizeDp(36);
        backArrow.setImageDrawable(arrowDrawable);
        backArrow.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                SaludQR.this.finish();
            }
        });

        TextView titleText = findViewById(R.id.textView_option_main);
        titleText.setText(registerModel.title);
        titleText.setTextColor(getResources().getColor(R.color.special_salud));
        TextView instruction = findViewById(R.id.textView_register);
        instruction.setText(getString(R.string.read_carnet));

        ImageView infoButton = findViewById(R.id.imageView_info);
        infoButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The info screen gets the same register id plus from_qr set to true.
                Intent intent = new Intent(SaludQR.this, Salud.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("from_qr", true);
                startActivity(intent);
            }
        });
        ImageButton switchButton = findViewById(R.id.switch_scanner_manual);
        // When config.scp is 1 the manual-entry button is hidden, so carnets can only be scanned;
        // otherwise it opens ScannerManualActivity with request code 321.
        if (registerModel.config.scp == 1) {
            switchButton.setVisibility(View.GONE);
        } else {
            IconDrawable iconDrawable = new IconDrawable(this);
            iconDrawable.setIcon(ve.jmtsolutiontechnologyca.veqr.utilities.IconResources.Icon.ic_edit_plus);
            iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.special_salud)).getDefaultColor());
            iconDrawable.setSizeDp(36);
            switchButton.setImageDrawable(iconDrawable);
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(SaludQR.this, ScannerManualActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    startActivityForResult(intent, 321);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 573) {
            // -1 is Activity.RESULT_OK; after a successful child flow the session person is
            // cleared, and s_sal_r registers close this screen while others stay open for the next
            // carnet.
            if (resultCode == -1) {
                Session.getInstance().user = new ScannedPerson();
                if (registerModel.id.contentEquals(getString(R.string.s_sal_r))) {
                    finish();
                }
            }
        } else if (requestCode == 321 && resultCode == -1) {
            Intent intent;
            // A manual result carrying a cedula follows the same path as a valid scan, except that
            // the carnet is set to an empty string; a result without a cedula shows
            // carnet_data_error.
            if (data != null) {
                if (data.getExtras().getString("cedula") != null) {
                    Session.getInstance().user = new ScannedPerson();
                    if (registerModel.id.contentEquals(getString(R.string.s_sal_r))) {
                        intent = new Intent(SaludQR.this, SaludRegisterPhone.class);
                    } else {
                        intent = new Intent(SaludQR.this, SaludDrugSelect.class);
                    }
                    Session.getInstance().user.carnet = "";
                    Session.getInstance().user.cedula = data.getExtras().getString("cedula");
                    lookupName(Session.getInstance().user.cedula);
                    intent.putExtra("registerModelId", registerModel.id);
                    startActivityForResult(intent, 573);
                    // Returning skips resumeScanning, since another screen is being opened; the
                    // error case and a null data intent both fall through to resume.
                    return;
                }
                AppUtils.showMessage(this, getString(R.string.carnet_data_error));
            }
            scanner.resumeScanning();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the model must load before setupViews reads it, and the scanner binds to
        // mlkit_scanner_content, which exists only after setupViews calls setContentView.
        loadRegisterModel();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scanner.initialize();
        scanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is not created when the activity finishes early in onCreate
        if (scanner != null) {
            scanner.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the scanner, which owns the camera permission request.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.resume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch on this screen resets the shared InactivityTimer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        handleBarcode(result.getText());
    }
}
