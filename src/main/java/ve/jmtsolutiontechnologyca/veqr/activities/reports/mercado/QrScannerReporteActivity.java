/*
 * Scans product barcodes for one report register and hands each accepted code to
 * MercadoDatosActivity. The register is loaded from the local database by the "idreporte" intent
 * extra, and the activity closes at once if none is found. Camera codes arrive through
 * onBarcodeScanned and manual codes through the ScannerManualActivity result; both start the data
 * screen with request code 765, adding latitude and longitude when the register's config has gps
 * set to 1 and the tracker has a fix. The lifecycle drives the shared scanner and tracker:
 * onCreate builds them, onResume resumes scanning and may ask for location, onPause stops scanning
 * and onDestroy releases both. A finished data screen closes this activity unless the config's
 * traffic value is non-zero, which keeps scanning open for more codes.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class QrScannerReporteActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {
    private TextView lectureText;

    /**
     * Set to true only by the result for permission request 1113, so the onResume that follows
     * that dialog skips requestLocation and does not prompt again; onResume then clears it.
     */
    private Boolean permissionRequested;
    /**
     * Loaded once in loadRegister; after onCreate returns normally it is non-null, and setupViews
     * and the click handlers dereference it without checks.
     */
    private RegisterModel registerModel;

    private ScannerController scannerHelper;
    private LocationTracker gpsTracker;

    private TextView resultName;

    private LinearLayout dataLayout;
    private RelativeLayout processPanel;
    private RelativeLayout lectureInfoLayout;

    /**
     * Replaces any previous tracker, stopping the old one first so two trackers never run at once.
     * Scanning is paused only when the new tracker has no fix yet, while it asks for a location; a
     * tracker that is ready immediately leaves scanning untouched.
     */
    private void requestLocation() {
        if (gpsTracker != null)
            gpsTracker.stop();

        gpsTracker = new LocationTracker(this);

        if (!gpsTracker.isReady()) {
            scannerHelper.stopScanning();
            gpsTracker.requestLocation(this);
        }
    }

    /**
     * Builds the intent for the data screen; when GPS is required but there is no fix yet, it
     * requests location instead and no screen opens, so that scan is dropped and must be repeated.
     */
    private void openDataActivity(String eanCode) {

        // Camera codes have already passed the digits-only check, so only a code reaching this
        // method another way could contain spaces.
        eanCode = eanCode.replace(" ", "");
        InactivityTimer.getInstance().reset();

        Intent intent = new Intent(this, MercadoDatosActivity.class);
        intent.putExtra("idReporte", registerModel.id);
        intent.putExtra("codebar", eanCode);

        if (this.gpsTracker != null && registerModel.config.gps == 1) {
            if (!gpsTracker.isReady()) {
                requestLocation();
            } else {
                intent.putExtra("lat", gpsTracker.getLatitude());
                intent.putExtra("lon", gpsTracker.getLongitude());
                startActivityForResult(intent, 765);
            }
        } else {
            startActivityForResult(intent, 765);
        }


        // Runs in every branch, including after requestLocation has just stopped the scanner.
        scannerHelper.resumeScanning();
    }

    private void loadRegister() {
        permissionRequested = false;
        new Handler();
        // The incoming key is lowercase "idreporte", while the extras sent to MercadoDatosActivity
        // use "idReporte".
        String registerModel_id = getIntent().getStringExtra("idreporte");
        // A missing extra or an unknown id leaves registerModel null, which onCreate treats as an
        // expired register.
        if (registerModel_id != null) {
            registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModel_id);
        }
    }

    /**
     * Called only after loadRegister found a register. It wires the buttons and applies the
     * register's colour to the text, floating buttons and progress spinner.
     */
    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        processPanel = findViewById(R.id.processPanel);
        processPanel.setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        resultName = findViewById(R.id.result_name);

        final TextView resultCedula = findViewById(R.id.result_cedula);

        lectureText = findViewById(R.id.textView_lecture);

        lectureInfoLayout = findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);

        TextView optionText = findViewById(R.id.textView_option_main);

        FloatingActionButton floatingButton = findViewById(R.id.floatingCancelButton);
        floatingButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        dataLayout = findViewById(R.id.linear_lay_data);
        dataLayout.setVisibility(View.GONE);


        FloatingActionButton floatingListButton = findViewById(R.id.floatingListButton);
        floatingListButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The list button returns RESULT_OK only if the database holds at least one
                // register; with none it shows a message and stays open.
                if (DatabaseProvider.getInstance(QrScannerReporteActivity.this).getDao().getAllRegisters().size() > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AppUtils.showMessage(QrScannerReporteActivity.this, getString(R.string.not_last_register));
                }
            }
        });

        FloatingActionButton floatingAceptButton = findViewById(R.id.floatingAceptButton);


        ImageButton switchScannerManual = findViewById(R.id.switch_scanner_manual);
        switchScannerManual.setVisibility(View.VISIBLE);
        switchScannerManual.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(QrScannerReporteActivity.this, ScannerManualActivity.class);
                intent.putExtra("registerModelId", registerModel.id);
                // The manual-entry screen answers on request code 8923, handled in
                // onActivityResult.
                startActivityForResult(intent, 8923);
            }
        });

        TextView registerText = findViewById(R.id.textView_register);
        registerText.setText(HtmlParser.parse(registerModel.title).text());


        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_edit_plus);
        icon.setColor(getResources().getColor(R.color.white));
        icon.setSizeDp(36);
        switchScannerManual.setImageDrawable(icon);


        if (registerModel != null) {
            if (!registerModel.config.cp.isEmpty()) {
                // Color.parseColor accepts strings such as "#3F51B5" and throws
                // IllegalArgumentException for text it cannot parse, so cp must be a valid colour
                // string whenever it is non-empty.
                ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                optionText.setTextColor(color.getDefaultColor());
                resultName.setTextColor(color.getDefaultColor());

                floatingListButton.setBackgroundTintList(color);
                floatingAceptButton.setBackgroundTintList(color);

                lectureText.setTextColor(color.getDefaultColor());
                progressBar.getIndeterminateDrawable().setColorFilter(color.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
            } else {
                // With no custom colour, type picks the theme: 0 global, 1 personal, 2
                // special, any other value special_grupo.
                if (registerModel.type == 0) {
                    optionText.setTextColor(getResources().getColor(R.color.global));
                    resultName.setTextColor(getResources().getColor(R.color.global));

                    floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    floatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));

                    lectureText.setTextColor(getResources().getColor(R.color.global));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.global), PorterDuff.Mode.MULTIPLY);
                } else if (registerModel.type == 1) {
                    optionText.setTextColor(getResources().getColor(R.color.personal));
                    resultName.setTextColor(getResources().getColor(R.color.personal));

                    floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    floatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));

                    lectureText.setTextColor(getResources().getColor(R.color.personal));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.personal), PorterDuff.Mode.MULTIPLY);
                } else if (registerModel.type == 2) {
                    optionText.setTextColor(getResources().getColor(R.color.special));
                    resultName.setTextColor(getResources().getColor(R.color.special));

                    floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    floatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));

                    lectureText.setTextColor(getResources().getColor(R.color.special));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special), PorterDuff.Mode.MULTIPLY);

                } else {
                    optionText.setTextColor(getResources().getColor(R.color.special_grupo));
                    resultName.setTextColor(getResources().getColor(R.color.special_grupo));

                    floatingListButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    floatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));

                    lectureText.setTextColor(getResources().getColor(R.color.special_grupo));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special_grupo), PorterDuff.Mode.MULTIPLY);
                }
            }

            optionText.setText(HtmlParser.parse(registerModel.description).text());
            // The cancel button is hidden whenever a register is present, so leaving goes through
            // the toolbar back arrow or the system back action.
            floatingButton.hide();
        }

        ImageView imageInfo = findViewById(R.id.imageView_info);

        // The info icon is made visible and clickable only when config.info is non-empty;
        // otherwise it keeps the layout's own visibility.
        if (!registerModel.config.info.isEmpty()) {
            imageInfo.setVisibility(View.VISIBLE);
            imageInfo.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(QrScannerReporteActivity.this, InfoActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    intent.putExtra("from_qr", true);
                    startActivity(intent);
                }
            });
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 8923) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(QrScannerReporteActivity.this, MercadoDatosActivity.class);
                intent.putExtra("idReporte", registerModel.id);
                // The manual code goes into the intent as returned, without the digit check or
                // space removal applied to camera scans.
                intent.putExtra("codebar", data.getStringExtra("eanCode"));

                if (gpsTracker != null && registerModel.config.gps == 1) {
                    // With no GPS fix, location is requested and the manual code is discarded; the
                    // user must enter it again after a fix arrives.
                    if (!gpsTracker.isReady()) {
                        requestLocation();
                        scannerHelper.resumeScanning();
                        return;
                    } else {
                        intent.putExtra("lat", gpsTracker.getLatitude());
                        intent.putExtra("lon", gpsTracker.getLongitude());
                    }
                }

                startActivityForResult(intent, 765);
            }
        } else if (requestCode == 765) {
            if (resultCode == RESULT_OK) {
                // With a config, only traffic equal to 0 closes the activity with RESULT_OK; any
                // other value keeps it open for the next scan. Non-OK results always leave it
                // open.
                if (registerModel.config == null) {
                    setResult(RESULT_OK);
                    finish();
                } else if (registerModel.config.traffic == 0) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRegister();
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            // Returning here leaves scannerHelper unset, which is why onDestroy checks it for
            // null.
            return;
        }
        setupViews();

        scannerHelper = new ScannerController(
                this,
                findViewById(R.id.mlkit_scanner_content),
                this,
                0
        );

        scannerHelper.initialize();
        scannerHelper.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scannerHelper != null)
            scannerHelper.release();
        if (gpsTracker != null)
            gpsTracker.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerHelper.stopScanning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded to the scanner first, since it may have issued its
        // own request; only code 1113 is handled here as well.
        scannerHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            permissionRequested = true;
            // An empty grantResults array counts as a denial and shows the same message.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            } else {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerHelper.resumeScanning();

        if (!permissionRequested) {
            if (registerModel != null && registerModel.config.gps == 1) {
                requestLocation();
            }
        }

        permissionRequested = false;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {
        scannerHelper.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent scanEvent) {
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        String eanCode = result.getText();

        // Validar que el código EAN tenga solo números (5 a 15 dígitos)
        if (!eanCode.matches("^[0-9]{5,15}$")) {
            AppUtils.showMessage(this, getString(R.string.ean_fail));
            scannerHelper.resumeScanning();
            return;
        }

        // This check runs before openDataActivity so a code scanned without a fix does not launch
        // the data screen; the tracker is asked for a location and the scan is dropped without
        // resuming the scanner here.
        if (registerModel != null && registerModel.config.gps == 1) {
            if (!gpsTracker.isReady()) {
                gpsTracker.requestLocation(this);
                return;
            }
        }
        openDataActivity(eanCode);
    }
}
