/*
 * Runs a barcode reception screen for one register: the camera reader hands each read code to
 * processBarcode, which strips spaces, checks it against the register's config, looks up the
 * cedula in the local name table, flashes the result in an info panel and opens
 * ListRecepcionActivity with the code, cedula, optional name and optional coordinates. A
 * manual-entry screen (request 8923) returns a name and cedula that take the same route to the
 * list screen. Scanning is stopped while the list screen is open and resumed when its result
 * (scanRequestCode) comes back. When the config has gps set to 1, a LocationTracker must exist
 * before anything is forwarded, so a scan can be dropped while the location is first requested.
 * initState must run before setupViews because the views read registerModel, which onCreate
 * requires to be present.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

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

public class QrScannerRecepcionActivity extends AppCompatActivity implements ScanCallback, BarcodeListener
{
    private TextView nameText;
    private TextView cedulaText;
    private TextView lectureText;
    private RelativeLayout infoLayout;

    /**
     * Set to true only by a result for request 1113; the next onResume then skips requestLocation
     * once and clears it, so the resume that follows that result starts no new location request.
     */
    private Boolean permissionGranted;
    private Handler handler;
    /**
     * Hides infoLayout; it is posted with a 3000 ms delay each time the panel is shown or reset,
     * so the panel disappears three seconds after the latest read.
     */
    private Runnable hideRunnable;
    /**
     * Request code for ListRecepcionActivity; any result carrying it resumes the scanner in
     * onActivityResult.
     */
    private int scanRequestCode = 900;
    private RegisterModel registerModel;

    private ScannerController scannerController;
    private LocationTracker gpsLocator;
    private LinearLayout dataLayout;
    private RelativeLayout processPanel;

    /**
     * Shows the lookup result first, then checks the network and location rules, and only when
     * both pass opens the list screen, so a failed check still leaves the read cedula on screen.
     */
    private void buscarCedula(String pCodeBar)
    {
        //buscar cedula en la tabla de nombres/cedulas en la base de datos
        NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao()
                .findNameRecord(AppUtils.extractCedula(pCodeBar, registerModel.config));
        // The reset cancels and reposts the hide timer, and showInfoPanel right below does the
        // same, so the panel always ends up visible for the full three seconds.
        resetInfoPanel();
        if (nameRecord != null)
            showInfoPanel(nameRecord.name, nameRecord.cedula);
        else
            showInfoPanel("", AppUtils.extractCedula(pCodeBar, registerModel.config));

        // A config with red equal to 1 needs a connection; without one the read is discarded and
        // the scanner resumes so the code can be read again.
        if (registerModel.config.red == 1 &&
                !AppUtils.isNetworkAvailable(this))
        {
            //La configuración requerida para acceder a internet no esta habilitada
            AppUtils.showMessage(this, getString(R.string.network_connection_required));
            scannerController.resumeScanning();
            return;
        }

        // The barcode is not kept, so after the location request the user has to read the code
        // again to reach the list screen.
        if (registerModel.config.gps == 1 && gpsLocator == null)
        {
            requestLocation();
            return;
        }

        Intent intent = new Intent(this, ListRecepcionActivity.class);
        intent.putExtra("registerModelId", registerModel.id);
        intent.putExtra("codebar", pCodeBar);

        // The name extra is added only for a known record; the list screen gets no name for
        // unknown cedulas.
        if (nameRecord != null)
            intent.putExtra("name", nameRecord.name);
        intent.putExtra("cedula", AppUtils.extractCedula(pCodeBar, registerModel.config));
        // requestLocation is only reached when gps is 1, so with gps 0 the tracker stays null and
        // no coordinates are sent.
        if (gpsLocator != null)
        {
            intent.putExtra("lat", gpsLocator.getLatitude());
            intent.putExtra("lon", gpsLocator.getLongitude());
        }

        startActivityForResult(intent, scanRequestCode);
        // Scanning stays stopped until the list screen returns with scanRequestCode.
        scannerController.stopScanning();
    }

    /**
     * Replaces any running tracker so at most one is active, then starts a fresh one.
     */
    private void requestLocation()
    {
        if (gpsLocator != null)
            gpsLocator.stop();

        gpsLocator = new LocationTracker(this);
        // A tracker that is ready at once leaves scanning running; otherwise the scanner stops
        // while this activity waits for a location.
        if (!gpsLocator.isReady())
        {
            scannerController.stopScanning();
            gpsLocator.requestLocation(this);
        }
    }

    /**
     * Finishes the screen when the register is missing, since every later step reads
     * registerModel.config.
     */
    private void processBarcode(String pBarcode)
    {
        if (this.registerModel == null)
        {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }

        // Spaces are removed before validation and lookup, so a read of "V 12 345" is handled as
        // "V12345".
        String barcode = pBarcode.replace(" ", "");
        // A successful read counts as activity, like a touch in onUserInteraction.
        InactivityTimer.getInstance().reset(); //Reiniciar temporizador por inactividad

        if (AppUtils.isValidBarcode(barcode, registerModel.config))
        {
            buscarCedula(barcode);
        }
        else
        {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            // An invalid code is rejected with a message and the reader resumes so the next code
            // can be tried.
            scannerController.resumeScanning();
        }
    }

    /**
     * Clears and hides both panels, then restarts the three-second hide timer; handler is created
     * in initState, so the post at the end relies on initState having run.
     */
    private void resetInfoPanel()
    {
        //Limpiar textos
        dataLayout.setVisibility(View.GONE);
        nameText.setText("");
        cedulaText.setText("");
        infoLayout.setVisibility(View.GONE);
        lectureText.setText("");

        if (handler != null && hideRunnable != null)
            handler.removeCallbacks(hideRunnable);

        handler.postDelayed(hideRunnable, 3000);
    }

    /**
     * With gps required, a read that arrives before the tracker is ready only triggers another
     * location request and the code itself is dropped.
     */
    @Override
    public void onBarcodeScanned(ScanResult result)
    {
        if (registerModel != null && registerModel.config.gps == 1)
        {
            if (!gpsLocator.isReady())
                gpsLocator.requestLocation(this);
            else
                processBarcode(result.getText());
        }
        else
            processBarcode(result.getText());

    }

    /**
     * Callback that resumes the reader after it was paused elsewhere.
     */
    @Override
    public void restartScanner()
    {
        scannerController.resumeScanning();
    }

    /**
     * Scan events are ignored; only finished results in onBarcodeScanned are acted on.
     */
    @Override
    public void onScanEvent(ScanEvent e)
    {
    }

    /**
     * Loads the register named by the "idregister" extra; a missing extra leaves registerModel
     * null, which makes onCreate finish the screen.
     */
    private void initState()
    {
        permissionGranted = false;
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                infoLayout.setVisibility(View.GONE);
            }
        };

        String id = getIntent().getStringExtra("idregister");
        if (id != null) {
            registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(id);
        }

    }

    private void setupViews()
    {
        setContentView(R.layout.qr_scanner_register_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        //Toolbar
        ImageView back = findViewById(R.id.toolbar_back);
        // SafeClickListener wraps each button here; back goes through onBackPressed so the caller
        // receives RESULT_CANCELED.
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        processPanel = findViewById(R.id.processPanel);
        processPanel.setVisibility(View.GONE);

        ProgressBar progressBar = findViewById(R.id.progress_bar);
        nameText = findViewById(R.id.result_name);
        cedulaText = findViewById(R.id.result_cedula);
        lectureText = findViewById(R.id.textView_lecture);
        infoLayout = findViewById(R.id.lecture_info_lay);
        infoLayout.setVisibility(View.GONE);
        TextView mainOptionText = findViewById(R.id.textView_option_main);

        FloatingActionButton cancelarButton = findViewById(R.id.floatingCancelButton);
        cancelarButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        dataLayout = findViewById(R.id.linear_lay_data);
        dataLayout.setVisibility(View.GONE);

        final FloatingActionButton listaButton = findViewById(R.id.floatingListButton);
        listaButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                //Obtener los registros desde la base de datos
                if (DatabaseProvider.getInstance(QrScannerRecepcionActivity.this).getDao().getRegisterItems(registerModel.id).size() > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AppUtils.showMessage(QrScannerRecepcionActivity.this, getString(R.string.not_last_register));
                }
            }
        });

        final FloatingActionButton aceptarButton = findViewById(R.id.floatingAceptButton);

        final ImageButton scannerButton = findViewById(R.id.switch_scanner_manual);
        scannerButton.setVisibility(View.VISIBLE);
        scannerButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(QrScannerRecepcionActivity.this, ScannerManualElectrodomesticosActivity.class);
                intent.putExtra("registerModelId", registerModel.id);
                // 8923 is matched in onActivityResult, where a RESULT_OK answer feeds the list
                // screen like a scanned code.
                startActivityForResult(intent, 8923);
            }
        });

        TextView registerDate = findViewById(R.id.textView_register);
        // Title and description are stored as HTML and shown as plain text.
        registerDate.setText(HtmlParser.parse(registerModel.title).text());

        IconDrawable editIcon = new IconDrawable(this);
        editIcon.setIcon(IconResources.Icon.ic_edit_plus);
        editIcon.setColor(this.getResources().getColor(R.color.white));
        editIcon.setSizeDp(36);
        scannerButton.setImageDrawable(editIcon);

        if (registerModel != null)
        {
            // A non-empty cp string is parsed as a color and tints the texts, both buttons and the
            // spinner, e.g. "#1E88E5" gives all of them that blue; an empty cp falls back to the
            // color chosen by register type.
            if (!registerModel.config.cp.isEmpty())
            {
                ColorStateList sucursalColor = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                int primaryColor = sucursalColor.getDefaultColor();
                mainOptionText.setTextColor(primaryColor);
                nameText.setTextColor(primaryColor);
                listaButton.setBackgroundTintList(sucursalColor);
                aceptarButton.setBackgroundTintList(sucursalColor);
                lectureText.setTextColor(primaryColor);
                (progressBar.getIndeterminateDrawable()).setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                // Type 0 uses the global color, 1 personal, 2 special and any other value
                // special_grupo.
                switch (registerModel.type) {
                    case 0:
                        mainOptionText.setTextColor(this.getResources().getColor(R.color.global));
                        nameText.setTextColor(this.getResources().getColor(R.color.global));
                        listaButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        aceptarButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        lectureText.setTextColor(this.getResources().getColor(R.color.global));
                        (progressBar.getIndeterminateDrawable()).setColorFilter(this.getResources().getColor(R.color.global), PorterDuff.Mode.MULTIPLY);
                        break;
                    case 1:
                        mainOptionText.setTextColor(this.getResources().getColor(R.color.personal));
                        nameText.setTextColor(this.getResources().getColor(R.color.personal));
                        listaButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        aceptarButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        lectureText.setTextColor(this.getResources().getColor(R.color.personal));
                        (progressBar.getIndeterminateDrawable()).setColorFilter(this.getResources().getColor(R.color.personal), PorterDuff.Mode.MULTIPLY);
                        break;
                    case 2:
                        mainOptionText.setTextColor(this.getResources().getColor(R.color.special));
                        nameText.setTextColor(this.getResources().getColor(R.color.special));
                        listaButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        aceptarButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        lectureText.setTextColor(this.getResources().getColor(R.color.special));
                        (progressBar.getIndeterminateDrawable()).setColorFilter(this.getResources().getColor(R.color.special), PorterDuff.Mode.MULTIPLY);
                        break;
                    default:
                        mainOptionText.setTextColor(this.getResources().getColor(R.color.special_grupo));
                        nameText.setTextColor(this.getResources().getColor(R.color.special_grupo));
                        listaButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        aceptarButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        lectureText.setTextColor(this.getResources().getColor(R.color.special_grupo));
                        (progressBar.getIndeterminateDrawable()).setColorFilter(this.getResources().getColor(R.color.special_grupo), PorterDuff.Mode.MULTIPLY);
                        break;
                }
            }

            mainOptionText.setText(HtmlParser.parse(registerModel.description).text());

            cancelarButton.hide();
            listaButton.hide();
        }

        ImageView infoImage = findViewById(R.id.imageView_info);
        // The info icon is shown, and opens InfoRecepcionActivity with from_qr set, only when the
        // config holds info text.
        if(!registerModel.config.info.isEmpty()) {
            infoImage.setVisibility(View.VISIBLE);
            infoImage.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent intent = new Intent(QrScannerRecepcionActivity.this, InfoRecepcionActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    intent.putExtra("from_qr", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Names are shown in title case, e.g. "MARIA PEREZ" becomes "Maria Perez"; the cedula appears
     * in both the data panel and the lecture text.
     */
    public void showInfoPanel(String name, String cedula)
    {
        //Activar dataPanel
        dataLayout.setVisibility(View.VISIBLE);

        nameText.setText(WordUtils.capitalizeFully(name));
        cedulaText.setText(cedula);
        //Activar infoPanel
        infoLayout.setVisibility(View.VISIBLE);
        lectureText.setText(cedula);

        if (handler != null && hideRunnable != null)
            handler.removeCallbacks(hideRunnable);

        handler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK answer from the manual screen is used; other answers for 8923 change nothing
        // and leave the scanner as it was.
        if (requestCode == 8923)
        {
            if (resultCode == RESULT_OK)
            {
                // Same location rule as buscarCedula: a missing tracker turns this answer into a
                // location request and the entered data is not forwarded.
                if (registerModel.config.gps == 1 && gpsLocator == null)
                {
                    requestLocation();
                    return;
                }

                resetInfoPanel();
                String name = data.getStringExtra("name");
                String cedula = data.getStringExtra("cedula");
                if (name != null)
                    showInfoPanel(name, cedula);
                else
                    showInfoPanel("", cedula);

                // Unlike a scan, this path sends no codebar extra and skips the network check;
                // name may be null here and is passed as is.
                Intent intent = new Intent(this, ListRecepcionActivity.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("cedula", cedula);
                intent.putExtra("name", name);
                if (gpsLocator != null)
                {
                    intent.putExtra("lat", gpsLocator.getLatitude());
                    intent.putExtra("lon", gpsLocator.getLongitude());
                }


                startActivityForResult(intent, scanRequestCode);
                scannerController.stopScanning();
            }
        }
        else if (requestCode == scanRequestCode)
        {
            // Any result from the list screen, OK or not, resumes reading.
            scannerController.resumeScanning();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        if(registerModel != null) {

            setupViews();
            // The reader is created only after setupViews has inflated the layout that holds its
            // container view.
            scannerController = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
            scannerController.initialize();

            scannerController.start();

        }else{
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is not created when the register has expired
        if (scannerController != null)
            scannerController.release();
        // Stops the tracker started by requestLocation.
        if (gpsLocator != null)
            gpsLocator.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerController.pause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every permission result is passed to the scanner controller first, whatever its request
        // code.
        scannerController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113)
        {
            // The flag is set whether the permission was granted or not, so the next resume skips
            // one location request either way.
            permissionGranted = true;
            // An empty result array counts as a denial and shows the same message.
            if (grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scannerController.resume();

        // Requests a location on each resume when gps is required, except right after a result for
        // request 1113; the flag is cleared afterwards so only that one resume is skipped.
        if (!permissionGranted && registerModel != null && registerModel.config.gps == 1)
            requestLocation();
        permissionGranted = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch restarts the inactivity countdown shared with processBarcode.
        InactivityTimer.getInstance().reset();
    }
}
