package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.managers.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.managers.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class QrScannerExtraInfoActivity extends AppCompatActivity implements ScanCallback {

    private int type;
    private String cedula;
    private ScannerController scanner;
    private String registerModelId;
    private String color;
    private RegisterModel registerModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        // An id was passed but nothing was found for it, so the stored register no longer exists.
        // The activity closes before any view or scanner is created. With no id at all, it goes on
        // using the "color" extra and the type defaults.
        if (registerModelId != null &&
                !registerModelId.isEmpty() &&
                registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // This must come first, because the scanner below looks up mlkit_scanner_content in the
        // layout inflated here.
        setupViews();

        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);

        scanner.initialize();
        scanner.startScanning();
        // The scanner colour is chosen in this order. The "color" extra applies only when there is
        // no register. Otherwise the register's theme.cp is used when it is non-empty, and the
        // colour for the type is the fallback. The type defaults to 0, and any type other than 0,
        // 1 or 2 falls through to special_grupo.
        if (type == 0) {
            if (registerModel == null) {
                if (color != null) {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on anything it cannot read, so the extra must be in
                    // one of those forms.
                    scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                    return;
                }
                scanner.setScannerColor(getResources().getColor(R.color.global));
            } else if (!registerModel.theme.cp.isEmpty()) {
                scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)).getDefaultColor());
            } else {
                scanner.setScannerColor(getResources().getColor(R.color.global));
            }
            return;
        } else if (type == 1) {
            if (registerModel == null) {
                if (color != null) {
                    scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                    return;
                }
                scanner.setScannerColor(getResources().getColor(R.color.personal));
            } else if (!registerModel.theme.cp.isEmpty()) {
                scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)).getDefaultColor());
            } else {
                scanner.setScannerColor(getResources().getColor(R.color.personal));
            }
            return;
        } else if (type == 2) {
            if (registerModel == null) {
                if (color != null) {
                    scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                    return;
                }
                scanner.setScannerColor(getResources().getColor(R.color.special));
            } else if (registerModel.category.contentEquals(getString(R.string.familia))) {
                scanner.setScannerColor(getResources().getColor(R.color.special_familia));
            } else if (!registerModel.theme.cp.isEmpty()) {
                scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)).getDefaultColor());
            } else {
                scanner.setScannerColor(getResources().getColor(R.color.special));
            }
            return;
        }
        if (registerModel == null) {
            if (color != null) {
                scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(color)).getDefaultColor());
                return;
            }
            scanner.setScannerColor(getResources().getColor(R.color.special_grupo));
        } else if (!registerModel.theme.cp.isEmpty()) {
            scanner.setScannerColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)).getDefaultColor());
        } else {
            scanner.setScannerColor(getResources().getColor(R.color.special_grupo));
        }
    }

    /**
     * The launching intent is sent back as the result, so the caller gets its own extras back
     * along with "barcode". Scanning stops before the activity finishes.
     */
    private void returnBarcode(String barcode) {
        getIntent().putExtra("barcode", barcode);
        setResult(RESULT_OK, getIntent());
        scanner.stopScanning();
        finish();
    }

    private void readIntentExtras() {
        type = getIntent().getIntExtra("type", 0);
        cedula = getIntent().getStringExtra("cedula");
        color = getIntent().getStringExtra("color");
        registerModelId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this)
                .getDatabase()
                .getRegisterModel(registerModelId);
    }

    private void setupViews() {
        setContentView(R.layout.qr_scanner_extra_info_view);
        setSupportActionBar(findViewById(R.id.toolbar));
        // This clears the activity label the toolbar would otherwise show.
        setTitle("");

        ImageView back = findViewById(R.id.toolbar_back);
        f.c.a.b d1 = new f.c.a.b(this);
        d1.m(IconResources.Icon.ic_arrow_left);
        d1.e(getResources().getColor(R.color.textColor));
        d1.B(28);
        back.setImageDrawable(d1);

        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView registerLabel = findViewById(R.id.textView_option_main);
        TextView register = findViewById(R.id.textView_register);
        TextView registerFamilia = findViewById(R.id.textView_option_main_familia);

        // When no "cedula" extra is given, the text from the layout is kept.
        if (cedula != null) {
            register.setText(cedula);
        }

        // A familia register hides the cédula label and value and shows the representative label
        // in their place.
        if (registerModel != null) {
            if (registerModel.category.contentEquals(getString(R.string.familia))) {
                registerLabel.setVisibility(View.GONE);
                register.setVisibility(View.GONE);
                registerFamilia.setVisibility(View.VISIBLE);
                registerFamilia.setText(getString(R.string.cedulaRepresentante));
            }
        }

        // The label colour uses the same order as the scanner colour. Type 3 maps to notification
        // here, and other types keep the layout colour. registerFamilia is recoloured only when
        // theme.cp is non-empty.
        if (type == 0) {
            if (registerModel == null) {
                if (color != null) {
                    registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(color)));
                    // Returning here only ends the colour step, because nothing else in setupViews
                    // follows it.
                    return;
                }
                registerLabel.setTextColor(getResources().getColor(R.color.global));
            } else if (!registerModel.theme.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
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
            } else if (!registerModel.theme.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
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
            } else if (!registerModel.theme.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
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
            } else if (!registerModel.theme.cp.isEmpty()) {
                registerLabel.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
                registerFamilia.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.theme.cp)));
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
            scanner.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        scanner.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Any touch or key press on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onScanError(f.a.d.b.c.a event) {
    }

    @Override
    public void onBarcodeScanned(f.a.d.b.a.a rawResult) {
        returnBarcode(rawResult.h());
    }

}
