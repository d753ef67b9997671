package ve.jmtsolutiontechnologyca.veqr.Activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.executor.RequestQueue;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;

/**
 * Scans a QR code and posts it to the service. On success the returned code replaces the scanner.
 * On most failures scanning resumes.
 */
public class AuthenticActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private ImageButton flashButton;
    boolean torchOn;
    Boolean permissionRequested;

    RelativeLayout scannerContent;
    RelativeLayout codeContent;
    TextView descriptionView;
    TextView codeView;

    private class AuthenticRequestTask extends LoadTask {
        @Override
        protected Contact load(String... params) {
            // params[0] is used as the URL and params[1] as the scanned QR text.
            return requestAuthentication(params[0],params[1]);
        }

        @Override
        protected void onResult(Contact result) {
            // Scanning restarts at the end unless this is set or the 401 branch returns early.
            boolean codeWasShown = false;
            super.notifyListener();
            // An empty label gets no JSON parsing. Rank 426 goes to upgrade handling and 408 to
            // the slow-network toast. Any other rank shows a toast only when no network is
            // available.
            if (result.label.isEmpty()) {
                if (result.rank == 426) {
                    preferences.handleUpgradeRequired(AuthenticActivity.this);
                } else {
                    if (result.rank == 408) {
                        Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.network_fast_required), 0).show();
                    } else if (!preferences.isNetworkAvailable((Context) AuthenticActivity.this)) {
                        Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.network_connection_required), 0).show();
                    }
                }
            } else if (result.rank == 200 || result.rank == 400 || result.rank == 401) {
                // Rank 401 returns early, so the scanner stays paused after this scan.
                if (result.rank != 401) {
                    try {
                        JSONObject resultObject = new JSONObject(result.label);

                        // A missing "op" or "codigo" throws JSONException and shows the service
                        // error. op 0 shows the QR error. Any op other than 0 or 1 shows nothing
                        // but still resumes scanning.
                        int op = resultObject.getInt("op");
                        switch (op) {
                            case 0:
                                Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.authentic_qr_error), 1).show();
                                break;
                            case 1:
                                String code = resultObject.getString("codigo");
                                if (!code.isEmpty()) {
                                    showCode(code);
                                    codeWasShown = true;
                                    break;
                                } else {
                                    Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.service_error), 0).show();
                                    break;
                                }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.service_error), 0).show();
                    }
                } else {
                    // On 401 the scanner is not resumed
                    return;
                }
            } else {
                Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.service_error), 0).show();
            }
            // With barcodeView already set, this only calls c() on it and does not prompt for
            // permission again.
            if (!codeWasShown){
                checkCameraPermission();
            }
        }
    }

    Report user;
    QrHelper preferences;

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The scanner is paused before the request is queued, so one code is not submitted
            // again while its request is pending.
            if(result.b() != null) {
                pauseScanner();
                // The beep plays only when the stored value parses as true, ignoring case. Any
                // other value is silent.
                if (Boolean.parseBoolean(preferences.getPreference(AuthenticActivity.this, "bip_scanner_sound"))) {
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                authenticateQr(result.b());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };

    private void authenticateQr(String qr){
        RequestQueue queue = RequestQueue.getInstance();
        String url = getResources().getString(R.string.service_url) + "autenticar/persona/qr";
        QueuedRequest queuedRequest = new QueuedRequest(new AuthenticRequestTask(),"Authentic",QueuedRequest.Priority.HIGH, url,qr);
        queue.add(queuedRequest);
    }

    /**
     * Only type 0 fills the dialog. Any other type gives an empty title and message and hides the
     * image.
     */
    private void showInfoDialog(final int dialogType){
        String title = "";
        String description = "";
        int image = 0;
        boolean showCheckbox = false;

        switch (dialogType){

            case 0:
                description = getString(R.string.authentic_information);
                title = getString(R.string.information);
                image = R.drawable.information_ico;
                showCheckbox = true;
                break;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_layout,null);

        TextView titleTextView = (TextView) layout.findViewById(R.id.textView_title);
        titleTextView.setText(Html.fromHtml(title));

        TextView messageTextView = (TextView) layout.findViewById(R.id.textView_message);
        messageTextView.setText(Html.fromHtml(description));


        ImageView dialogImage = (ImageView) layout.findViewById(R.id.imageView_img);

        if (image!=0) {
            dialogImage.setImageResource(image);
        } else {
            dialogImage.setVisibility(View.GONE);
        }

        if (showCheckbox){
            CheckBox showAgain = (CheckBox) layout.findViewById(R.id.checkBox_show);
            showAgain.setVisibility(View.VISIBLE);
            showAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    switch (dialogType){
                        case (0):
                            // Storing "1" makes onCreate skip this dialog on later launches.
                            // Storing "" brings it back.
                            if (b) {
                                preferences.setPreference(AuthenticActivity.this, "authentic_show_descrp", "1");
                            } else {
                                preferences.setPreference(AuthenticActivity.this, "authentic_show_descrp", "");
                            }
                            break;
                    }
                }
            });
        }

        ImageButton okButtom = (ImageButton) layout.findViewById(R.id.button_accept);



        final AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticActivity.this);
        builder.b(layout).a(false);

        final AlertDialog dialog = builder.c();

        okButtom.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Must run before initViews and any request, because requestAuthentication reads user.url and
     * onCreate reads preferences.
     */
    private void loadPreferences(){
        torchOn = false;
        permissionRequested = false;
        preferences = new QrHelper();
        user = preferences.parseUser(preferences.decode(preferences.getPreference(this, "tkf")));
    }

    private void initViews(){
        setContentView(R.layout.authentic_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        descriptionView = (TextView) findViewById(R.id.textView_description);

        scannerContent = (RelativeLayout) findViewById(R.id.barcode_scanner_content);
        codeContent = (RelativeLayout) findViewById(R.id.code_content);
        codeContent.setVisibility(View.GONE);
        codeView = (TextView) findViewById(R.id.textView_code);

        FloatingActionButton continueButton = (FloatingActionButton) findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Reached only once the camera permission is granted. It ends with checkCameraPermission,
     * which now finds barcodeView set.
     */
    private void startScanner(){
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);

        flashButton = (ImageButton) findViewById(R.id.switch_flashlight);
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
        }else{
            flashButton.setVisibility(View.VISIBLE);
        }
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // torchOn is not flipped here. It changes only in d_() and e_().
                if (!torchOn){
                    barcodeView.d();
                }else{
                    barcodeView.e();
                }
            }
        });
        // Puts torchOn and the icon in the off state before scanning begins.
        e_();

        captureManager = new CaptureManager(AuthenticActivity.this, barcodeView);

        barcodeView.b(barcodeCallback);

        checkCameraPermission();
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public Contact requestAuthentication(String url, String qr){
        HashMap<String, String> params = new HashMap<>();
        // The screen name is "P" followed by user.url, and the token is built from the same url
        // and "P".
        params.put("screenname", new StringBuilder().append("P").append(user.url).toString());
        params.put("token",preferences.generateToken(this,user.url,"P"));
        params.put("current_timestamp",preferences.getCurrentTimestamp());
        params.put("qr",qr);

        FormClient formClient = new FormClient();

        return formClient.send(url,params);
    }

    public void showCode(String code) {
        descriptionView.setText(R.string.authentic_code_description);
        scannerContent.setVisibility(View.GONE);
        codeContent.setVisibility(View.VISIBLE);
        codeView.setText(code);
    }

    /**
     * d_() and e_() keep torchOn and the flash icon in step with the torch state.
     */
    @Override
    public void d_() {
        torchOn = true;
        flashButton.setImageResource(R.drawable.ic_desactivate_flash);
    }

    @Override
    public void e_() {
        torchOn = false;
        flashButton.setImageResource(R.drawable.ic_activate_flash_general);
    }

    /**
     * Without barcodeView this asks for CAMERA with request code 281, or starts the scanner when
     * the permission is already granted. Both rationale branches make the same request.
     */
    public void checkCameraPermission() {
        if (barcodeView != null) {
            barcodeView.c();
        } else {
            int permissionCheck = android.support.v4.content.a_2.b(this, Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            281);

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            281);
                }
            } else {
                startScanner();
            }
        }
    }

    public void pauseScanner() {
        if (barcodeView != null) {
            barcodeView.a();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        loadPreferences();
        initViews();
        // The info dialog shows on every launch until its checkbox stores a non-empty value.
        if (preferences.getPreference(this,"authentic_show_descrp").isEmpty()) {
            showInfoDialog(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both objects exist only after the scanner was started, so either may still be null here.
        if (barcodeView != null) {
            barcodeView.a();
        }
        if (captureManager != null) {
            captureManager.e();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseScanner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 281 :
                // Marks that a permission result just arrived, so the onResume after the
                // permission dialog does not prompt again.
                permissionRequested = true;
                // An empty grantResults, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                } else {
                    Toast.makeText(this,getString(R.string.not_permission_granted), Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check is skipped once after a permission result. The flag is then cleared so later
        // resumes check again.
        if (!permissionRequested)
            checkCameraPermission();
        permissionRequested = false;
    }
}
