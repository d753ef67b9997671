/*
 * Collects and checks a confirmation code for a health register, then moves on to drug selection
 * or to an alternative code screen. onCreate loads the register, builds the views, fills the code
 * field from the Session user and starts a 60 second countdown. The toolbar back button stays
 * hidden until the countdown ends, and the system back key is ignored. submitCode copies the typed
 * code into the Session user, then either opens SaludInverseCode (countdown over and no code) or
 * enqueues a ValidateCodeTask through RequestManager. That task posts the code and phone in the
 * background and maps status codes and the "op" field to messages or to SaludDrugSelect. Both
 * follow-up screens use request code 573, and RESULT_OK from either finishes this screen with
 * RESULT_OK.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class SaludConfirm extends AppCompatActivity {

    private EditText codeInput;
    private TextView phoneText;
    private TextView timeText;
    private TextView waitText;
    private FloatingActionButton continueButton;
    private ImageView backButton;
    private RegisterModel register;
    /**
     * Set by the countdown's onFinish; after that the continue button is no longer hidden for
     * short input, and an empty code leads to the inverse code screen. Reset in loadRegister.
     */
    private boolean timeExpired;
    private ProgressDialog progressDialog;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRegister();
        if (register == null) {
            Toast.makeText(this, this.getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();
        showPhoneNumber();
        startCountdown();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    private void setupViews() {
        setContentView(R.layout.special_confirm);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        backButton = (ImageView) findViewById(R.id.toolbar_back);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                SaludConfirm.this.finish();
            }
        });
        codeInput = (EditText) findViewById(R.id.editText_confirmCode);
        // Seven characters fit the "XXX XXX" form including its space; AllCaps upper-cases letters
        // as they are typed.
        InputFilter[] inputFilters = new InputFilter[]{
                new InputFilter.LengthFilter(7),
                new InputFilter.AllCaps()
        };
        codeInput.setFilters(inputFilters);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Formats the entered code as "XXX XXX"
            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "ABCD" puts a character other than a space at index 3, so spaces
                // are stripped and "ABC D" is written back. That setText re-enters this method,
                // which now finds the space at index 3 and leaves the text alone. A pasted
                // "ABCDEFG" becomes "ABC DEF", because only six characters are kept once the text
                // reaches seven. The cursor is moved to the end after each rewrite.
                String value = s.toString();
                if (value.length() > 3 && value.charAt(3) != ' ') {
                    value = value.replace(" ", "");
                    String formatted = value.length() < 7 ? value.substring(0, 3) + " " + value.substring(3) : value.substring(0, 3) + " " + value.substring(3, 6);
                    codeInput.setText(formatted);
                    codeInput.setSelection(formatted.length());
                    value = formatted;
                }
                // Only a full seven-character value shows the button; shorter values hide it until
                // the countdown has ended, after which it stays visible.
                if (value.length() == 7) {
                    continueButton.show();
                } else {
                    if (!SaludConfirm.this.timeExpired) {
                        continueButton.hide();
                    }
                }
            }
        });
        TextView title = findViewById(R.id.textView_title);
        title.setText(register.title);
        title.setTextColor(getResources().getColor(R.color.special_salud));
        continueButton = (FloatingActionButton) findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                SaludConfirm.this.submitCode();
            }
        });
        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.special_salud));
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.content_layout);
        relativeLayout.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(SaludConfirm.this);
            }
        });
        phoneText = (TextView) findViewById(R.id.textView_phone);
        timeText = (TextView) findViewById(R.id.textView_time);
        waitText = (TextView) findViewById(R.id.textView_wait_for_code);
    }

    private void loadRegister() {
        timeExpired = false;
        String id = getIntent().getStringExtra("registerModelId");
        register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(id);
    }

    private void showPhoneNumber() {
        // The code field is filled from the Session user's code, with the cursor placed after it.
        codeInput.setText(Session.getInstance().user.code);
        codeInput.setSelection(codeInput.getText().toString().length());
        // The phone number is inserted as HTML so it renders in a fixed green colour after the
        // localized prompt.
        phoneText.setText(Html.fromHtml(SaludConfirm.this.getString(R.string.write_send_code) + " <font color=\"#4DAF89\">" + Session.getInstance().user.phone + "</font>"));
    }

    private void openInverseCodeScreen() {
        Intent intent = new Intent(SaludConfirm.this, SaludInverseCode.class);
        intent.putExtra("registerModelId", register.id);
        // 573 is also the request code for SaludDrugSelect, so onActivityResult treats success
        // from either screen the same way.
        startActivityForResult(intent, 573);
    }

    /**
     * Called from the task's doInBackground with the first task parameter as the URL. The account
     * id comes from AppSession, while the code and phone come from Session. Spaces are removed
     * from the code, so "ABC DEF" is sent as "ABCDEF".
     */
    private HttpResponse requestValidation(String urlValue) {
        HttpClient httpClient = new HttpClient();
        HashMap<String, String> values = new HashMap<>();
        values.put("screenname", "P" + AppSession.getInstance().user.id);
        values.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        values.put("current_timestamp", AppUtils.getCurrentTimestamp());
        values.put("codigo", Session.getInstance().user.code.replace(" ", ""));
        values.put("telefono", Session.getInstance().user.phone);
        return httpClient.post(urlValue, values);
    }

    private void submitCode() {
        // The typed text, still containing its space, is written to the Session user first, so
        // both branches and the later request read the same value.
        saveEnteredCode();
        // After the countdown, an empty code lets the user leave for the alternative code screen
        // instead of validating.
        if (this.timeExpired && Session.getInstance().user.code.isEmpty()) {
            openInverseCodeScreen();
        } else {
            // Only codes accepted by AppUtils.isValidCode are sent; any other code just returns
            // focus to the input.
            if (AppUtils.isValidCode(this, Session.getInstance().user.code)) {
                progressDialog = ProgressDialog.show(SaludConfirm.this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
                // The user can cancel the progress dialog, which is why onPostExecute checks
                // isShowing before dismissing it.
                progressDialog.setCancelable(true);
                // The second argument joins the class name with the code; the URL is service_url
                // followed by the phone-code validation path.
                ServiceRequest request = new ServiceRequest(new ValidateCodeTask(), "SaludConfirm" + Session.getInstance().user.code,
                        ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/validar/codigo/telefono");
                RequestManager.getInstance().enqueue(request);
                return;
            }
            codeInput.requestFocus();
        }
    }

    private void saveEnteredCode() {
        Session.getInstance().user.code = codeInput.getText().toString();
    }

    private void startCountdown() {
        this.timeText.setVisibility(View.VISIBLE);
        this.waitText.setVisibility(View.VISIBLE);
        // Counts 60 seconds in one-second ticks. Each tick shows the whole seconds left, with a
        // leading zero below ten: 9500 ms left shows "0:09" and 42000 ms shows "0:42".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                SaludConfirm.this.timeText.setText("0:" + (millisUntilFinished / 1000 < 10 ? "0" : "") + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // When time runs out, the wait texts disappear, the back button appears and the
                // continue button is shown whatever the input, so the user can move on with or
                // without a code.
                SaludConfirm.this.timeText.setVisibility(View.GONE);
                SaludConfirm.this.waitText.setVisibility(View.GONE);
                SaludConfirm.this.timeExpired = true;
                SaludConfirm.this.backButton.setVisibility(View.VISIBLE);
                continueButton.show();
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including a cancel from the follow-up screen, leaves this screen open
        // for another attempt.
        if (requestCode == 573 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after the activity is gone; the
        // null check covers onCreate returning before startCountdown.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Overridden without calling super, so the system back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Ignore Back action
    }

    private class ValidateCodeTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return requestValidation(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse hresponse) {
            super.finishTask();

            // An empty body is handled by status alone. 426 asks for an app update, while 408, 403
            // and all other codes show a message. For those other codes,
            // AppUtils.isNetworkAvailable decides between a service error and a connection error.
            if (hresponse.body.isEmpty()) {
                if (hresponse.statusCode == 426) {
                    AppUtils.showUpdateRequired(SaludConfirm.this);
                } else {
                    String message;
                    if (hresponse.statusCode == 408) {
                        message = SaludConfirm.this.getString(R.string.network_fast_required);
                    } else if (hresponse.statusCode == 403) {
                        message = SaludConfirm.this.getString(R.string.validate_code);
                    } else {
                        if (AppUtils.isNetworkAvailable(SaludConfirm.this)) {
                            message = SaludConfirm.this.getString(R.string.connection_service_error);
                        } else {
                            message = SaludConfirm.this.getString(R.string.connection_error_message);
                        }
                    }
                    AppUtils.showMessage(SaludConfirm.this, message);
                }
            } else if (hresponse.statusCode == HttpURLConnection.HTTP_OK ||
                    hresponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                    hresponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                // A 401 with a body only closes the progress dialog and shows nothing.
                if (hresponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (SaludConfirm.this.progressDialog.isShowing()) {
                        SaludConfirm.this.progressDialog.dismiss();
                    }
                    return;
                }

                try {
                    JSONObject values = new JSONObject(hresponse.body);
                    // "op" 0 shows the validate_code message and 1 opens drug selection; other
                    // values show nothing. A missing key or a body that is not JSON is caught and
                    // reported as FAILS_REGISTER.
                    switch (values.getInt("op")) {
                        case 0:
                            AppUtils.showMessage(SaludConfirm.this, SaludConfirm.this.getString(R.string.validate_code));
                            break;
                        case 1:
                            Intent intent = new Intent(SaludConfirm.this, SaludDrugSelect.class);
                            intent.putExtra("registerModelId", register.id);
                            startActivityForResult(intent, 573);
                            break;
                    }
                } catch (Exception e) {
                    AppUtils.showMessage(SaludConfirm.this, SaludConfirm.this.getString(R.string.FAILS_REGISTER));
                }
            } else {
                AppUtils.showMessage(SaludConfirm.this, SaludConfirm.this.getString(R.string.service_error));
            }

            // Reached on every path except 401, which has already closed the dialog; the isShowing
            // check covers a dialog the user cancelled.
            if (SaludConfirm.this.progressDialog.isShowing()) {
                SaludConfirm.this.progressDialog.dismiss();
            }
        }
    }
}
