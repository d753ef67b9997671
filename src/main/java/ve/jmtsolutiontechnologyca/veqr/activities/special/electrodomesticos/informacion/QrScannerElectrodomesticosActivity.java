/*
 * Reads barcodes from a camera scanner for one stored register, looks up the holder by the cedula
 * extracted from the code, briefly shows the result and opens the electrodomésticos list activity
 * with the code, cedula, name and, when available, coordinates. A camera read goes
 * onBarcodeScanned, then validateBarcode, then openListWithCode, while a manual entry returns
 * through onActivityResult with request code 8923 and opens the same list. The register loaded in
 * initState drives everything: its config flags red and gps gate network and location, and its
 * colors and texts style the screen. Scanning is stopped while the list is open and resumed when
 * it returns with listRequestCode.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.informacion;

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

/**
 * Implements ScanCallback and BarcodeListener so the ScannerController built in onCreate can
 * report decoded barcodes and ask for scanning to restart.
 */
public class QrScannerElectrodomesticosActivity extends AppCompatActivity
        implements ScanCallback, BarcodeListener {

    private ScannerController scanner;
    /**
     * Set true in onRequestPermissionsResult for request 1113 and cleared at the end of every
     * onResume, so the one onResume that follows that permission dialog skips startLocation
     * instead of starting a new tracker straight away.
     */
    private Boolean permissionGranted;
    private LocationTracker locationHelper;
    /**
     * Request code for the list activity; when it returns, onActivityResult resumes scanning
     * whatever the result code.
     */
    private int listRequestCode = 900;

    private Handler handler;
    private RelativeLayout processPanel;
    private LinearLayout dataLayout;
    private TextView resultNameView;
    private TextView resultCedulaView;
    private RelativeLayout lectureInfoLayout;
    private TextView lectureTextView;
    /**
     * Hides only the lecture panel; the name and cedula panel stays visible until the next
     * hideResult.
     */
    private Runnable hideRunnable;

    /**
     * Null when the launching intent has no idregister extra or the DAO finds no match; onCreate
     * then finishes before any view or scanner exists.
     */
    private RegisterModel register;

    /**
     * The cedula is extracted from the code with the register's config and shown, with the stored
     * name when one exists, before the network and location checks, so the user sees the read even
     * if those checks stop the flow.
     */
    private void openListWithCode(String codebar){
        NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao()
                .findNameRecord(AppUtils.extractCedula(codebar, register.config));

        hideResult();
        if(nameRecord != null) {
            showResult(nameRecord.name, nameRecord.cedula);
        }else{
            showResult("",AppUtils.extractCedula(codebar, register.config));
        }

        // With red set to 1, no list is opened offline; scanning resumes so the code can be read
        // again later.
        if(register.config.red == 1){
            if(!AppUtils.isNetworkAvailable(this)){
                AppUtils.showMessage(this, getString(R.string.network_connection_required));
                scanner.resumeScanning();
                return;
            }
        }

        // With gps set to 1 and no tracker yet, a tracker is started and this scan is dropped
        // rather than queued; the user has to scan again.
        if(register.config.gps == 1 ) {
            if (locationHelper == null) {
                startLocation();
                return;
            }
        }

        // Outgoing extras use the key registerModelId, unlike the idregister key this activity
        // reads on start.
        Intent i = new Intent(this, ListElectrodomesticosActivity.class);
        i.putExtra("registerModelId", register.id);
        i.putExtra("codebar", codebar);

        if(nameRecord != null) {
            i.putExtra("name", nameRecord.name);
        }
        i.putExtra("cedula", AppUtils.extractCedula(codebar, register.config));

        // startLocation is only ever called when gps is 1, so with gps off no coordinates are
        // sent.
        if(locationHelper !=null){
            i.putExtra("lat",locationHelper.getLatitude());
            i.putExtra("lon", locationHelper.getLongitude());
        }
        startActivityForResult(i, listRequestCode);
        // Scanning stays stopped while the list is on top; the listRequestCode branch of
        // onActivityResult resumes it.
        scanner.stopScanning();
    }

    /**
     * Stops any previous tracker so only one is active, then creates a new one; if it is not ready
     * yet, scanning stops and a location request is made through this activity.
     */
    private void startLocation(){
        if(locationHelper !=null) {
            locationHelper.stop();
        }
        locationHelper = new LocationTracker(QrScannerElectrodomesticosActivity.this);
        if(!locationHelper.isReady()) {
            scanner.stopScanning();
            locationHelper.requestLocation(QrScannerElectrodomesticosActivity.this);
        }
    }

    /**
     * Called with the raw scanner text; a missing register ends the activity instead of
     * validating.
     */
    private void validateBarcode(String codebar) {
        if(register == null){
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // Spaces are removed before validation, so "A 12 34" is checked and passed on as "A1234".
        codebar = codebar.replace(" ","");
        // Every scan counts as activity for the inactivity timer, as touches do in
        // onUserInteraction.
        InactivityTimer.getInstance().reset();
        if (AppUtils.isValidBarcode(codebar,  register.config)) {
            openListWithCode(codebar);
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            scanner.resumeScanning();
        }
    }

    /**
     * Clears both panels and their texts and restarts the delayed hide; both callers follow it
     * with showResult, which cancels and reposts the same runnable, leaving one fresh 3-second
     * timer.
     */
    private void hideResult() {
        dataLayout.setVisibility(View.GONE);
        resultNameView.setText("");
        resultCedulaView.setText("");

        lectureInfoLayout.setVisibility(View.GONE);
        lectureTextView.setText("");
        if (handler != null && hideRunnable!= null) {
            handler.removeCallbacks(hideRunnable);
        }

        // Relies on initState having created the handler and runnable before any scan or activity
        // result can arrive.
        handler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Must run before setupViews, which reads register for texts and colors.
     */
    private void initState(){
        permissionGranted = false;
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                lectureInfoLayout.setVisibility(View.GONE);
            }
        };

        String id  = getIntent().getStringExtra("idregister");
        if(id != null)
            register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(id);
    }

    /**
     * Inflates the layout, wires the toolbar and floating buttons and colors the widgets from the
     * register; it runs only after onCreate has confirmed register is not null.
     */
    private void setupViews() {
        setContentView(R.layout.qr_scanner_register_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView btn_back = findViewById(R.id.toolbar_back);
        btn_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        processPanel = findViewById(R.id.processPanel);
        processPanel.setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        resultNameView = findViewById(R.id.result_name);
        resultCedulaView = findViewById(R.id.result_cedula);
        lectureTextView = findViewById(R.id.textView_lecture);
        lectureInfoLayout = findViewById(R.id.lecture_info_lay);
        lectureInfoLayout.setVisibility(View.GONE);
        TextView optionText = findViewById(R.id.textView_option_main);
        final FloatingActionButton floatingCancelButton = findViewById(R.id.floatingCancelButton);
        floatingCancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
        dataLayout = findViewById(R.id.linear_lay_data);
        dataLayout.setVisibility(View.GONE);
        FloatingActionButton listButton = findViewById(R.id.floatingListButton);
        listButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The list button ends this screen with RESULT_OK only if the register already has
                // at least one stored item; otherwise a message is shown and the screen stays.
                if(DatabaseProvider.getInstance(QrScannerElectrodomesticosActivity.this).getDao().getRegisterItems(register.id).size()>0){
                    setResult(RESULT_OK);
                    finish();
                }else{
                    AppUtils.showMessage(QrScannerElectrodomesticosActivity.this,getString(R.string.not_last_register));
                }
            }
        });

        final FloatingActionButton lastfloatingAceptButton = findViewById(R.id.floatingAceptButton);
        ImageButton fastButton = findViewById(R.id.switch_scanner_manual);
        fastButton.setVisibility(View.VISIBLE);
        fastButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent i = new Intent(QrScannerElectrodomesticosActivity.this, ScannerManualElectrodomesticosActivity.class);
                i.putExtra("registerModelId", register.id);
                // The manual entry screen's result is handled in onActivityResult under request
                // code 8923.
                startActivityForResult(i,8923);
            }
        });
        TextView registerTextView = findViewById(R.id.textView_register);
        // The register date is parsed as HTML and only its plain text is shown; the description is
        // shown the same way further down.
        registerTextView.setText(HtmlParser.parse(register.date).text());

        IconDrawable scannerEditItem = new IconDrawable(this);
        scannerEditItem.setIcon(IconResources.Icon.ic_edit_plus);
        scannerEditItem.setColor(getResources().getColor(R.color.white));
        scannerEditItem.setSizeDp(36);
        fastButton.setImageDrawable(scannerEditItem);

        //dinamic data
        if(register!=null) {
            // A non-empty cp is a color string for Color.parseColor, which throws
            // IllegalArgumentException on a string it cannot parse.
            if(!register.config.cp.isEmpty()){
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                optionText.setTextColor(colorStateList.getDefaultColor());
                resultNameView.setTextColor(colorStateList.getDefaultColor());
                listButton.setBackgroundTintList(colorStateList);
                lastfloatingAceptButton.setBackgroundTintList(colorStateList);
                lectureTextView.setTextColor(colorStateList.getDefaultColor());
                progressBar.getIndeterminateDrawable().setColorFilter(colorStateList.getDefaultColor(), PorterDuff.Mode.MULTIPLY);
            }else {
                // Without a custom color, the color follows register.type: 0, 1 and 2 each have
                // their own color resource, and any other value uses special_grupo.
                if (register.type == 0) {//global
                    optionText.setTextColor(getResources().getColor(R.color.global));
                    resultNameView.setTextColor(getResources().getColor(R.color.global));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    lastfloatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    lectureTextView.setTextColor(getResources().getColor(R.color.global));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.global), PorterDuff.Mode.MULTIPLY);

                } else if (register.type == 1) {//personal
                    optionText.setTextColor(getResources().getColor(R.color.personal));
                    resultNameView.setTextColor(getResources().getColor(R.color.personal));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    lastfloatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    lectureTextView.setTextColor(getResources().getColor(R.color.personal));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.personal), PorterDuff.Mode.MULTIPLY);
                } else if (register.type == 2) {//special
                    optionText.setTextColor(getResources().getColor(R.color.special));
                    resultNameView.setTextColor(getResources().getColor(R.color.special));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    lastfloatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    lectureTextView.setTextColor(getResources().getColor(R.color.special));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special), PorterDuff.Mode.MULTIPLY);
                } else {
                    optionText.setTextColor(getResources().getColor(R.color.special_grupo));
                    resultNameView.setTextColor(getResources().getColor(R.color.special_grupo));
                    listButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    lastfloatingAceptButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    lectureTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.special_grupo), PorterDuff.Mode.MULTIPLY);
                }
            }
            optionText.setText(HtmlParser.parse(register.description).text());
            // The cancel and list buttons are hidden whenever a register is loaded, which onCreate
            // guarantees before calling this method.
            floatingCancelButton.hide();
            listButton.hide();
        }
        final ImageView btn_info = findViewById(R.id.imageView_info);
        // The info button appears only when config.info is non-empty; it opens the info screen
        // with from_qr set to true.
        if(!register.config.info.isEmpty()){
            btn_info.setVisibility(View.VISIBLE);
            btn_info.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent i = new Intent(QrScannerElectrodomesticosActivity.this, InfoElectrodomesticosActivity.class);
                    i.putExtra("registerModelId", register.id);
                    i.putExtra("from_qr", true);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * The name is fully capitalized before display, so "MARIA PEREZ" shows as "Maria Perez"; the
     * cedula goes to both the data panel and the lecture panel, and only the lecture panel is
     * hidden again 3000 ms later.
     */
    public void showResult(String name, String cedula) {
        dataLayout.setVisibility(View.VISIBLE);
        resultNameView.setText(WordUtils.capitalizeFully(name));
        resultCedulaView.setText(cedula);

        lectureInfoLayout.setVisibility(View.VISIBLE);
        lectureTextView.setText(cedula);
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }

        handler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 8923){
            if (resultCode == RESULT_OK) {

                // As with camera reads, a manual result is dropped when gps is 1 and no tracker
                // exists yet; the tracker is started and the user must enter the code again.
                if(register.config.gps == 1 ) {
                    if (locationHelper == null) {
                        startLocation();
                        return;
                    }
                }

                hideResult();
                // The manual screen returns name and cedula extras; a null name is shown as empty
                // but passed to the list as it is, and no codebar extra is sent on this path.
                String name = data.getStringExtra("name");
                String id = data.getStringExtra("cedula");

                if(name != null) {
                    showResult(name,id);
                }else{
                    showResult("", id);
                }
                Intent i = new Intent(QrScannerElectrodomesticosActivity.this, ListElectrodomesticosActivity.class);
                i.putExtra("registerModelId", register.id);
                i.putExtra("cedula", id);
                i.putExtra("name", name);
                if(locationHelper !=null){
                    i.putExtra("lat",locationHelper.getLatitude());
                    i.putExtra("lon", locationHelper.getLongitude());
                }
                startActivityForResult(i, listRequestCode);
                scanner.stopScanning();
            }
        }else if(requestCode  == listRequestCode){
            scanner.resumeScanning();
        }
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
        if(register == null){
            Toast.makeText(this, getString(R.string.register_expired),Toast.LENGTH_SHORT).show();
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
        // the scanner is not created when onCreate finishes early
        if (scanner != null) {
            scanner.release();
        }
        // Stopping the tracker here keeps location updates from outliving the activity.
        if (locationHelper != null) {
            locationHelper.stop();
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
        if(!permissionGranted){
            if(register!= null && register.config.gps == 1) {
                startLocation();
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
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {
        scanner.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent event) {}

    @Override
    public void onBarcodeScanned(ScanResult result) {
        if(register!= null && register.config.gps == 1) {
            if (locationHelper.isReady()) {
                validateBarcode(result.getText());
            } else {
                locationHelper.requestLocation(QrScannerElectrodomesticosActivity.this);
            }
        }else{
            validateBarcode(result.getText());
        }
    }
}
