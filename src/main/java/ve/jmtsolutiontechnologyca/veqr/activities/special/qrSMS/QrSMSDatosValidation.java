/*
 * Screen that checks a delivery register's data against a remote service and then requests a
 * confirmation code by phone. onCreate loads the register by id from the local database. If it is
 * found, it builds the views and posts to the delivery/data path through CheckDataTask, which
 * shows the returned HTML and takes the phone number from its text. The validate button then posts
 * to the delivery/telefono path through SendCodeTask, and op 4 or 7 opens QrSMSCodigoConfirm. Both
 * tasks send the payload from sendRequest and share the progressDialog field.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class QrSMSDatosValidation extends AppCompatActivity {

    /**
     * Read from intent extras and possibly null; a null value is left out of the payload rather
     * than sent as an empty "ca" or "ce".
     */
    private String qrCode;
    private String cedula;
    /**
     * Default to 0 when the extras are absent; SendCodeTask treats 0 in either one as having no
     * location.
     */
    private double latitude;
    private double longitude;

    private RegisterModel registerModel;
    /**
     * Each request replaces this reference, so the task callbacks and onDestroy dismiss only the
     * most recent dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Set only when CheckDataTask gets op 1 with HTML; until then it is null and is forwarded as a
     * null "phone" extra.
     */
    private String phone;

    private TextView htmlView;
    private TextView validateButton;

    /**
     * Runs on the background thread through doInBackground; screenname and token are both built
     * from the session user id with the "P" prefix. This dereferences registerModel, which
     * onCreate guarantees is non-null before any task is queued.
     */
    private HttpResponse sendRequest(final String endpoint) {
        Map<String, String> payload = new HashMap<>();
        payload.put("screenname", "P" + AppSession.getInstance().user.id);
        payload.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        payload.put("current_timestamp", AppUtils.getCurrentTimestamp());
        payload.put("id", registerModel.id);
        if (qrCode != null) {
            payload.put("ca", qrCode);
        }
        if (cedula != null) {
            payload.put("ce", cedula);
        }
        return new HttpClient().post(endpoint, payload);
    }

    private class CheckDataTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(final String... params) {
            return sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(final HttpResponse result) {
            // Called before any early return, so it runs on every path through this callback.
            super.finishTask();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String error;
            // With an empty body there is nothing to display, so every branch closes the screen;
            // 426 shows the update prompt instead of a message.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrSMSDatosValidation.this);
                    finish();
                    return;
                } else if (result.statusCode == 408) {
                    error = getString(R.string.network_fast_required);
                } else if (result.statusCode == 400) {
                    error = getString(R.string.datos_patria_fail);
                } else if (AppUtils.isNetworkAvailable(QrSMSDatosValidation.this)) {
                    error = getString(R.string.connection_service_error);
                } else {
                    error = getString(R.string.network_connection_required);
                }
                AppUtils.showMessage(QrSMSDatosValidation.this, error);
                finish();
                return;
            }
            // A non-empty body with any other status is a generic failure; 401 returns silently
            // and leaves the screen open; a 400 with a body is parsed like a 200.
            if (result.statusCode != 200 && result.statusCode != 400 && result.statusCode != 401) {
                AppUtils.showMessage(QrSMSDatosValidation.this, getString(R.string.service_error));
                finish();
                return;
            }
            if (result.statusCode == 401) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result.body);
                // op 0 shows the HTML if present but keeps validation off; op 1 enables it; any
                // other op leaves the button as setupViews left it (disabled).
                int op = json.getInt("op");
                switch (op) {
                    case 0:
                        if (json.has("html")) {
                            htmlView.setText(Html.fromHtml(json.getString("html")));
                            htmlView.setMovementMethod(new ScrollingMovementMethod());
                        }
                        validateButton.setEnabled(false);
                        validateButton.setAlpha(0.5f);
                        break;
                    case 1:
                        // Without HTML there is no phone to extract, so the button stays disabled.
                        if (!json.has("html")) {
                            return;
                        }
                        validateButton.setEnabled(true);
                        htmlView.setText(Html.fromHtml(json.getString("html")));
                        htmlView.setMovementMethod(new ScrollingMovementMethod());
                        final String plain = HtmlParser.parse(json.getString("html")).text();
                        // The phone number is the last 12 characters of the plain text
                        phone = plain.substring(plain.length() - 12);
                        break;
                    default:
                        return;
                }
            } catch (Exception e) {
                // Reached for malformed JSON, a missing or non-integer "op", or the substring
                // failure above.
                AppUtils.showMessage(QrSMSDatosValidation.this, getString(R.string.service_error));
                finish();
            }
        }
    }

    /**
     * Unlike CheckDataTask, its failures only show a message and never finish the activity, so the
     * user can tap validate again.
     */
    private class SendCodeTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(final String... params) {
            return sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(final HttpResponse result) {
            super.finishTask();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String error;
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrSMSDatosValidation.this);
                    return;
                } else if (result.statusCode == 408) {
                    error = getString(R.string.network_fast_required);
                } else if (result.statusCode == 400) {
                    // Here a 400 with no body maps to the generic connection error, not the
                    // data-specific message CheckDataTask uses.
                    error = getString(R.string.connection_service_error);
                } else if (AppUtils.isNetworkAvailable(QrSMSDatosValidation.this)) {
                    error = getString(R.string.connection_service_error);
                } else {
                    error = getString(R.string.network_connection_required);
                }
                AppUtils.showMessage(QrSMSDatosValidation.this, error);
                return;
            }
            if (result.statusCode != 200 && result.statusCode != 400 && result.statusCode != 401) {
                error = getString(R.string.service_error);
                AppUtils.showMessage(QrSMSDatosValidation.this, error);
                return;
            }
            if (result.statusCode == 401) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result.body);
                int op = json.getInt("op");

                switch (op) {
                    case 4:
                    // Both ops open the code confirmation screen; request code 573 is matched in
                    // onActivityResult.
                    case 7:
                        Intent i = new Intent(QrSMSDatosValidation.this, QrSMSCodigoConfirm.class);
                        i.putExtra("phone", phone);
                        if (json.has("t")) {
                            // "telf" is optional and separate from "phone", which holds the number
                            // taken from the earlier HTML.
                            i.putExtra("telf", json.getString("t"));
                        }
                        i.putExtra("carnet", qrCode);
                        i.putExtra("cedula", cedula);
                        i.putExtra("registerModelId", registerModel.id);
                        // A genuine coordinate of exactly 0 is treated as missing, and neither
                        // value is sent.
                        if (latitude != 0 && longitude != 0) {
                            i.putExtra("lat", latitude);
                            i.putExtra("lon", longitude);
                        }
                        startActivityForResult(i, 573);
                        return;
                    case 5:
                        AppUtils.showMessage(QrSMSDatosValidation.this, getString(R.string.FAILS_telfono_patria));
                        break;
                    case 0:
                        Toast.makeText(getBaseContext(), getString(R.string.FAILS),
                                Toast.LENGTH_LONG).show();
                        break;
                }
                // Any op other than 4, 7, 5 or 0 ends here with no message; returning also skips
                // the generic error below.
                return;
            } catch (final Exception e) {
                // Falls through to the generic service error below
            }
            // Only reached when the try block throws.
            error = getString(R.string.service_error);
            AppUtils.showMessage(QrSMSDatosValidation.this, error);
        }
    }

    private void checkData() {
        progressDialog =
                ProgressDialog
                        .show(this, getString(R.string.load_data_prog_title),
                                getString(R.string.checking_data), true);
        progressDialog.setCancelable(true);

        // The request tag is built from qrCode, so it reads "...null" when the "qr" extra is
        // absent.
        final String servicePath = getResources().getString(R.string.service_url) + "patria/clap/delivery/data";
        final ServiceRequest request =
                new ServiceRequest(new CheckDataTask(), "QrSmSDatosValidation" + qrCode,
                        ServiceRequest.RequestPriority.MEDIUM, servicePath);
        RequestManager.getInstance().enqueue(request);
    }

    private void readIntentExtras() {
        qrCode = getIntent().getStringExtra("qr");
        cedula = getIntent().getStringExtra("cedula");
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);
        // A missing or unknown id gives null, which onCreate reports as an expired register.
        registerModel =
                DatabaseProvider.getInstance(this).getDao()
                        .getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    private void setupViews() {
        setContentView(R.layout.activity_qr_sms_datosvalidation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable backButtonIcon = new IconDrawable(this);
        backButtonIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backButtonIcon.setColor(getResources().getColor(R.color.textColor));
        backButtonIcon.setSizeDp(36);
        backButton.setImageDrawable(backButtonIcon);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Back reports RESULT_OK while Cancelar reports RESULT_CANCELED, so the caller can
                // tell the two exits apart.
                setResult(RESULT_OK);
                finish();
            }
        });

        htmlView = findViewById(R.id.tvHTML);

        TextView cancelarButton = (TextView) findViewById(R.id.tvCancelar);
        cancelarButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        validateButton = (TextView) findViewById(R.id.tvValidar);
        // Stays disabled until CheckDataTask receives op 1 with HTML.
        validateButton.setEnabled(false);
        validateButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                progressDialog = ProgressDialog.show(QrSMSDatosValidation.this, getString(R.string.load_data_prog_title),
                        getString(R.string.checking_data), true);
                progressDialog.setCancelable(true);

                final String servicePath = getResources().getString(R.string.service_url) + "patria/clap/delivery/telefono";
                final ServiceRequest request =
                        new ServiceRequest(new SendCodeTask(), "QrSMSDatosValidationSendCode" + AppUtils.generateId(),
                                ServiceRequest.RequestPriority.MEDIUM, servicePath);
                RequestManager.getInstance().enqueue(request);
            }
        });
        if (registerModel != null) {
            // A non-empty config.cp is used as a colour string and wins over the type colour;
            // Color.parseColor throws IllegalArgumentException on an unparseable value. Types 0, 1
            // and 2 map to their own colours, and any other type uses special_grupo.
            if (!registerModel.config.cp.isEmpty()) {
                validateButton.setBackgroundColor(Color.parseColor(registerModel.config.cp));
            } else {
                switch (registerModel.type) {
                    case 0:
                        validateButton.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.global)
                                .getDefaultColor());
                        break;
                    case 1:
                        validateButton.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.personal)
                                .getDefaultColor());
                        break;
                    case 2:
                        validateButton.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.special)
                                .getDefaultColor());
                        break;
                    default:
                        validateButton.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.special_grupo)
                                .getDefaultColor());break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 573) {
            // Only a successful confirmation closes this screen with OK; any other result leaves
            // it open for another attempt.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read first, because setupViews colours the button from registerModel and
        // checkData's tasks write to views that setupViews assigns.
        readIntentExtras();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        setupViews();
        checkData();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so a dialog still showing when the activity is destroyed is not left
        // attached to a dead window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press on this screen restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

}
