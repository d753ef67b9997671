/*
 * Scans a code for a loaded delivery register and opens the delivery list for the person it
 * identifies. The register comes from the database by the "idregister" extra; each scanned code
 * has its spaces removed, is checked against the register's config, and is reduced to a cedula
 * that looks up a stored name. The name and cedula are shown briefly, and then
 * ListEntregaVipActivity is started with the register id, cedula and optional coordinates while
 * scanning stops until that activity returns. Config flags gate that launch: red requires a
 * network, and gps requires a location tracker. A manual entry screen (request 8923) feeds a typed
 * name and cedula into the same flow. A shared handler hides the lecture panel 3 seconds after
 * each show or hide.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.asignacion;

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
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class QrScannerEntregaVipActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {

    /**
     * Request code for ListEntregaVipActivity; any result under this code resumes scanning in
     * onActivityResult.
     */
    private int listRequestCode = 900;
    /**
     * Boxed flag set in loadRegister before onResume unboxes it; true only between a 1113
     * permission result and the next onResume.
     */
    private Boolean permissionGranted;
    private RegisterModel register;
    private Handler handler;
    private Runnable hideRunnable;
    private RelativeLayout processPanel;
    private RelativeLayout lectureInfoLayout;
    private LinearLayout dataLayout;
    private TextView resultName, resultCedula, lectureText;
    /**
     * Null until requestLocation runs; each call stops and replaces the previous tracker.
     */
    private LocationTracker location;
    private ScannerController scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadRegister also creates the handler and hide runnable that showResult and
        // hideResultPanel use, so it must run before any scan result is shown.
        loadRegister();
        // A missing extra leaves register null; the activity closes before any view or scanner
        // exists.
        if(register == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();

        // Scanner
        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this,0);
        // The controller is initialized before it starts; afterwards it follows the lifecycle:
        // paused in onPause, resumed in onResume, released in onDestroy.
        scanner.initialize();
        scanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks are needed because onCreate can finish early without creating the scanner,
        // and location exists only when GPS is required.
        if (scanner != null) {
            scanner.release();
        }
        if (location != null) {
            location.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is set whether or not the permission was granted, so the onResume that follows
        // this result skips asking for location again.
        if (requestCode == 1113) {
            permissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.resume();
        // Location is requested on every resume only when the register requires GPS, except right
        // after a 1113 permission result; the flag is then cleared for later resumes.
        if(!permissionGranted && register != null && register.config.gps == 1) requestLocation();
        permissionGranted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch on this screen restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    private void requestLocation() {
        if(location != null) location.stop();
        location = new LocationTracker(this);
        // Scanning halts only while the new tracker is not yet ready, so no code is handled
        // without a position.
        if(!location.isReady()) {
            scanner.stopScanning();
            location.requestLocation(QrScannerEntregaVipActivity.this);
        }
    }

    @Override
    public void restartScanner() {
        // Resumes the controller's scanning, the same call used after an invalid code or when the
        // list activity returns.
        scanner.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent scanEvent) {

    }

    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        // With GPS required and no fix yet, the scan is dropped and location is asked for again;
        // the user must scan once more.
        if(register != null && register.config.gps == 1 && !location.isReady()) location.requestLocation(QrScannerEntregaVipActivity.this);
        else handleScannedCode(scanResult.getText());
    }

    private void handleScannedCode(String code) {
        if(register == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // All spaces are removed before validation, so "V 12 345" becomes "V12345".
        code = code.replace(" ", "");
        InactivityTimer.getInstance().reset();
        if(AppUtils.isValidBarcode(code, register.config)) openEntregaList(code);
        else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            // On a rejected code scanning resumes at once so the next code can be read.
            scanner.resumeScanning();
        }
    }

    private void openEntregaList(String codeStr) {
        // The stored name record is keyed by the cedula that AppUtils extracts from the code using
        // the register's config.
        NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(AppUtils.extractCedula(codeStr, register.config));
        hideResultPanel();
        // An unknown cedula still shows, with an empty name.
        if(nameRecord != null) showResult(nameRecord.name, nameRecord.cedula);
        else showResult("", AppUtils.extractCedula(codeStr, register.config));
        // Checks run in order: network first, then GPS. Either failure shows the result but does
        // not open the list.
        if(register.config.red == 1 && !AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(this, getString(R.string.network_connection_required));
            scanner.resumeScanning();
        }
        else if(register.config.gps == 1 && location == null) {
            // With no tracker yet the code is not forwarded; once location is requested the user
            // must scan again.
            requestLocation();
        }
        else {
            Intent intent = new Intent(this, ListEntregaVipActivity.class);
            intent.putExtra("registerModelId", this.register.id);
            intent.putExtra("codebar", codeStr);
            // "name" is sent only for a known record; the list activity always receives "cedula"
            // and "codebar".
            if(nameRecord != null) intent.putExtra("name", nameRecord.name);
            intent.putExtra("cedula", AppUtils.extractCedula(codeStr, this.register.config));
            if(location != null) {
                intent.putExtra("lat", location.getLatitude());
                intent.putExtra("lon", location.getLongitude());
            }
            startActivityForResult(intent, listRequestCode);
            // Scanning stays stopped until the list activity returns under listRequestCode.
            scanner.stopScanning();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back Button
        ImageView backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        // The process panel and its progress bar are hidden here; the progress bar is only tinted
        // below.
        processPanel = findViewById(R.id.processPanel);
        processPanel.setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        // Nombre
        resultName = findViewById(R.id.result_name);
        // Cedula
        resultCedula = findViewById(R.id.result_cedula);

        // Lecture Text View
        lectureText = findViewById(R.id.textView_lecture);
        // The lecture panel starts hidden; showResult reveals it, and hideRunnable hides it again.
        lectureInfoLayout = findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);

        // Main Option View
        TextView mainOption = findViewById(R.id.textView_option_main);

        // Exit Button
        FloatingActionButton exitButton = findViewById(R.id.floatingCancelButton);
        exitButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Closes without setting a result, unlike the list button below.
                finish();
            }
        });

        // Result Data Layout
        dataLayout = findViewById(R.id.linear_lay_data);
        dataLayout.setVisibility(View.GONE);

        // List Button
        FloatingActionButton listButton = findViewById(R.id.floatingListButton);
        listButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Returns RESULT_OK only when the register already has at least one stored item;
                // otherwise a message is shown and the screen stays open.
                if(DatabaseProvider.getInstance(QrScannerEntregaVipActivity.this).getDao().getRegisterItems(register.id).size() > 0) {
                    setResult(RESULT_OK);
                    finish();
                }
                else AppUtils.showMessage(QrScannerEntregaVipActivity.this, getString(R.string.not_last_register));
            }
        });

        // Accept Button
        FloatingActionButton acceptButton = findViewById(R.id.floatingAceptButton);
        ImageButton manualButton = findViewById(R.id.switch_scanner_manual);
        manualButton.setVisibility(View.VISIBLE);
        manualButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent =  new Intent(QrScannerEntregaVipActivity.this, ScannerManualElectrodomesticosActivity.class);
                intent.putExtra("registerModelId", register.id);
                // Request 8923 is handled in onActivityResult, which turns the typed name and
                // cedula into a list launch.
                startActivityForResult(intent, 8923);
            }
        });

        // Register View
        TextView registerText = findViewById(R.id.textView_register);
        // The title is HTML; only its text content is shown.
        registerText.setText(HtmlParser.parse(register.title).text());

        IconDrawable manualIcon = new IconDrawable(this);
        manualIcon.setIcon(IconResources.Icon.ic_edit_plus);
        manualIcon.setColor(getResources().getColor(R.color.white));
        manualIcon.setSizeDp(36);
        manualButton.setImageDrawable(manualIcon);

        if(register != null) {
            // A non-empty config color overrides the type palette; Color.parseColor expects a form
            // such as "#1E88E5" and throws on anything else.
            if(!register.config.cp.isEmpty()) {
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                mainOption.setTextColor(colorStateList.getDefaultColor());
                resultName.setTextColor(colorStateList.getDefaultColor());
                listButton.setBackgroundTintList(colorStateList);
                acceptButton.setBackgroundTintList(colorStateList);
                lectureText.setTextColor(colorStateList.getDefaultColor());
                // MULTIPLY blends the chosen color into the spinner's existing drawable.
                progressBar.getIndeterminateDrawable().setColorFilter(colorStateList.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
            }
            else {
                // Without a config color the palette follows register.type: 0 global, 1 personal,
                // 2 special, any other value special_grupo.
                if (register.type == 0) {
                    mainOption.setTextColor(getResources().getColor(R.color.global));
                    resultName.setTextColor(getResources().getColor(R.color.global));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    lectureText.setTextColor(getResources().getColor(R.color.global));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.global), PorterDuff.Mode.MULTIPLY);
                }
                else if (register.type == 1) {
                    mainOption.setTextColor(getResources().getColor(R.color.personal));
                    resultName.setTextColor(getResources().getColor(R.color.personal));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    lectureText.setTextColor(getResources().getColor(R.color.personal));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.personal), PorterDuff.Mode.MULTIPLY);
                }
                else if (register.type == 2) {
                    mainOption.setTextColor(getResources().getColor(R.color.special));
                    resultName.setTextColor(getResources().getColor(R.color.special));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    lectureText.setTextColor(getResources().getColor(R.color.special));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special), PorterDuff.Mode.MULTIPLY);
                }
                else {
                    mainOption.setTextColor(getResources().getColor(R.color.special_grupo));
                    resultName.setTextColor(getResources().getColor(R.color.special_grupo));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    acceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    lectureText.setTextColor(getResources().getColor(R.color.special_grupo));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special_grupo), PorterDuff.Mode.MULTIPLY);
                }
            }
            mainOption.setText(HtmlParser.parse(register.description).text());
            // setupViews runs only with a loaded register, so both buttons are always hidden here;
            // their listeners stay attached.
            exitButton.hide();
            listButton.hide();
        }

        ImageView infoButton = findViewById(R.id.imageView_info);
        // The info button is shown and wired only when the config has info text.
        if(!register.config.info.isEmpty()) {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(QrScannerEntregaVipActivity.this, InfoEntregaVipActivity.class);
                    intent.putExtra("registerModelId", register.id);
                    // from_qr tells InfoEntregaVipActivity that it was opened from this scanner
                    // screen.
                    intent.putExtra("from_qr", true);
                    startActivity(intent);
                }
            });
        }
    }

    private void hideResultPanel() {
        // Clears the previous name and cedula so a new result never shows stale data.
        dataLayout.setVisibility(View.GONE);
        resultName.setText("");
        resultCedula.setText("");
        lectureInfoLayout.setVisibility(View.GONE);
        lectureText.setText("");
        if(handler != null && hideRunnable != null)
            handler.removeCallbacks(hideRunnable);
        // The timer is restarted rather than stacked; showResult, which follows every call here,
        // restarts it again.
        handler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8923) {
            if(resultCode == RESULT_OK) {
                // When GPS is required and no tracker exists, the manual entry is dropped after
                // location is requested, matching openEntregaList.
                if(register.config.gps == 1 && location == null) {
                    requestLocation();
                }
                else {
                    hideResultPanel();
                    String name = data.getStringExtra("name");
                    String cedula = data.getStringExtra("cedula");
                    if(name != null) showResult(name, cedula);
                    else showResult("", cedula);
                    // Manual entries send no "codebar"; "name" is put even when it is null.
                    Intent intent = new Intent(this, ListEntregaVipActivity.class);
                    intent.putExtra("registerModelId", this.register.id);
                    intent.putExtra("cedula", cedula);
                    intent.putExtra("name", name);
                    if(location != null) {
                        intent.putExtra("lat", location.getLatitude());
                        intent.putExtra("lon", location.getLongitude());
                    }
                    startActivityForResult(intent, listRequestCode);
                    scanner.stopScanning();
                }
            }
        }
        else if (requestCode == listRequestCode) {
            // Scanning resumes after the list closes, whatever its result code.
            scanner.resumeScanning();
        }
    }

    private void loadRegister() {
        permissionGranted = false;
        // The no-argument Handler binds to the thread creating the activity, so the runnable
        // touches views on that thread.
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the lecture panel hides; the data layout with name and cedula stays
                // visible.
                lectureInfoLayout.setVisibility(View.GONE);
            }
        };

        // The register arrives under "idregister" but is passed onward as "registerModelId".
        String registerModelId = getIntent().getStringExtra("idregister");
        if(registerModelId != null)
            register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);
    }

    public void showResult(String name, String cedula) {
        dataLayout.setVisibility(View.VISIBLE);
        // capitalizeFully lowercases and then capitalizes each word, so "JUAN PEREZ" becomes "Juan
        // Perez"; an empty name stays empty.
        resultName.setText(WordUtils.capitalizeFully(name));
        resultCedula.setText(cedula);
        lectureInfoLayout.setVisibility(View.VISIBLE);
        // The cedula appears both in the data layout and in the lecture panel.
        lectureText.setText(cedula);
        if(handler != null && hideRunnable != null)
            handler.removeCallbacks(hideRunnable);
        // The lecture panel hides 3000 ms after the latest result; an earlier pending hide is
        // removed first.
        handler.postDelayed(hideRunnable, 3000);
    }
}
