/*
 * Scans a QR code with the camera, posts its text with the signed-in user's credentials to an
 * authentication service, and shows the code the service returns. onCreate sets the flags and
 * views and may show an info dialog. onResume then calls checkCameraPermission, which asks for the
 * camera or calls startScanner, and once barcodeView exists it only resumes the preview. A decoded
 * barcode pauses the scanner and queues an AuthenticRequestTask on RequestManager. Its
 * onPostExecute either swaps in the code panel or shows a toast and resumes scanning. The
 * permissionRequested flag is shared between onRequestPermissionsResult and onResume so the resume
 * that follows a permission answer does not check again.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Screen activity that also listens for torch changes from the barcode view, so the flash button
 * icon can follow the real torch state.
 */
public class AuthenticActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private ImageButton flashButton;
    private ToneGenerator toneGenerator;
    /**
     * Mirrors whether the torch is lit; it is written only by onTorchOn and onTorchOff, and the
     * flash button reads it to choose between on and off.
     */
    boolean torchOn;
    /**
     * Set to true by onRequestPermissionsResult and read and cleared by the next onResume, so that
     * one resume skips checkCameraPermission.
     */
    Boolean permissionRequested;

    RelativeLayout scannerContent;
    RelativeLayout codeContent;
    TextView descriptionView;
    TextView codeView;

    /**
     * Background task for one scan; onPostExecute decides between showing the returned code and
     * going back to scanning.
     */
    private class AuthenticRequestTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            // The two parameters are read as URL then QR text, the order requestAuthentication
            // takes them.
            return requestAuthentication(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            boolean codeWasShown = false;
            super.finishTask();
            // An empty body with 426 asks for an app update and with 408 reports a slow network.
            // Otherwise a toast appears only if no network is available, so other empty replies
            // are silent, and scanning still resumes below.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(AuthenticActivity.this);
                } else {
                    if (result.statusCode == 408) {
                        Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.network_fast_required), 0).show();
                    } else if (!AppUtils.isNetworkAvailable((Context) AuthenticActivity.this)) {
                        Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.network_connection_required), 0).show();
                    }
                }
            } else if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                // Both 200 and 400 carry a JSON body with an "op" field, so they are parsed the
                // same way.
                if (result.statusCode != 401) {
                    try {
                        JSONObject resultObject = new JSONObject(result.body);

                        // A missing or non-integer "op" throws JSONException and ends in the
                        // service error toast. An op other than 0 or 1 shows nothing and the
                        // scanner resumes.
                        int op = resultObject.getInt("op");
                        switch (op) {
                            case 0:
                                Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.authentic_qr_error), 1).show();
                                break;
                            case 1:
                                // getString throws if "codigo" is absent, which also lands in the
                                // catch below.
                                String code = resultObject.getString("codigo");
                                if (!code.isEmpty()) {
                                    showCode(code);
                                    // Keeps the scanner paused, because the code panel has
                                    // replaced it and the continue button ends the screen.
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
                // Any status other than 200, 400 or 401 with a non-empty body, for example 500, is
                // reported as a service error.
                Toast.makeText(AuthenticActivity.this, AuthenticActivity.this.getString(R.string.service_error), 0).show();
            }
            // With barcodeView already set, this only resumes it and does not prompt for
            // permission again.
            if (!codeWasShown){
                checkCameraPermission();
            }
        }
    }

    /**
     * Callback for continuous decoding; each readable result triggers one authentication request.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null) {
                // Pausing first stops continuous decoding from firing again for the same code
                // while the request is pending; onPostExecute resumes it.
                pauseScanner();
                // parseBoolean yields true only for the text "true" (any case), so a missing or
                // other preference value means no beep.
                if (Boolean.parseBoolean(AppUtils.getPreference(AuthenticActivity.this, "bip_scanner_sound"))) {
                    if (toneGenerator == null) {
                        // Created lazily on the first beep, then reused; volume 100 is the top of
                        // ToneGenerator's 0 to 100 scale, and onDestroy releases it.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    }
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                authenticateQr(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };

    private void authenticateQr(String qr){
        RequestManager queue = RequestManager.getInstance();
        // The path is appended to the service_url resource with no separator added.
        String url = getResources().getString(R.string.service_url) + "autenticar/persona/qr";
        ServiceRequest queuedRequest = new ServiceRequest(new AuthenticRequestTask(),"Authentic",ServiceRequest.RequestPriority.HIGH, url,qr);
        queue.enqueue(queuedRequest);
    }

    /**
     * Builds and shows a custom non-standard dialog; only type 0 is defined, so any other value
     * gives an empty title and message, no image and no checkbox.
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

                    // Checking stores "1" and unchecking stores an empty string; onCreate shows
                    // the dialog only while the preference is empty, so a checked box suppresses
                    // it on later visits.
                    switch (dialogType){
                        case (0):
                            if (b) {
                                AppUtils.setPreference(AuthenticActivity.this, "authentic_show_descrp", "1");
                            } else {
                                AppUtils.setPreference(AuthenticActivity.this, "authentic_show_descrp", "");
                            }
                            break;
                    }
                }
            });
        }

        ImageButton okButtom = (ImageButton) layout.findViewById(R.id.button_accept);



        final AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticActivity.this);
        // Not cancelable, so the accept button below is the only way to close it.
        builder.setView(layout).setCancelable(false);

        final AlertDialog dialog = builder.show();

        // The listener is attached after show() because it needs the AlertDialog instance that
        // show() returns.
        okButtom.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Must run before initViews, because onResume reads permissionRequested.
     */
    private void loadPreferences(){
        torchOn = false;
        permissionRequested = false;
    }

    /**
     * Inflates the layout and wires navigation; the scanner itself is not started here but later
     * through checkCameraPermission.
     */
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
        // The code panel stays hidden until showCode swaps it in place of the scanner.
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
     * Runs only once the camera permission is granted. After it assigns barcodeView,
     * checkCameraPermission just resumes the preview instead of asking again.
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
                // torchOn is not flipped here. It changes only in onTorchOn() and onTorchOff().
                if (!torchOn){
                    barcodeView.setTorchOn();
                }else{
                    barcodeView.setTorchOff();
                }
            }
        });
        // Sets the initial icon and clears torchOn, since the torch starts off.
        onTorchOff();

        captureManager = new CaptureManager(AuthenticActivity.this, barcodeView);

        barcodeView.decodeContinuous(barcodeCallback);

        // barcodeView is set by now, so this call only resumes the preview, which starts the
        // camera.
        checkCameraPermission();
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Called on the task's background thread; builds the form fields and posts them synchronously,
     * returning whatever HttpClient produces.
     */
    public HttpResponse requestAuthentication(String url, String qr){
        HashMap<String, String> params = new HashMap<>();
        // The screen name is "P" followed by the signed-in user's id, and the token is built from
        // the same id and "P".
        String userId = AppSession.getInstance().user.id;
        params.put("screenname", new StringBuilder().append("P").append(userId).toString());
        params.put("token",AppUtils.generateToken(this,userId,"P"));
        params.put("current_timestamp",AppUtils.getCurrentTimestamp());
        params.put("qr",qr);

        HttpClient formClient = new HttpClient();

        return formClient.post(url,params);
    }

    /**
     * Replaces the scanner area with the code panel and changes the header text to match.
     */
    public void showCode(String code) {
        descriptionView.setText(R.string.authentic_code_description);
        scannerContent.setVisibility(View.GONE);
        codeContent.setVisibility(View.VISIBLE);
        codeView.setText(code);
    }

    /**
     * onTorchOn() and onTorchOff() keep torchOn and the flash icon in step with the torch state.
     */
    @Override
    public void onTorchOn() {
        torchOn = true;
        flashButton.setImageResource(R.drawable.ic_desactivate_flash);
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
        flashButton.setImageResource(R.drawable.ic_activate_flash_general);
    }

    /**
     * With no barcodeView yet, it either starts the scanner when the permission is held or
     * requests it with code 281, which onRequestPermissionsResult matches.
     */
    public void checkCameraPermission() {
        if (barcodeView != null) {
            barcodeView.resume();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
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

    /**
     * Null check needed because onPause and the barcode callback may run before startScanner has
     * assigned barcodeView.
     */
    public void pauseScanner() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        loadPreferences();
        initViews();
        if (AppUtils.getPreference(this,"authentic_show_descrp").isEmpty()) {
            showInfoDialog(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (barcodeView != null) {
            barcodeView.pause();
        }
        if (captureManager != null) {
            captureManager.onDestroy();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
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
                permissionRequested = true;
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
        if (!permissionRequested)
            checkCameraPermission();
        permissionRequested = false;
    }
}
