/*
 * Shows a camera barcode scanner and returns the first scanned text to the caller as a RESULT_OK
 * result with a "barcode" extra. onCreate reads the intent extras, loads the optional register
 * from the local database and closes at once if an id was given but no register was found.
 * Otherwise it builds the views, then creates, initializes and starts the scanner before colouring
 * its frame. The frame and the label take their colour from the "color" extra, the register's
 * config.cp or the type. The lifecycle callbacks pass on to the same scanner, and each user touch
 * resets the shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import icons.drawable.core.IconDrawable;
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

/**
 * Acts as its own ScanCallback, so the scanner reports results straight back to onBarcodeScanned
 * and onScanEvent.
 */
public class QrScannerExtraInfoActivity extends AppCompatActivity implements ScanCallback {

    /**
     * Read from the "type" extra with a default of 0, and used to choose the fallback colour.
     */
    private int type;
    /**
     * Shown as the register text when present, and left unset when null.
     */
    private String cedula;
    private ScannerController scanner;
    /**
     * An id given with no matching register makes onCreate finish with a toast.
     */
    private String registerModelId;
    /**
     * A colour string for Color.parseColor, used only when no register was loaded.
     */
    private String color;
    /**
     * Null when no id was passed or the lookup found nothing.
     */
    private RegisterModel registerModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras and the register must be loaded before the expiry check below and before
        // setupViews, which reads them.
        readIntentExtras();

        // A null or empty id means scanning without a register, which is allowed. Only a non-empty
        // id whose lookup came back null counts as expired.
        if (registerModelId != null &&
                !registerModelId.isEmpty() &&
                registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            // The return stops setupViews and scanner creation, so every later use of scanner sees
            // null in this case.
            finish();
            return;
        }

        setupViews();

        // The view with id mlkit_scanner_content hosts the camera preview, so it exists only after
        // setContentView in setupViews.
        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);

        scanner.initialize();
        // The frame colour is set after start, once the scanner is running.
        scanner.start();
        // The scanner colour is chosen in this order. The "color" extra applies only when there is
        // no register. Otherwise the register's config.cp is used when it is non-empty, and the
        // colour for the type is the fallback. The type defaults to 0, and any type other than 0,
        // 1 or 2 falls through to special_grupo.
        if (type == 0) {
            if (registerModel == null) {
                if (color != null) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // read, and it applies to both the extra and config.cp. Wrapping the result in
                    // ColorStateList and calling getDefaultColor gives back the same int.
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                    return;
                }
                scanner.setFrameColor(getResources().getColor(R.color.global));
            } else if (!registerModel.config.cp.isEmpty()) {
                scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            } else {
                scanner.setFrameColor(getResources().getColor(R.color.global));
            }
            return;
        } else if (type == 1) {
            if (registerModel == null) {
                if (color != null) {
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                    return;
                }
                scanner.setFrameColor(getResources().getColor(R.color.personal));
            } else if (!registerModel.config.cp.isEmpty()) {
                scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            } else {
                scanner.setFrameColor(getResources().getColor(R.color.personal));
            }
            return;
        } else if (type == 2) {
            if (registerModel == null) {
                if (color != null) {
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                    return;
                }
                scanner.setFrameColor(getResources().getColor(R.color.special));
            } else if (registerModel.id.contentEquals(getString(R.string.familia))) {
                // The familia register wins over config.cp for the frame, but only for type 2.
                // Example: type 2, register id equal to the familia string and cp "#FF0000" give a
                // special_familia frame, while setupViews still paints the label with the cp
                // colour.
                scanner.setFrameColor(getResources().getColor(R.color.special_familia));
            } else if (!registerModel.config.cp.isEmpty()) {
                scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            } else {
                scanner.setFrameColor(getResources().getColor(R.color.special));
            }
            return;
        }
        // Reached for any type outside 0 to 2. Example: type 5 with color "#00AA00" and no
        // register gives a green frame, but setupViews matches no branch for 5, so the label keeps
        // its layout colour.
        if (registerModel == null) {
            if (color != null) {
                scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                return;
            }
            scanner.setFrameColor(getResources().getColor(R.color.special_grupo));
        } else if (!registerModel.config.cp.isEmpty()) {
            scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
        } else {
            scanner.setFrameColor(getResources().getColor(R.color.special_grupo));
        }
    }

    private void returnBarcode(String barcode) {
        // The result reuses the intent that launched this activity, so the caller gets back its
        // own extras with "barcode" added.
        getIntent().putExtra("barcode", barcode);
        setResult(RESULT_OK, getIntent());
        // Scanning stops before finish so that no second result arrives while the activity closes.
        scanner.stopScanning();
        finish();
    }

    private void readIntentExtras() {
        type = getIntent().getIntExtra("type", 0);
        cedula = getIntent().getStringExtra("cedula");
        color = getIntent().getStringExtra("color");
        registerModelId = getIntent().getStringExtra("registerModelId");
        // The lookup runs even when registerModelId is null, and what the DAO returns in that case
        // decides whether registerModel is null.
        registerModel = DatabaseProvider.getInstance(this)
                .getDao()
                .getRegisterModel(registerModelId);
    }

    private void setupViews() {
        setContentView(R.layout.qr_scanner_extra_info_view);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");

        ImageView back = findViewById(R.id.toolbar_back);
        IconDrawable d1 = new IconDrawable(this);
        d1.setIcon(IconResources.Icon.ic_arrow_left);
        d1.setColor(getResources().getColor(R.color.textColor));
        d1.setSizeDp(28);
        back.setImageDrawable(d1);

        // The back arrow only finishes the activity, with no result set, so the caller sees a
        // cancelled result.
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView registerLabel = findViewById(R.id.textView_option_main);
        TextView register = findViewById(R.id.textView_register);
        TextView registerFamilia = findViewById(R.id.textView_option_main_familia);

        // A null cedula leaves whatever text the layout defines.
        if (cedula != null) {
            register.setText(cedula);
        }

        if (registerModel != null) {
            // For the familia register the cedula row is hidden and a representative label is
            // shown in its place, whatever the type.
            if (registerModel.id.contentEquals(getString(R.string.familia))) {
                registerLabel.setVisibility(View.GONE);
                register.setVisibility(View.GONE);
                registerFamilia.setVisibility(View.VISIBLE);
                registerFamilia.setText(getString(R.string.cedulaRepresentante));
            }
        }

        // The label colour uses the same order as the scanner colour. Type 3 maps to notification
        // here, and other types keep the layout colour. registerFamilia is recoloured only when
        // config.cp is non-empty.
        if (type == 0) {
            if (registerModel == null) {
                if (color != null) {
                    registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    // The return ends setupViews early, and since this branch is the last step, no
                    // work is skipped.
                    return;
                }
                registerLabel.setTextColor(getResources().getColor(R.color.global));
            } else if (!registerModel.config.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                // registerFamilia is recoloured even when hidden, so it matches the label if the
                // familia row is the one shown.
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            } else {
                registerLabel.setTextColor(getResources().getColor(R.color.global));
            }
        } else if (type == 1) {
            if (registerModel == null) {
                if (color != null) {
                    registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    return;
                }
                registerLabel.setTextColor(getResources().getColor(R.color.personal));
            } else if (!registerModel.config.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            } else {
                registerLabel.setTextColor(getResources().getColor(R.color.personal));
            }
        } else if (type == 2) {
            if (registerModel == null) {
                if (color != null) {
                    registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    return;
                }
                registerLabel.setTextColor(getResources().getColor(R.color.special));
            } else if (!registerModel.config.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            } else {
                registerLabel.setTextColor(getResources().getColor(R.color.special));
            }
        } else if (type == 3) {
            if (registerModel == null) {
                if (color != null) {
                    registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    return;
                }
                registerLabel.setTextColor(getResources().getColor(R.color.notification));
            } else if (!registerModel.config.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            } else {
                registerLabel.setTextColor(getResources().getColor(R.color.notification));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is never created when onCreate finishes early
        if (scanner != null) {
            scanner.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // scanner was never created when onCreate finished early, and no null check guards this
        // call.
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the scanner, which handles the camera permission request.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with pause in onPause, so the camera runs only while the activity is in the
        // foreground.
        scanner.resume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // The timer is a process-wide singleton, so any touch here counts as activity for the
        // whole app.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Intermediate scan events are ignored, and only a finished result in onBarcodeScanned ends
     * the screen.
     */
    @Override
    public void onScanEvent(ScanEvent event) {
    }

    @Override
    public void onBarcodeScanned(ScanResult rawResult) {
        // The first decoded result closes the activity, so later detections are not delivered.
        returnBarcode(rawResult.getText());
    }

}
