/*
 * Runs the camera barcode scanner for delivery against one register, whose id arrives in the
 * idregister extra. A scanned code has its spaces stripped and is validated against the register
 * config. The cedula is then extracted and matched to a stored name record, and the result panel
 * shows the name and cedula. Depending on config flags, the code may be held back when the network
 * is missing or no location tracker is running. Otherwise the code, cedula, name and coordinates
 * go to ListEntregaActivity, and scanning stops until it returns. The manual entry screen feeds
 * the same path through onActivityResult, and the scanner controller follows the activity
 * lifecycle from onCreate to onDestroy.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.ScannerManualElectrodomesticosActivity;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class QrScannerEntregaActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {

    /**
     * Created in onCreate after setupViews. The lifecycle methods and scan paths call it directly.
     */
    private ScannerController barcodeScanner;
    private RegisterModel registerModel;
    /**
     * Set to true on any result for permission request 1113 and cleared at the end of every
     * onResume. This lets the onResume that follows a permission dialog skip restarting location
     * tracking.
     */
    private Boolean hasLocationPermission;
    /**
     * Stays null until startLocationTracking runs. processCode and the manual-entry result read
     * null as "tracking not started" when config.gps is 1.
     */
    private LocationTracker locationTracker;
    /**
     * Request code for ListEntregaActivity. Any result with this code, whatever its resultCode,
     * resumes scanning.
     */
    private int listRequestCode = 900;

    // Result Panel
    private LinearLayout dataLayout;
    private RelativeLayout processPanel;
    private RelativeLayout lectureInfoLayout;
    private TextView cedulaTextView, nameTextView, lectureTextView;

    // Result Timer
    private Handler handler;
    /**
     * Hides only the lecture info panel. The name and cedula data layout stays visible until the
     * next hideResult.
     */
    private Runnable hideResultRunnable;

    /**
     * Expects a code already validated by validateAndProcess. The checks run in order. If the
     * network is required and missing, a message shows and scanning resumes. If gps is required
     * and no tracker exists, tracking starts and this code is not forwarded, so it has to be read
     * again. Otherwise the list screen opens.
     */
    private void processCode(final String codebar) {
        // Find Name Record
        final NameRecord record = DatabaseProvider.getInstance(this).getDao()
                .findNameRecord(AppUtils.extractCedula(codebar, registerModel.config));

        // Clears the previous result before the new one is shown.
        hideResult();

        // Without a matching record the name shows empty and only the extracted cedula appears.
        if (record != null)
            showResult(record.name, record.cedula);
        else
            showResult("", AppUtils.extractCedula(codebar, registerModel.config));

        // Validate if need internet connection
        if (registerModel.config.red == 1 && !AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(this, getString(R.string.network_connection_required));
            // Reinitialize Scaner
            barcodeScanner.resumeScanning();
        } else if (registerModel.config.gps == 1 && locationTracker == null) {
            // Start the location
            startLocationTracking();
        } else {
            // The name extra is added only when a record matched, and lat/lon only when a tracker
            // exists.
            Intent intent = new Intent(this, ListEntregaActivity.class);
            intent.putExtra("registerModelId", this.registerModel.id);
            intent.putExtra("codebar", codebar);
            if (record != null)
                intent.putExtra("name", record.name);
            intent.putExtra("cedula", AppUtils.extractCedula(codebar, registerModel.config));
            if (locationTracker != null) {
                intent.putExtra("lat", locationTracker.getLatitude());
                intent.putExtra("lon", locationTracker.getLongitude());
            }

            // Stopping the scanner prevents further reads while the list is open. The
            // listRequestCode branch of onActivityResult resumes it.
            startActivityForResult(intent, listRequestCode);
            // PauseScan QR
            barcodeScanner.stopScanning();
        }
    }

    /**
     * Stops any earlier tracker before replacing it. When the new tracker has no fix yet, the
     * scanner stops and a location request is made with this activity as the callback. This method
     * itself never resumes scanning.
     */
    private void startLocationTracking() {
        //Get location provider
        if (locationTracker != null)
            locationTracker.stop();
        locationTracker = new LocationTracker(QrScannerEntregaActivity.this);
        if (!locationTracker.isReady()) {
            // pause scanner until location is ready
            barcodeScanner.stopScanning();
            locationTracker.requestLocation(QrScannerEntregaActivity.this);
        }
    }

    /**
     * With a null register, shows a message and closes. All spaces are removed before validation,
     * so V 12 345 becomes V12345. Invalid codes show a message and scanning resumes.
     */
    private void validateAndProcess(String codebar) {
        if(registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }

        // Remove space
        String code = codebar.replace(" ", "");
        // Reset The Inactivity Time
        InactivityTimer.getInstance().reset();
        // IS Valid
        if (AppUtils.isValidBarcode(code, registerModel.config)) {
            // Do Request
            processCode(code);
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            // Reinitialize Scaner
            barcodeScanner.resumeScanning();
        }
    }

    /**
     * Empties every result field and restarts the 3000 ms hide timer. showResult called right
     * afterwards makes the panels visible again and restarts the timer once more.
     */
    private void hideResult() {
        // Hide data layout
        dataLayout.setVisibility(View.GONE);
        // Hide Prevision Layout
        nameTextView.setText("");
        cedulaTextView.setText("");
        lectureInfoLayout.setVisibility(View.GONE);
        lectureTextView.setText("");

        // Hide ResultPanel
        if (handler != null && hideResultRunnable != null)
            handler.removeCallbacks(hideResultRunnable);
        handler.postDelayed(hideResultRunnable, 3000);
    }

    /**
     * Must run before setupViews, because hideResult and showResult use the handler and runnable.
     * new Handler() binds to the current thread's looper, the main thread here, so the runnable
     * touches views on the UI thread. registerModel stays null with no idregister extra or no
     * matching register.
     */
    private void initState() {
        this.hasLocationPermission = false;
        handler = new Handler();
        hideResultRunnable = new Runnable() {
            @Override
            public void run() {
                lectureInfoLayout.setVisibility(View.GONE);
            }
        };

        // Obtener el registro desde el intent
        String registerId = getIntent().getStringExtra("idregister");
        if(registerId != null) {
            registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerId);
        }
    }

    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);

        // Set a Toolbar to act as the ActionBar for this Activity window.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // find toolbar elements
        ImageView toolbarBack = findViewById(R.id.toolbar_back);

        // The back arrow goes through onBackPressed, so it also sets RESULT_CANCELED.
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        processPanel = (RelativeLayout) findViewById(R.id.processPanel);
        processPanel.setVisibility(View.GONE);
        ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Data registers
        nameTextView = (TextView) findViewById(R.id.result_name);
        cedulaTextView = (TextView) findViewById(R.id.result_cedula);
        lectureTextView = (TextView) findViewById(R.id.textView_lecture);
        lectureInfoLayout = (RelativeLayout) findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);

        // Top
        TextView register_name_Title = (TextView) findViewById(R.id.textView_option_main);

        // Find Cancel Button
        FloatingActionButton cancelButton = (FloatingActionButton) findViewById(R.id.floatingCancelButton);
        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        // Do Hidde Layout
        dataLayout = (LinearLayout) findViewById(R.id.linear_lay_data);
        dataLayout.setVisibility(View.GONE);

        // Find ListButton
        FloatingActionButton listButton = (FloatingActionButton) findViewById(R.id.floatingListButton);
        listButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Returns RESULT_OK only when the register already has at least one stored item.
                // Otherwise a message keeps the user on this screen.
                if (DatabaseProvider.getInstance(QrScannerEntregaActivity.this).getDao().getRegisterItems(registerModel.id).size() > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Show Message
                    AppUtils.showMessage(QrScannerEntregaActivity.this, getString(R.string.not_last_register));
                }
            }
        });

        // Find Accept Button
        FloatingActionButton acceptButton = (FloatingActionButton) findViewById(R.id.floatingAceptButton);

        // Find ScannerManuelButton
        final ImageButton scannerManuelButton = (ImageButton) findViewById(R.id.switch_scanner_manual);
        scannerManuelButton.setVisibility(View.VISIBLE);
        // The manual entry screen answers with request code 8923, and onActivityResult reads its
        // name and cedula extras.
        scannerManuelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(QrScannerEntregaActivity.this, ScannerManualElectrodomesticosActivity.class);
                intent.putExtra("registerModelId", registerModel.id);
                startActivityForResult(intent, 8923);
            }
        });

        // Set Data Fields
        TextView textView_register_date = (TextView) findViewById(R.id.textView_register);
        textView_register_date.setText(HtmlParser.parse(registerModel.date).text());

        // Icono escáner manual
        IconDrawable leftArrowIcon = new IconDrawable(this);
        leftArrowIcon.setIcon(IconResources.Icon.ic_edit_plus);
        leftArrowIcon.setColor(getResources().getColor(R.color.white));
        leftArrowIcon.setSizeDp(36);
        scannerManuelButton.setImageDrawable(leftArrowIcon);

        // Uses the same color rule as the info page. A non-empty config.cp overrides the type
        // color; otherwise type 0 uses global, 1 personal, 2 special, and any other type
        // special_grupo. The progress bar's indeterminate drawable is tinted with a MULTIPLY color
        // filter.
        if (registerModel != null) {
            // Set Colors by Type
            switch (registerModel.type) {
                // Global
                case 0:
                    if (!registerModel.config.cp.isEmpty()) {
                        register_name_Title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        nameTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        listButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        acceptButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        lectureTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                        Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                        drawable.setColorFilter(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        register_name_Title.setTextColor(getResources().getColor(R.color.global));
                        nameTextView.setTextColor(getResources().getColor(R.color.global));
                        listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        lectureTextView.setTextColor(getResources().getColor(R.color.global));
                        Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                        drawable.setColorFilter(getResources().getColor(R.color.global), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                // Personal
                case 1:
                    if (!registerModel.config.cp.isEmpty()) {
                        register_name_Title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        nameTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        listButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        acceptButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        lectureTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                        Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                        drawable.setColorFilter(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    } else {
                        register_name_Title.setTextColor(getResources().getColor(R.color.personal));
                        nameTextView.setTextColor(getResources().getColor(R.color.personal));
                        listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        lectureTextView.setTextColor(getResources().getColor(R.color.personal));
                        Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                        drawable.setColorFilter(getResources().getColor(R.color.personal), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                // Especial y Especial Grupo
                default:
                    boolean isColorEmpty = registerModel.config.cp.isEmpty();
                    // Grupo
                    if (registerModel.type != 2) {
                        if (!isColorEmpty) {
                            register_name_Title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            nameTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            listButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            acceptButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            lectureTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                            Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                            drawable.setColorFilter(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                        } else {
                            register_name_Title.setTextColor(getResources().getColor(R.color.special_grupo));
                            nameTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                            listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                            acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                            lectureTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                            Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                            drawable.setColorFilter(getResources().getColor(R.color.special_grupo), PorterDuff.Mode.MULTIPLY);
                        }
                        // Especial
                    } else {
                        if (!isColorEmpty) {
                            register_name_Title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            nameTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            listButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            acceptButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            lectureTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                            Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                            drawable.setColorFilter(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                        } else {
                            register_name_Title.setTextColor(getResources().getColor(R.color.special));
                            nameTextView.setTextColor(getResources().getColor(R.color.special));
                            listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                            acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                            lectureTextView.setTextColor(getResources().getColor(R.color.special));
                            Drawable drawable = loadingProgressBar.getIndeterminateDrawable();
                            drawable.setColorFilter(getResources().getColor(R.color.special), PorterDuff.Mode.MULTIPLY);
                        }
                    }
            }

            // Set Data Fields
            register_name_Title.setText(HtmlParser.parse(registerModel.description).text());

            // With a register loaded, both the cancel and list buttons start hidden.
            cancelButton.hide();
            listButton.hide();
        }

        ImageView imageView = (ImageView) findViewById(R.id.imageView_info);
        // The info icon appears only when config.info is non-empty. It opens the info page with
        // from_qr set, so its continue button returns here instead of opening another scanner.
        if (!registerModel.config.info.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(QrScannerEntregaActivity.this, InfoEntregaActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    intent.putExtra("from_qr", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * capitalizeFully turns maria PEREZ into Maria Perez, and an empty name stays empty. The
     * cedula shows in both the data layout and the lecture panel. Only the lecture panel hides
     * after 3000 ms.
     */
    public void showResult(String name, String cedula) {

        dataLayout.setVisibility(View.VISIBLE);
        nameTextView.setText(WordUtils.capitalizeFully(name));
        cedulaTextView.setText(cedula);

        lectureInfoLayout.setVisibility(View.VISIBLE);
        lectureTextView.setText(cedula);

        // Hide ResultPanel
        if (handler != null && hideResultRunnable != null)
            handler.removeCallbacks(hideResultRunnable);
        handler.postDelayed(hideResultRunnable, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Manual scanner result
        if (requestCode == 8923) {
            if (resultCode == RESULT_OK) {
                // Validar si necesita localización
                if (registerModel.config.gps == 1 && locationTracker == null) {
                    // Start the location
                    startLocationTracking();
                } else {
                    hideResult();
                    // Get Name From
                    String name = data.getStringExtra("name");
                    String cedula = data.getStringExtra("cedula");

                    if (name != null)
                        showResult(name, cedula);
                    else
                        showResult("", cedula);

                    // Lauch List Activity
                    Intent intent = new Intent(this, ListEntregaActivity.class);
                    intent.putExtra("registerModelId", this.registerModel.id);
                    intent.putExtra("name", name);
                    intent.putExtra("cedula", cedula);
                    if (locationTracker != null) {
                        intent.putExtra("lat", locationTracker.getLatitude());
                        intent.putExtra("lon", locationTracker.getLongitude());
                    }

                    startActivityForResult(intent, listRequestCode);
                    // PauseScan QR
                    barcodeScanner.stopScanning();
                }
            }
        } else if (requestCode == listRequestCode) {
            // Any return from the list, whatever its resultCode, resumes scanning.
            barcodeScanner.resumeScanning();
        }
    }

    @Override
    public void onBarcodeScanned(ScanResult rawResult) {
        // With gps required and no location fix yet, this scan is dropped and location is
        // requested again. Otherwise the raw text goes through validation.
        if (registerModel != null && registerModel.config.gps == 1 && !locationTracker.isReady()) {
            //Get location provider
            locationTracker.requestLocation(QrScannerEntregaActivity.this);
        } else
            // Validate and Process Code Bar
            validateAndProcess(rawResult.getText());
    }

    @Override
    public void onScanEvent(ScanEvent event) {
        // nothing to do
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();

        if(registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        // Initialize Scanner
        barcodeScanner = new ScannerController(this, this.findViewById(R.id.mlkit_scanner_content), this, 0);
        barcodeScanner.initialize();
        // Start Scanner
        barcodeScanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish in onCreate, which leaves the scanner uncreated
        // while onDestroy still runs.
        if (barcodeScanner != null)
            barcodeScanner.release();
        if (locationTracker != null)
            locationTracker.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the camera while the activity is in the background. onResume resumes it.
        barcodeScanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is passed to the scanner controller before the location request
        // code is checked.
        barcodeScanner.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request For Location Permission
        if (requestCode == 1113) {
            // The flag is set whether or not permission was granted, so the next onResume skips
            // starting tracking in both cases.
            this.hasLocationPermission = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
            } else {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeScanner.resume();

        // Start location tracking when required
        if (!hasLocationPermission && registerModel != null && registerModel.config.gps == 1) {
            //Get location provider
            startLocationTracking();
        }

        this.hasLocationPermission = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatch onUserInteraction to the registered InactivityTimer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event resets the shared InactivityTimer singleton.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {
        barcodeScanner.resumeScanning();
    }
}
