/*
 * Asks for the scanned person's phone number, normalises it into the shared Session, validates it,
 * and posts it with the carnet and cedula to request a verification code. The response picks the
 * next screen: an empty body goes straight to SaludDrugSelect, an op of 4 or 7 stores the decoded
 * code and opens SaludConfirm, and op 0 or a failure shows a message. Both children are started
 * with request code 573, and a successful result from either is passed back to the caller before
 * this screen closes. A progress dialog is shown while the request is queued and dismissed once
 * the response is handled.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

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
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class SaludRegisterPhone extends AppCompatActivity {

    /**
     * doInBackground posts to the URL in the first parameter through sendRequest; onPostExecute
     * branches on the response and closes progressDialog.
     */
    private class PhoneCodeTask extends ServiceTask {
        PhoneCodeTask() {
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            return SaludRegisterPhone.this.sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // The empty-body check comes before any status check, so an empty body skips
            // verification whatever the status, and the JSON parse below never receives an empty
            // body.
            if (response.body.isEmpty()) {
                Intent intent = new Intent(SaludRegisterPhone.this, SaludDrugSelect.class);
                intent.putExtra("registerModelId", registerModel.id);
                startActivityForResult(intent, 573);
            } else if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                // A 401 dismisses the dialog itself because it returns before the shared dismissal
                // at the end; no message is shown.
                if (response.statusCode == 401) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body);
                    int op = json.getInt("op");
                    // op 0 shows FAILS; an op other than 0, 4 or 7 does nothing beyond dismissing
                    // the dialog.
                    if (op == 0) {
                        AppUtils.showMessage(SaludRegisterPhone.this.getBaseContext(), SaludRegisterPhone.this.getString(R.string.FAILS));
                    } else if (op == 4 || op == 7) {
                        // The c field is passed through AppUtils.decode and kept on the session
                        // person before SaludConfirm opens.
                        Session.getInstance().user.verificationCode = AppUtils.decode(json.getString("c"));
                        Intent intent = new Intent(SaludRegisterPhone.this, SaludConfirm.class);
                        intent.putExtra("registerModelId", registerModel.id);
                        startActivityForResult(intent, 573);
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON, or that lacks op, or an op of 4 or 7 without
                    // c, shows service_error.
                    AppUtils.showMessage(SaludRegisterPhone.this, SaludRegisterPhone.this.getString(R.string.service_error));
                }
            } else {
                AppUtils.showMessage(SaludRegisterPhone.this, SaludRegisterPhone.this.getString(R.string.service_error));
            }
            // Shared dismissal for every path except 401; isShowing guards against a dialog the
            // user has already cancelled.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private EditText phoneInput;
    /**
     * Created by sendPhoneCode and dismissed by PhoneCodeTask; it is cancelable, so it may already
     * be gone when the response arrives.
     */
    private ProgressDialog progressDialog;
    private RegisterModel registerModel;

    /**
     * The cedula sent here is extracted from the stored carnet using the register config, not
     * taken from the session's cedula field.
     */
    private HttpResponse sendRequest(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("telefono", String.valueOf(Session.getInstance().user.phone));
        params.put("carnet", String.valueOf(Session.getInstance().user.carnet));
        params.put("cedula", AppUtils.extractCedula(Session.getInstance().user.carnet, registerModel.config));
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    private void sendPhoneCode() {
        // The dialog is shown before the task is queued so it is in place before any response can
        // be handled.
        progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
        progressDialog.setCancelable(true);
        // The request is tagged with SaludRegisterActivityPhone plus the normalised phone and
        // posts to the phone-code path under service_url.
        RequestManager.getInstance().enqueue(new ServiceRequest(new PhoneCodeTask(), "SaludRegisterActivityPhone" + Session.getInstance().user.phone, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono"));
    }

    private void submitPhone() {
        // savePhone must run first because validatePhone reads the normalised phone from Session,
        // not from the input field.
        savePhone();
        if (validatePhone()) {
            retryPhoneCode();
        }
    }

    private void savePhone() {
        // The raw text is stored first and then possibly rewritten: 10-digit input 4121234567
        // becomes 04121234567, while empty input, input already starting with 0, and input of 11
        // or more digits are kept as typed.
        Session.getInstance().user.phone = phoneInput.getText().toString();
        String phone = Session.getInstance().user.phone;
        // Numbers shorter than 11 digits get the leading zero prepended
        if (phone.length() > 0 && phone.length() < 11 && phone.charAt(0) != '0') {
            Session.getInstance().user.phone = "0" + Session.getInstance().user.phone;
        }
    }

    private void loadRegisterModel() {
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * Checks run in order (empty, AppUtils.isValidPhone, then the app user's own phone) and the
     * first failure picks the message, which is shown before focus returns to the input.
     */
    private boolean validatePhone() {
        int msgId;
        if (Session.getInstance().user.phone.isEmpty()) {
            msgId = R.string.validate_phone_in_empty;
        } else if (!AppUtils.isValidPhone(Session.getInstance().user.phone)) {
            msgId = R.string.validate_phone;
        } else if (AppSession.getInstance().user.phone.contentEquals(Session.getInstance().user.phone) && !AppSession.getInstance().user.carnet.contentEquals(Session.getInstance().user.carnet)) {
            msgId = R.string.validate_phone_equal_user_phone;
        } else {
            return true;
        }
        AppUtils.showMessage(this, getString(msgId));
        phoneInput.requestFocus();
        return false;
    }

    /**
     * Reads registerModel.title, so it must run only after the null check in onCreate.
     */
    private void setupViews() {
        setContentView(R.layout.special_validate_phone);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");
        ((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                SaludRegisterPhone.this.finish();
            }
        });

        TextView infoText = findViewById(R.id.textView18);
        infoText.setText(getString(R.string.saludo_phone_info));
        TextView mainTitle = findViewById(R.id.textView_title);
        mainTitle.setTextColor(getResources().getColor(R.color.special_salud));
        mainTitle.setText(registerModel.title);
        phoneInput = findViewById(R.id.editText_phone);
        phoneInput.requestFocus();
        FloatingActionButton continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                SaludRegisterPhone.this.submitPhone();
            }
        });
        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_salud));
        ((RelativeLayout) findViewById(R.id.content_layout)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(SaludRegisterPhone.this);
            }
        });
    }

    private void retryPhoneCode() {
        // Called only from submitPhone; each call shows a new dialog and enqueues another request.
        sendPhoneCode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK (-1) from SaludDrugSelect or SaludConfirm is forwarded with this activity's
        // own intent, so SaludQR sees success and resets the session; other results leave this
        // screen open for another attempt.
        if (requestCode == 573 && resultCode == -1) {
            setResult(-1, getIntent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model must load before setupViews, which reads its title; a missing model closes the
        // screen before any view is built.
        loadRegisterModel();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
