/*
 * Runs a camera barcode scanner for a stored register model and hands the decoded text back to the
 * screen that started it. onCreate reads the type, cedula, color and registerModelId extras, and
 * closes with an expired-register toast when no model is found. It then lays out the header and
 * creates a ScannerController over the scanner view. Header text color and scanner frame color are
 * picked from the scan type, with the model's config.cp taking priority over the per-type default.
 * The activity forwards pause, resume, permission results and teardown to the controller; when a
 * barcode arrives it returns it as the barcode extra with RESULT_OK and finishes.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import icons.drawable.core.IconDrawable;

public class QrScannerExtraInfoElectrodomesticosActivity extends AppCompatActivity implements ScanCallback {
    /**
     * Created in onCreate only after the model lookup succeeds; the lifecycle methods below drive
     * it.
     */
    private ScannerController scanner;
    /**
     * From the type extra, 0 when absent; selects the default color in both color switches.
     */
    private int scanType;
    private RegisterModel registerModel;
    /**
     * Optional text from the cedula extra, shown in the register label when present.
     */
    private String cedula;
    /**
     * Optional color extra, consulted only in the branches where no register model is available.
     */
    private String colorHex;

    /**
     * Writes the barcode into the launching intent itself and returns that same intent, so the
     * caller gets its original extras back alongside barcode.
     */
    private void finishWithBarcode(String finalBarcode) {
        getIntent().putExtra("barcode", finalBarcode);
        setResult(RESULT_OK, getIntent());
        scanner.release();
        finish();
    }

    /**
     * Every field read here is needed by setupViews and the scanner setup, so this must run first;
     * the model is looked up by id and may come back null.
     */
    private void readIntentExtras() {
        scanType = getIntent().getIntExtra("type", 0);
        cedula = getIntent().getStringExtra("cedula");
        colorHex = getIntent().getStringExtra("color");
        String registerModelId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this)
                .getDao().getRegisterModel(registerModelId);
    }

    /**
     * Requires readIntentExtras to have run. It fills the toolbar, back button and labels, and
     * colors the option text.
     */
    private void setupViews() {
        setContentView(R.layout.qr_scanner_extra_info_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView backButton = findViewById(R.id.toolbar_back);

        IconDrawable iconDrawable = new IconDrawable(QrScannerExtraInfoElectrodomesticosActivity.this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        int color = getResources().getColor(R.color.textColor);
        iconDrawable.setColor(color);
        iconDrawable.setSizeDp(28);
        backButton.setImageDrawable(iconDrawable);

        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView optionTextView = findViewById(R.id.textView_option_main);
        TextView registerTextView = findViewById(R.id.textView_register);
        TextView familyOptionTextView = findViewById(R.id.textView_option_main_familia);

        // Without a cedula, the register label keeps the text from the layout.
        if (cedula != null) {
            registerTextView.setText(cedula);
        }

        // For the model whose id equals the familia string resource, the option and register
        // labels are replaced by a single label asking for the representative's cedula.
        if (registerModel != null && registerModel.id.contentEquals(getString(R.string.familia))) {
            optionTextView.setVisibility(View.GONE);
            registerTextView.setVisibility(View.GONE);
            familyOptionTextView.setVisibility(View.VISIBLE);
            familyOptionTextView.setText(getString(R.string.cedulaRepresentante));
        }

        // Label color priority: with no model, the color extra, otherwise the type default; with a
        // model, a non-empty config.cp (which also colors the family label), otherwise the type
        // default. Types 0, 1, 2 and 3 map to global, personal, special and notification, and
        // anything else to special_grupo. Example: type 1 with an empty cp gives personal; type 1
        // with cp set gives cp.
        switch (scanType) {
            case 0:
                if (registerModel == null) {
                    if (colorHex != null) {
                        optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(colorHex)));

                        // Leaves the switch right after applying the extra, so the default color
                        // below is skipped.
                        break;
                    }

                    optionTextView.setTextColor(getResources().getColor(R.color.global));
                } else if (!registerModel.config.cp.isEmpty()) {
                    optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    familyOptionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    optionTextView.setTextColor(getResources().getColor(R.color.global));
                }
                break;
            case 1:
                if (registerModel == null) {
                    if (colorHex != null) {
                        optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(colorHex)));
                        break;
                    } else {
                        optionTextView.setTextColor(getResources().getColor(R.color.personal));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    familyOptionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    optionTextView.setTextColor(getResources().getColor(R.color.personal));
                }
                break;
            case 2:
                if (registerModel == null) {
                    if (colorHex != null) {
                        optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(colorHex)));
                        break;
                    } else {
                        optionTextView.setTextColor(getResources().getColor(R.color.special));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    familyOptionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    optionTextView.setTextColor(getResources().getColor(R.color.special));
                }
                break;
            case 3:
                if (registerModel == null) {
                    if (colorHex != null) {
                        optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(colorHex)));
                        break;
                    } else {
                        optionTextView.setTextColor(getResources().getColor(R.color.notification));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    familyOptionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    optionTextView.setTextColor(getResources().getColor(R.color.notification));
                }
                break;
            default:
                if (registerModel == null) {
                    if (colorHex != null) {
                        optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(colorHex)));
                        break;
                    } else {
                        optionTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    optionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                    familyOptionTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                } else {
                    optionTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        // Ends the screen before setupViews and scanner creation, both of which need the model.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        int scannerView = R.id.mlkit_scanner_content;

        // The activity implements ScanCallback, and decoded results arrive in onBarcodeScanned.
        // initialize is called before start, and the frame color is set only after scanning has
        // started.
        scanner = new ScannerController(this, findViewById(scannerView), this, 0);
        scanner.initialize();
        scanner.start();

        // Frame color follows the same priority as the label color in setupViews, with one extra
        // rule for type 2: the familia model gets special_familia before config.cp is considered.
        // Example: type 2, familia model, cp set gives special_familia; type 2, any other model,
        // cp set gives cp.
        switch (scanType) {
            case 0:
                if (registerModel == null) {
                    if (colorHex != null) {
                        scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(colorHex)).getDefaultColor());
                        break;
                    } else {
                        scanner.setFrameColor(getResources().getColor(R.color.global));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    // A single-color ColorStateList has only that color as its default, so
                    // getDefaultColor returns the same int that parseColor produced.
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                } else {
                    scanner.setFrameColor(getResources().getColor(R.color.global));
                }
                break;
            case 1:
                if (registerModel == null) {
                    if (colorHex != null) {
                        scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(colorHex)).getDefaultColor());
                        break;
                    } else {
                        scanner.setFrameColor(getResources().getColor(R.color.personal));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                } else {
                    scanner.setFrameColor(getResources().getColor(R.color.personal));
                }
                break;
            case 2:
                if (registerModel == null) {
                    if (colorHex != null) {
                        scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(colorHex)).getDefaultColor());
                        break;
                    } else {
                        scanner.setFrameColor(getResources().getColor(R.color.special));
                    }
                } else if (registerModel.id.contentEquals(getString(R.string.familia))) {
                    scanner.setFrameColor(getResources().getColor(R.color.special_familia));
                } else if (!registerModel.config.cp.isEmpty()) {
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                } else {
                    scanner.setFrameColor(getResources().getColor(R.color.special));
                }
                break;
            case 3:
                if (registerModel == null) {
                    if (colorHex != null) {
                        scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(colorHex)).getDefaultColor());
                        break;
                    } else {
                        scanner.setFrameColor(getResources().getColor(R.color.notification));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                } else {
                    scanner.setFrameColor(getResources().getColor(R.color.notification));
                }
                break;
            default:
                if (registerModel == null) {
                    if (colorHex != null) {
                        scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(colorHex)).getDefaultColor());
                        break;
                    } else {
                        scanner.setFrameColor(getResources().getColor(R.color.special_grupo));
                    }
                } else if (!registerModel.config.cp.isEmpty()) {
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                } else {
                    scanner.setFrameColor(getResources().getColor(R.color.special_grupo));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is never created when the register has expired.
        if (scanner != null) {
            scanner.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded so the controller follows the activity's foreground
        // state.
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go straight to the controller.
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
        // Any touch or key here restarts the shared inactivity timer, as in InfoCCQActivity.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onScanEvent(ScanEvent scanEvent) {
    }

    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        // The decoded text is passed on as-is, with no format check, and finishWithBarcode ends
        // the screen with it.
        String result = scanResult.getText();
        finishWithBarcode(result);
    }
}
