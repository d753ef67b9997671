/*
 * Runs a QR scanning screen for one register: it loads that register's model by the id in the
 * launching intent, checks each scanned code against patterns kept in the model's configuration,
 * and stores an item for each accepted code. A scan travels from onBarcodeScanned through
 * parseQrPayload, which fills textInfo and registerType, to handleScanResult. That method either
 * saves at once or opens an extra-info screen, whose result comes back through onActivityResult
 * into saveScan. Location tracking, network checks, colours and a record limit are switched by
 * fields of the model's config. The captured scan texts stay set until saveScan clears them, so
 * they survive the extra-info round trip.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;

/**
 * Implements ScanCallback and BarcodeListener so that it can be handed to the ScannerController
 * built in onCreate.
 */
public class QrScannerGeneralRegisterActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {

    /**
     * Holds registerModel.config.gurl, which parseQrPayload parses as a JSON object of regex
     * patterns under the keys v, i and t; while it is null every scan is rejected with a service
     * error.
     */
    private String serverUrl;
    private RelativeLayout processPanel;
    /**
     * Created in onCreate; onPause, onResume and the scan paths call it without a null check.
     */
    private ScannerController scannerHelper;

    /**
     * Created in loadRegisterModel on the thread running onCreate; it only schedules
     * hideInfoRunnable.
     */
    private Handler handler;

    /**
     * Read from the intent extra "cont" with default 0; a value of 0 blocks the non-traffic list
     * button.
     */
    private int contCount = 0;
    /**
     * Looked up in loadRegisterModel; most methods read its config without a null check, so they
     * rely on onCreate having finished the activity when it is null.
     */
    private RegisterModel registerModel;
    private LinearLayout linearLayData;

    /**
     * Stays null until startLocationTracking runs; handleScanResult treats null, when gps is
     * required, as tracking not yet started.
     */
    private LocationTracker locationTracker;
    /**
     * Group 1 of the "i" pattern from the latest scan; saved as the item's name and reset to ""
     * after each save.
     */
    private String textInfo = "";
    /**
     * Group 1 of the "t" pattern from the latest scan; saved as the item's carnet and reset to ""
     * after each save.
     */
    private String registerType = "";
    /**
     * Answer returned by the extra-info screen; empty when that screen was not used.
     */
    private String extraInfo = "";
    private RelativeLayout lectureInfoLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which reads registerModel and the handler created here.
        loadRegisterModel();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();

        // With both traffic and ce set, the traffic list opens in place of this screen and this
        // activity finishes.
        if (registerModel.config.traffic == 1 && registerModel.config.ce == 1) {
            Intent intent = new Intent(this, TrafficGeneralListActivity.class);
            intent.putExtra("registerModelId", registerModel.id);
            startActivity(intent);
            finish();
        }

        // Initialize MLKit scanner helper
        scannerHelper = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        // initialize comes before start.
        scannerHelper.initialize();
        scannerHelper.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scannerHelper != null) {
            scannerHelper.release();
        }
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerHelper.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to the scanner helper first; only request 1113 gets extra
        // handling here.
        scannerHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1113) {
            // Set whatever the user chose, so that the onResume that follows the permission dialog
            // skips restarting location tracking.
            permissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerHelper.resume();
        // A normal resume, not one caused by the permission dialog, restarts tracking when the
        // config asks for gps.
        if (!permissionGranted) {
            if (registerModel != null && registerModel.config.gps == 1) {
                startLocationTracking();
            }
        }
        // One-shot flag: only the very next resume is skipped.
        permissionGranted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onBackPressed() {
        // Going back still reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        finish();
    }

    private Runnable hideInfoRunnable;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8924 is the request code used in handleScanResult for ExtraInfoGeneralActivity.
        if (requestCode == 8924) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                extraInfo = bundle.getString("extra_info");
                // A missing extra becomes "" so the stored item never carries a null extraInfo.
                if (extraInfo == null) extraInfo = "";
                String barcode = bundle.getString("barcode");
                // The barcode comes back from the extra-info screen, while textInfo and
                // registerType still hold the values captured when that code was scanned.
                saveScan(barcode);
            } else if (resultCode == RESULT_CANCELED) {
                // On cancel nothing is saved and the captured texts stay until the next scan
                // overwrites them.
                AppUtils.showMessage(this, getString(R.string.extra_info_need));
            }
        }
    }

    /**
     * Checks are tried in order and the first match wins: network requirement, gps requirement,
     * extra questions, then a direct save.
     */
    private void handleScanResult(String barcode) {
        // With red set and no network the scan is dropped after a message and scanning resumes
        // below.
        if (registerModel.config.red == 1 && !AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(this, getString(R.string.network_connection_required));
        } else if (registerModel.config.gps == 1 && locationTracker == null) {
            // Returns before resumeScanning, so this scan is discarded and scanning stays as
            // startLocationTracking left it.
            startLocationTracking();
            return;
        } else if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")) ||
                (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))) {
            // Reached when questions or config.e holds anything other than "" or "[]".
            Intent intent = new Intent(this, ExtraInfoGeneralActivity.class);

            // config.e takes precedence over questions. is_questions tells the next screen
            // which source it gets: 0 for config.e, 1 for questions.
            if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                intent.putExtra("questions", registerModel.config.e);
                intent.putExtra("is_questions", 0);
            } else {
                intent.putExtra("questions", registerModel.questions);
                intent.putExtra("is_questions", 1);
            }

            intent.putExtra("registerModelId", registerModel.id);
            intent.putExtra("textInfo", textInfo);
            intent.putExtra("barcode", barcode);
            intent.putExtra("type", registerModel.type);

            // The custom colour is passed only when config.cp is set.
            if (!registerModel.config.cp.isEmpty()) {
                intent.putExtra("color", registerModel.config.cp);
            }
            // The outcome arrives in onActivityResult under request 8924.
            startActivityForResult(intent, 8924);
        } else {
            saveScan(barcode);
        }
        // Runs after the network message, the extra-info launch and a direct save alike, even when
        // saveScan has already finished the activity.
        scannerHelper.resumeScanning();
    }

    @Override
    public void restartScanner() {
        // ScanCallback hook that resumes frame scanning.
        scannerHelper.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        // When gps is required and a tracker exists without a fix, the code is dropped and a
        // location request is made; with no tracker yet the code passes on, and handleScanResult
        // starts tracking.
        if (registerModel != null && registerModel.config.gps == 1) {
            if (locationTracker != null && !locationTracker.isReady()) {
                locationTracker.requestLocation(this);
                return;
            }
        }
        parseQrPayload(result.getText());
    }

    private void startLocationTracking() {
        // Stopping the old tracker keeps only one running.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        locationTracker = new LocationTracker(this);
        // Without a fix, scanning stops until a location request is made.
        if (!locationTracker.isReady()) {
            scannerHelper.stopScanning();
            locationTracker.requestLocation(this);
        }
    }

    private void parseQrPayload(String barcode) {
        // Example: "ID: 12 ; T: A" becomes "ID:12;T:A" before any pattern runs, so the patterns
        // must not expect spaces.
        String barcodeClean = barcode.replace(" ", "");
        InactivityTimer.getInstance().reset();

        // No pattern config means no code can be checked.
        if (serverUrl == null) {
            AppUtils.showMessage(this, getString(R.string.service_error));
            scannerHelper.resumeScanning();
            return;
        }

        try {
            // A malformed config throws here and ends in the catch below.
            JSONObject config = new JSONObject(serverUrl);
            // "v" must match the whole cleaned code because matches() is used; "i" and "t" below
            // use find() and may match anywhere.
            if (config.has("v") && !barcodeClean.matches(config.getString("v"))) {
                AppUtils.showMessage(this, getString(R.string.authentic_qr_error));
                scannerHelper.resumeScanning();
                return;
            }

            // Both "i" and "t" are required; "v" is optional.
            if (config.has("i") && config.has("t")) {
                // Example: with the pattern "ID:(\d+)" and the code "ID:12;T:A", find() succeeds
                // and group 1 gives "12".
                Matcher matcher = Pattern.compile(config.getString("i")).matcher(barcodeClean);
                if (matcher.find()) textInfo = matcher.group(1);

                Matcher matcherType = Pattern.compile(config.getString("t")).matcher(barcodeClean);
                if (matcherType.find()) registerType = matcherType.group(1);

                // group(1) yields null when that group did not take part in the match, so the code
                // is dropped; when find() fails the previous values, normally "", are kept.
                if (registerType != null && textInfo != null) {
                    handleScanResult(barcodeClean);
                } else {
                    scannerHelper.resumeScanning();
                }
            } else {
                // A config lacking "i" or "t" is a service error, not a bad code.
                AppUtils.showMessage(this, getString(R.string.service_error));
                scannerHelper.resumeScanning();
            }
        } catch (Exception e) {
            AppUtils.showMessage(this, getString(R.string.authentic_qr_error));
            scannerHelper.resumeScanning();
        }
    }

    /**
     * Boxed Boolean that is assigned in loadRegisterModel before onResume unboxes it.
     */
    private Boolean permissionGranted;
    private TextView resultNameText;
    /**
     * Shows the second argument of showResultPanel, which saveScan fills with registerType.
     */
    private TextView resultCedulaText;

    private TextView lectureText;

    /**
     * Example: the name "MAIN GATE" is shown as "Main Gate" by capitalizeFully.
     */
    private void showResultPanel(String name, String cedula) {
        linearLayData.setVisibility(View.VISIBLE);
        resultNameText.setText(WordUtils.capitalizeFully(name));
        resultCedulaText.setText(cedula);

        lectureInfoLayout.setVisibility(RelativeLayout.VISIBLE);
        lectureText.setText(cedula);

        // Removing the pending hide lets a second scan within 3 seconds restart the full 3000 ms
        // window rather than being hidden early.
        if (handler != null && hideInfoRunnable != null) {
            handler.removeCallbacks(hideInfoRunnable);
        }
        handler.postDelayed(hideInfoRunnable, 3000);
    }

    private void loadRegisterModel() {
        // Initialised here, before the null check in onCreate, so the unboxing in onResume cannot
        // meet null.
        permissionGranted = false;
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        // Read again from the same intent on each creation.
        contCount = getIntent().getIntExtra("cont", 0);

        handler = new Handler();
        // Hides only the lecture layout; the data panel stays visible.
        hideInfoRunnable = new Runnable() {
            @Override
            public void run() {
                lectureInfoLayout.setVisibility(RelativeLayout.GONE);
            }
        };

        if (registerModel != null) {
            // Left null when the model is missing, which parseQrPayload reports as a service
            // error.
            serverUrl = registerModel.config.gurl;
        }
        // Starts with empty capture fields so no earlier scan leaks in.
        textInfo = "";
        registerType = "";
    }

    /**
     * Builds and stores one item from the captured scan state, then decides whether to keep
     * scanning or close.
     */
    private void saveScan(String barcodeRead) {
        RegisterItem2 registerItem = new RegisterItem2();
        registerItem.id = AppUtils.generateId();
        // The identifier is extracted from the cleaned barcode.
        registerItem.cedula = AppUtils.extractIdentifier(barcodeRead);
        registerItem.barcode = barcodeRead;
        registerItem.name = textInfo;
        registerItem.carnet = registerType;
        registerItem.registerId = registerModel.id;
        registerItem.type = registerModel.type;
        registerItem.extraInfo = extraInfo;
        // The stored row is listed newest first and uploaded with its date ("fecha").
        registerItem.date = AppUtils.getCurrentDate();

        // A location is attached only when a tracker exists and has a last fix; otherwise the
        // item's location stays unset.
        if (locationTracker != null) {
            Location location = locationTracker.getLastLocation();
            if (location != null) {
                registerItem.location = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        // The carnet value is shown in both the result field and the lecture text.
        showResultPanel(registerItem.name, registerItem.carnet);

        // operation 1 is set on the item and also passed to saveRegisterItem.
        registerItem.operation = 1;
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(registerItem, 1);

        // Clearing the captured values keeps the next scan from inheriting them.
        textInfo = "";
        registerType = "";
        extraInfo = "";
        extraInfo = "";
        AppUtils.notifyRecordSaved(this);

        // Example: with cont_limit 5 and countRegisterItems returning 5, 5 <= 5 holds, so the
        // screen closes and the register is deleted.
        if (registerModel.config.hide_at_limit == 1) {
            long syncedSize = DatabaseProvider.getInstance(this).getDao().countRegisterItems(registerModel.id);
            if (registerModel.config.cont_limit <= syncedSize) {
                setResult(Activity.RESULT_OK);
                finish();
                AppUtils.showMessage(this, getString(R.string.hide_at_limit));
                // finish() does not stop this method, so the message and the delete still run.
                DatabaseProvider.getInstance(this).getDao().deleteRegister(registerModel.id);
                return;
            }
        }

        // Scanning continues for traffic registers or when list is not 1; otherwise one saved item
        // closes the screen with RESULT_OK.
        if (registerModel.config.traffic == 1 || registerModel.config.list != 1) {
            scannerHelper.resumeScanning();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void initViews() {
        // Every findViewById call below depends on this layout.
        setContentView(R.layout.qr_scanner_register_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        // The toolbar back arrow reports RESULT_OK just like the system back key.
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        RelativeLayout processPan = findViewById(R.id.processPanel);
        processPanel = processPan;
        // Kept hidden; nothing else here shows it.
        processPanel.setVisibility(View.GONE);

        ProgressBar progressBar = findViewById(R.id.progress_bar);
        resultNameText = findViewById(R.id.result_name);
        resultCedulaText = findViewById(R.id.result_cedula);
        lectureText = findViewById(R.id.textView_lecture);
        lectureInfoLayout = findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(RelativeLayout.GONE);
        TextView textView_option_main = findViewById(R.id.textView_option_main);

        FloatingActionButton floatingCancel = findViewById(R.id.floatingCancelButton);
        // Finishes without calling setResult here; the button is hidden later anyway.
        floatingCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        linearLayData = findViewById(R.id.linear_lay_data);
        linearLayData.setVisibility(View.GONE);

        FloatingActionButton floatingListButton = findViewById(R.id.floatingListButton);
        // Traffic registers open the traffic list; others open the item list, but only when
        // contCount is not 0.
        floatingListButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent;
                if (registerModel.config.traffic == 1) {
                    intent = new Intent(QrScannerGeneralRegisterActivity.this, TrafficGeneralListActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                } else {
                    intent = new Intent(QrScannerGeneralRegisterActivity.this, RegisterItemGeneralListActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    if (contCount == 0) {
                        AppUtils.showMessage(QrScannerGeneralRegisterActivity.this, getString(R.string.not_last_register));
                        return;
                    }
                }
                startActivity(intent);
            }
        });
        FloatingActionButton floatingAcceptButton = findViewById(R.id.floatingAceptButton);
        ImageButton switch_to_manual = findViewById(R.id.switch_scanner_manual);
        // Hidden even though an icon is set for it further down.
        switch_to_manual.setVisibility(View.GONE);
        TextView title = findViewById(R.id.textView_register);
        // The HTML title is reduced to its plain text.
        title.setText(HtmlParser.parse(registerModel.title).text());

        if (registerModel != null) {
            // The type picks the default colour, global for 0, personal for 1, special for 2 and
            // special_grupo otherwise; a non-empty config.cp overrides it in every case, and
            // Color.parseColor throws IllegalArgumentException on an unreadable value.
            switch (registerModel.type) {
                case 0:
                    if (!registerModel.config.cp.isEmpty()) {
                        ColorStateList colorSpecial = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        textView_option_main.setTextColor(colorSpecial.getDefaultColor());
                        resultNameText.setTextColor(colorSpecial.getDefaultColor());
                        floatingListButton.setBackgroundTintList(colorSpecial);
                        floatingAcceptButton.setBackgroundTintList(colorSpecial);
                        lectureText.setTextColor(colorSpecial.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(colorSpecial.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        textView_option_main.setTextColor(getResources().getColor(R.color.global));
                        resultNameText.setTextColor(getResources().getColor(R.color.global));
                        floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        floatingAcceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        lectureText.setTextColor(getResources().getColor(R.color.global));
                        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.global), PorterDuff.Mode.MULTIPLY);
                    }
                    textView_option_main.setText(HtmlParser.parse(registerModel.description).text());
                    break;
                case 1:
                    if (!registerModel.config.cp.isEmpty()) {
                        ColorStateList colorSpecial = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        textView_option_main.setTextColor(colorSpecial.getDefaultColor());
                        resultNameText.setTextColor(colorSpecial.getDefaultColor());
                        floatingListButton.setBackgroundTintList(colorSpecial);
                        floatingAcceptButton.setBackgroundTintList(colorSpecial);
                        lectureText.setTextColor(colorSpecial.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(colorSpecial.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        textView_option_main.setTextColor(getResources().getColor(R.color.personal));
                        resultNameText.setTextColor(getResources().getColor(R.color.personal));
                        floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        floatingAcceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        lectureText.setTextColor(getResources().getColor(R.color.personal));
                        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.personal), PorterDuff.Mode.MULTIPLY);
                    }
                    // Type 1 shows the description as raw text, while the other types strip HTML
                    // first.
                    textView_option_main.setText(registerModel.description);
                    break;
                case 2:
                    textView_option_main.setText(HtmlParser.parse(registerModel.description).text());
                    // Sets the same title text as the earlier assignment.
                    title.setText(HtmlParser.parse(registerModel.title).text());
                    if (!registerModel.config.cp.isEmpty()) {
                        ColorStateList colorSpecial = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        textView_option_main.setTextColor(colorSpecial.getDefaultColor());
                        resultNameText.setTextColor(colorSpecial.getDefaultColor());
                        floatingListButton.setBackgroundTintList(colorSpecial);
                        floatingAcceptButton.setBackgroundTintList(colorSpecial);
                        lectureText.setTextColor(colorSpecial.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(colorSpecial.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        textView_option_main.setTextColor(getResources().getColor(R.color.special));
                        resultNameText.setTextColor(getResources().getColor(R.color.special));
                        floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        floatingAcceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        lectureText.setTextColor(getResources().getColor(R.color.special));
                        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                default:
                    textView_option_main.setText(HtmlParser.parse(registerModel.description).text());
                    title.setText(HtmlParser.parse(registerModel.title).text());
                    if (!registerModel.config.cp.isEmpty()) {
                        ColorStateList colorSpecial = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        textView_option_main.setTextColor(colorSpecial.getDefaultColor());
                        resultNameText.setTextColor(colorSpecial.getDefaultColor());
                        floatingListButton.setBackgroundTintList(colorSpecial);
                        floatingAcceptButton.setBackgroundTintList(colorSpecial);
                        lectureText.setTextColor(colorSpecial.getDefaultColor());
                        progressBar.getIndeterminateDrawable().setColorFilter(colorSpecial.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        textView_option_main.setTextColor(getResources().getColor(R.color.special_grupo));
                        resultNameText.setTextColor(getResources().getColor(R.color.special_grupo));
                        floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        floatingAcceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        lectureText.setTextColor(getResources().getColor(R.color.special_grupo));
                        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special_grupo), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
            }

            // The cancel button is hidden for every type.
            floatingCancel.hide();

            // For the register whose id equals the relaciones_familiares string, the list button
            // is hidden too.
            if (registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {
                floatingListButton.hide();
                floatingCancel.hide();
            }
        }

        // White 36 dp icon for the hidden manual-entry button.
        IconDrawable scan = new IconDrawable(this);
        scan.setIcon(IconResources.Icon.ic_edit_plus);
        scan.setColor(getResources().getColor(R.color.white));
        scan.setSizeDp(36);
        switch_to_manual.setImageDrawable(scan);

        ImageView imageView_info = findViewById(R.id.imageView_info);
        // The info icon is wired only when config.info is non-empty; it opens the info screen with
        // from_qr set to true.
        if (!registerModel.config.info.isEmpty()) {
            imageView_info.setVisibility(View.VISIBLE);
            imageView_info.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(QrScannerGeneralRegisterActivity.this, InfoGeneralActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    intent.putExtra("from_qr", true);
                    startActivity(intent);
                }
            });
        }
    }
}
