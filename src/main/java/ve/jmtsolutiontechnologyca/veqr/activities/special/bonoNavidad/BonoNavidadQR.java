/*
 * Reads a carnet barcode through ScannerController, checks it locally against the config of a
 * stored RegisterModel, then asks the service to validate the carnet's cedula. validateBarcode
 * enqueues a ResultTask with RequestManager; the task posts on a background thread and, in
 * onPostExecute, picks an outcome from the status code and the returned "op". An op of 2 or 0
 * shows a non-cancelable dialog whose accept button resumes scanning. An op of 1 fills the shared
 * Session scanned person and starts BonoNavidadBank with request code 573. When that screen
 * returns RESULT_OK, onActivityResult replaces the Session person with an empty one.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

/**
 * Scans a carnet code, checks it against the service and, depending on the returned "op", shows a
 * result dialog or moves on to BonoNavidadBank. Scanning is resumed with scanner.resumeScanning() after
 * every outcome except the move to BonoNavidadBank.
 */
public class BonoNavidadQR extends AppCompatActivity implements ScanCallback {

    /**
     * Created in onCreate only after a register model was found, so it stays null when onCreate
     * finishes early.
     */
    private ScannerController scanner;
    /**
     * Looked up by the id in the "registerModelId" extra; its config drives both barcode
     * validation and cedula extraction, and its title and id feed the views.
     */
    private RegisterModel registerModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must be loaded first: setupViews reads its title and id, and it is needed
        // before any scan can be checked.
        loadRegisterModel();
        // With no stored model for the id, the screen shows the expired message and closes before
        // any view or scanner exists.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        // The activity is passed as the ScanCallback, so decoded codes come back through
        // onBarcodeScanned.
        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scanner.initialize();
        scanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Needed because the early return in onCreate leaves the scanner unset.
        if (scanner != null) {
            scanner.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.resume();
    }

    /**
     * Runs on the background thread from ResultTask.doInBackground; endpoint is the full URL.
     * screenname and token both derive from the signed-in user's id with the "P" prefix, and the
     * cedula is cut from the raw barcode using the model's config.
     */
    private HttpResponse postRequest(String endpoint, String barcode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", AppUtils.extractCedula(barcode, this.registerModel.config));
        return new HttpClient().post(endpoint, params);
    }

    /**
     * Entry point for every decoded code; each path either enqueues a request or resumes scanning.
     */
    private void validateBarcode(String barcode) {
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // A code that fails the local check never reaches the service; the message is shown and
        // scanning resumes so the next code can be read.
        if (AppUtils.isValidBarcode(barcode, registerModel.config)) {
            // The scanned person starts empty here; the signed-in user, whose id signs the request,
            // is left as it is.
            Session.getInstance().user = new ScannedPerson();
            // The request key is "BonoNavQR" plus the cedula. doInBackground reads the URL as
            // strings[0] and the barcode as strings[1], so the order of the last two arguments
            // matters.
            RequestManager.getInstance().enqueue(new ServiceRequest(new ResultTask(),
                    "BonoNavQR" + AppUtils.extractCedula(barcode, registerModel.config),
                    ServiceRequest.RequestPriority.HIGH, getResources().getString(R.string.service_url) + "registro/especial/validar/carnet", barcode));
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            scanner.resumeScanning();
        }
    }

    /**
     * Holds the raw barcode from doInBackground because onPostExecute only receives the
     * HttpResponse and needs the carnet again.
     */
    private class ResultTask extends ServiceTask {

        String carnet = "";

        @Override
        protected HttpResponse doInBackground(String... strings) {
            // Saved before posting so onPostExecute can re-extract the cedula and store the carnet
            // in Session.
            this.carnet = strings[1];
            return postRequest(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            boolean handled = false;
            // An empty body is handled from the status alone: 426 shows the update notice, 408
            // asks for a faster network, and any other status picks its message from whether a
            // network is available.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(BonoNavidadQR.this);
                } else {
                    // For example, status 500 with an empty body while connected gives
                    // connection_service_error; the same with no network gives
                    // connection_error_message.
                    int resId = (result.statusCode == 408) ? R.string.network_fast_required : AppUtils.isNetworkAvailable(BonoNavidadQR.this) ? R.string.connection_service_error : R.string.connection_error_message;
                    AppUtils.showMessage(BonoNavidadQR.this, getString(resId));
                }
            } else if (result.statusCode != 200 && result.statusCode != 400 && result.statusCode != 401) {
                AppUtils.showMessage(BonoNavidadQR.this, getString(R.string.service_error));
            } else {
                // Returns before the handled check, so scanning has to be resumed here directly.
                if (result.statusCode == 401) {
                    scanner.resumeScanning();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(result.body);
                    // A missing or non-integer "op" throws JSONException and ends in the service
                    // error message; an op other than 0, 1 or 2 leaves handled false, so scanning
                    // resumes with no message.
                    int op = obj.getInt("op");
                    switch (op) {
                        case 2:
                            handled = true;
                            // The dialog's accept button resumes scanning, so handled is set to
                            // skip the resume at the end.
                            showResultDialog(2, AppUtils.extractCedula(carnet, registerModel.config));
                            break;
                        case 1:
                            // Read before handled is set: a response without "nombres" throws,
                            // leaves handled false and resumes scanning.
                            String name = obj.getString("nombres");
                            handled = true;
                            Intent intent = new Intent(BonoNavidadQR.this, BonoNavidadBank.class);
                            // Carnet, name and cedula come from this scan, while the phone is
                            // copied from the signed-in user.
                            Session.getInstance().user.carnet = carnet;
                            Session.getInstance().user.name = name;
                            Session.getInstance().user.cedula = AppUtils.extractCedula(carnet, registerModel.config);
                            Session.getInstance().user.phone = AppSession.getInstance().user.phone;
                            // Scanning stays stopped while the next screen is open; 573 is the
                            // code onActivityResult matches.
                            startActivityForResult(intent, 573);
                            break;
                        case 0:
                            handled = true;
                            showResultDialog(0, AppUtils.extractCedula(carnet, registerModel.config));
                            break;
                    }
                } catch (JSONException ex) {
                    AppUtils.showMessage(BonoNavidadQR.this, getString(R.string.service_error));
                }
            }
            // Any outcome that opened neither a dialog nor the next screen resumes scanning here,
            // including the messages shown above.
            if (!handled) {
                scanner.resumeScanning();
            }
        }
    }

    /**
     * The id is null when the extra is absent; whatever the DAO returns for it is stored as is,
     * and onCreate checks for null.
     */
    private void loadRegisterModel() {
        String id = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(id);
    }

    /**
     * Depends on registerModel being non-null, since the title text and the info screen's extra
     * come from it.
     */
    private void setupViews() {
        setContentView(R.layout.special_qr);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");
        ImageView btnBack = findViewById(R.id.toolbar_back);
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        TextView titleTv = findViewById(R.id.textView_option_main);
        titleTv.setText(registerModel.title);
        titleTv.setTextColor(getResources().getColor(R.color.special_bono_nav));
        TextView descTv = findViewById(R.id.textView_register);
        descTv.setText(getString(R.string.read_carnet));
        ImageView infoIcon = findViewById(R.id.imageView_info);
        infoIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Opens BonoNavidad for the same register model, flagged with "from_qr" so that
                // screen can tell it was opened from here.
                Intent intent = new Intent(BonoNavidadQR.this, BonoNavidad.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("from_qr", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing once the activity is finishing, in which case scanning is not resumed either.
     * Only ops 2 and 0 fill in the texts and image; any other op leaves both texts empty and hides
     * the image.
     */
    private void showResultDialog(int op, String cedula) {
        if (isFinishing()) {
            return;
        }
        String title = "";
        String message = "";
        int imgRes = 0;
        switch (op) {
            case 2:
                title = getString(R.string.congratulation);
                message = getString(R.string.bono_register);
                imgRes = R.drawable.happy_ico;
                break;
            case 0:
                title = getString(R.string.we_are_sorry);
                // The cedula is wrapped in a font tag that Html.fromHtml renders as colored text
                // in the message.
                message = getString(R.string.bono_not_assigned) + " <font color=\"#008101\">" + cedula + "</font>";
                imgRes = R.drawable.sad_ico;
                break;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_layout,
                null);
        TextView titleTv = layout.findViewById(R.id.textView_title);
        titleTv.setText(Html.fromHtml(title));
        TextView messageTv = layout.findViewById(R.id.textView_message);
        messageTv.setText(Html.fromHtml(message));
        ImageView img = layout.findViewById(R.id.imageView_img);
        // An image resource of 0 means no case matched, so the image view is hidden instead of
        // left blank.
        if (imgRes != 0) {
            img.setImageResource(imgRes);
        } else {
            img.setVisibility(View.GONE);
        }
        ImageButton button_accept = layout.findViewById(R.id.button_accept);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // Not cancelable, so the accept button is the only way to close the dialog and resume
        // scanning.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Attaching the listener after show works because the button belongs to the already
        // inflated layout.
        button_accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 573:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful return clears the scanned person; any other result keeps
                    // the data filled in before the next screen started.
                    Session.getInstance().user = new ScannedPerson();
                }
                break;
        }
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        // Passes the raw decoded text; all checks happen in validateBarcode.
        validateBarcode(result.getText());
    }

    @Override
    public void onScanEvent(ScanEvent event) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards camera permission results to the scanner, which owns the permission request.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
