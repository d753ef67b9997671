/*
 * Collects a phone number for the scanned person held in Session, fills in a leading zero and
 * checks it locally, then posts it with the carnet and cedula to a phone-validation endpoint.
 * ValidatePhoneTask decides, from the response or from a phone-to-cedula lookup in the local
 * database, whether to go on. When it does, it calls requestCode, whose RequestCodeTask stores the
 * decoded code from "c" in Session and starts BonoNavidadConfirm with request code 573. A
 * RESULT_OK from that screen is passed back to this screen's caller, and this screen finishes.
 * Both tasks share postRequest and the progressDialog field, which each request replaces and each
 * task dismisses.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class BonoNavidadRegisterPhone extends AppCompatActivity {

    /**
     * Reassigned by every request; ValidatePhoneTask dismisses its dialog before calling
     * requestCode, which opens a new one into this field.
     */
    private ProgressDialog progressDialog;
    private EditText phoneInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Shared by both tasks, so both endpoints receive the same fields. String.valueOf turns a null
     * phone or carnet into the text "null", and the cedula is cut from the Session carnet with a
     * null config.
     */
    private HttpResponse postRequest(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("telefono", String.valueOf(Session.getInstance().user.phone));
        params.put("carnet", String.valueOf(Session.getInstance().user.carnet));
        params.put("cedula", AppUtils.extractCedula(Session.getInstance().user.carnet, null));
        return new HttpClient().post(url, params);
    }

    /**
     * The URL is the only extra argument, so RequestCodeTask finds it as strings[0].
     */
    private void requestCode() {
        this.progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
        progressDialog.setCancelable(true);
        RequestManager.getInstance().enqueue(new ServiceRequest(new RequestCodeTask(), "BonoNavRegisterActivityPhone" + Session.getInstance().user.phone,
                ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono"));
    }

    /**
     * normalizePhone must run first because it writes the Session phone that validatePhone reads.
     */
    private void submitPhone() {
        normalizePhone();
        if (validatePhone()) {
            sendPhoneValidation();
        }
    }

    /**
     * The typed text replaces the Session phone before any check, so the phone is overwritten even
     * when validation then fails.
     */
    private void normalizePhone() {
        Session.getInstance().user.phone = phoneInput.getText().toString();
        String temp = Session.getInstance().user.phone;
        // Numbers typed without the leading zero get it prepended
        if (temp.length() > 0 && temp.length() < 11 && temp.charAt(0) != '0') {
            // For example "4121234567" (10 characters, no leading zero) becomes "04121234567";
            // text of 11 or more characters, or already starting with '0', is kept as typed.
            Session.getInstance().user.phone = "0" + Session.getInstance().user.phone;
        }
    }

    /**
     * The checks run in order: empty, bad format, then a phone equal to the signed-in user's
     * phone, which is only rejected when the scanned carnet differs from the user's own carnet.
     * The first failure shows its message, refocuses the field and returns false.
     */
    private boolean validatePhone() {
        int messageId = 0;
        if (Session.getInstance().user.phone.isEmpty()) {
            messageId = R.string.validate_phone_in_empty;
        } else if (!AppUtils.isValidPhone(Session.getInstance().user.phone)) {
            messageId = R.string.validate_phone;
        } else if ((AppSession.getInstance().user.phone.contentEquals(Session.getInstance().user.phone))
                && (!AppSession.getInstance().user.carnet.contentEquals(Session.getInstance().user.carnet))) {
            messageId = R.string.validate_phone_equal_user_phone;
        } else {
            return true;
        }
        AppUtils.showMessage(this, getString(messageId));
        phoneInput.requestFocus();
        return false;
    }

    private void setupViews() {
        setContentView(R.layout.special_validate_phone);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");
        ImageView btnBack = findViewById(R.id.toolbar_back);
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        phoneInput = findViewById(R.id.editText_phone);
        phoneInput.requestFocus();
        FloatingActionButton continueBtn = findViewById(R.id.button_continue);
        continueBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitPhone();
            }
        });
        RelativeLayout contentLayout = findViewById(R.id.content_layout);
        contentLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(BonoNavidadRegisterPhone.this);
            }
        });
    }

    /**
     * The request key is "BonoNavValidatePhone" plus the normalized phone.
     */
    private void sendPhoneValidation() {
        this.progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
        progressDialog.setCancelable(true);
        RequestManager.getInstance().enqueue(new ServiceRequest(new ValidatePhoneTask(), "BonoNavValidatePhone" + Session.getInstance().user.phone,
                ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/telefono"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 573:
                if (resultCode == Activity.RESULT_OK) {
                    // The caller's own intent is returned with RESULT_OK, so a success on the
                    // confirm screen also ends this screen.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                break;
        }
    }

    private class ValidatePhoneTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... strings) {
            return postRequest(strings[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            boolean request = false;
            // Any status other than 200 or 401, including failed connections, falls back to the
            // local record of which cedula used this phone. The flow goes on when no cedula is
            // stored or it matches the scanned person's cedula, for example a stored "12345678"
            // against a scanned "12345678".
            if (result.statusCode != 200 && result.statusCode != 401) {
                String value = DatabaseProvider.getInstance(BonoNavidadRegisterPhone.this).getDao().getBonoCedula(getString(R.string.s_bono),
                        Session.getInstance().user.phone);
                if (value.isEmpty() || (value.contentEquals(Session.getInstance().user.cedula))) {
                    request = true;
                } else {
                    AppUtils.showMessage(getBaseContext(), getString(R.string.validate_phone_was_used));
                }
            } else {
                // A 401 ends the flow after closing the dialog, without a message or a code
                // request.
                if (result.statusCode == 401) {
                    progressDialog.dismiss();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(result.body);
                    int op = obj.getInt("op");
                    // Only op 0 blocks the code request; any other op value goes on to request the
                    // code.
                    if (op == 0) {
                        AppUtils.showMessage(getBaseContext(), getString(R.string.validate_phone_dont_know));
                        phoneInput.requestFocus();
                    } else {
                        request = true;
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage(BonoNavidadRegisterPhone.this, getString(R.string.service_error));
                    // A response that cannot be parsed still shows the error and then continues to
                    // request the code.
                    request = true;
                }
            }
            // Dismissed before requestCode so the dialog it shows takes this one's place.
            progressDialog.dismiss();
            if (request) {
                requestCode();
            }
        }
    }

    private class RequestCodeTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... strings) {
            return postRequest(strings[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // An empty body is reported from network availability alone, without looking at the
            // status.
            if (result.body.isEmpty()) {
                int resId = AppUtils.isNetworkAvailable(BonoNavidadRegisterPhone.this) ? R.string.connection_service_error : R.string.connection_error_message;
                AppUtils.showMessage(BonoNavidadRegisterPhone.this, getString(resId));
            } else {
                // Only 200, 400 and 401 reach the parsing step; any other status shows the generic
                // service error.
                if (result.statusCode != 200 && result.statusCode != 400 && result.statusCode != 401) {
                    AppUtils.showMessage(BonoNavidadRegisterPhone.this, getString(R.string.service_error));
                } else {
                    if (result.statusCode == 401) {
                        progressDialog.dismiss();
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(result.body);
                        int op = obj.getInt("op");
                        switch (op) {
                            case 7:
                            // Ops 7 and 4 both store the decoded code in Session and start the
                            // confirm screen; an op other than 0, 4 or 7 shows nothing.
                            case 4:
                                Session.getInstance().user.verificationCode = AppUtils.decode(obj.getString("c"));
                                Intent intent = new Intent(BonoNavidadRegisterPhone.this, BonoNavidadConfirm.class);
                                startActivityForResult(intent, 573);
                                break;
                            case 0:
                                AppUtils.showMessage(getBaseContext(), getString(R.string.FAILS));
                                break;
                        }
                    } catch (Exception ex) {
                        AppUtils.showMessage(BonoNavidadRegisterPhone.this, getString(R.string.service_error));
                    }
                }
            }
            // Reached by every path except 401, which already dismissed the dialog and returned.
            progressDialog.dismiss();
        }
    }
}
