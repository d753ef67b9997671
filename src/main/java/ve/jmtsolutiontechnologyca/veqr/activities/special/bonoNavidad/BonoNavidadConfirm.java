/*
 * Second step of a special registration: the user types a seven-character code, shown as "XXX
 * XXX", that was sent to the phone stored in the session, and the code is posted to a validation
 * endpoint. onCreate builds the views, fills them from the shared Session user and starts a
 * 60-second countdown. Until the countdown ends, the back button stays hidden and the continue
 * button shows only for a complete code. Continue saves the code into Session and then either
 * enqueues ValidateCodeTask through RequestManager or, if the countdown has ended and the code is
 * empty, opens BonoNavidadInverseCode. A successful validation hands off to BankAccountSaver, and
 * a RESULT_OK from the success dialog or from the inverse-code screen closes this screen with
 * RESULT_OK.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ActionResultListener;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;

public class BonoNavidadConfirm extends AppCompatActivity implements ActionResultListener {

    private EditText codeInput;
    private TextView phoneText;
    private TextView timeText;
    private TextView waitText;
    private FloatingActionButton continueButton;
    private ImageView backButton;

    private ProgressDialog progressDialog;

    private CountDownTimer countDownTimer;

    /**
     * Becomes true only in the countdown's onFinish and is cleared in onCreate. While true, the
     * continue button stays visible for partial input, and an empty code opens the inverse-code
     * screen.
     */
    private boolean canResend;


    /**
     * Shows a custom dialog the user cannot cancel. Type 1 is the failure text with the sad icon,
     * and type 2 is the success text with the happy icon; any other type leaves the title and
     * message empty and hides the icon. Only accepting a type 2 dialog sets RESULT_OK and closes
     * the screen, while a failure only dismisses so the user can retry. Nothing is shown when the
     * activity is already finishing.
     */
    private void showResultDialog(final int type) {
        if (this.isFinishing()) return;

        String    text      = "";
        String    message   = "";
        int       ico       = 0;

        switch (type){
            case 1:
                message = this.getString(R.string.FAILS) + ". " + this.getString(R.string.check_internet_connection);
                text    = this.getString(R.string.we_are_sorry);
                ico     = R.drawable.sad_ico;
                break;
            case 2:
                message = this.getString(R.string.register_item_add);
                text    = this.getString(R.string.information);
                ico     = R.drawable.happy_ico;
                break;
        }

        View layout = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_layout, null);
        ((TextView)layout.findViewById(R.id.textView_title)).setText(Html.fromHtml(text));
        ((TextView)layout.findViewById(R.id.textView_message)).setText(Html.fromHtml(message));

        ImageView img = layout.findViewById(R.id.imageView_img);
        if(ico != 0) img.setImageResource(ico);
        else img.setVisibility(View.GONE);

        final ImageButton accept = layout.findViewById(R.id.button_accept);


        AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                if(type == 2) {
                    BonoNavidadConfirm.this.setResult(RESULT_OK);
                    BonoNavidadConfirm.this.finish();
                }
            }
        });
    }

    /**
     * Builds the form fields from both session singletons: the screen name and token use
     * AppSession's user id with the prefix "P", while the code and phone come from Session. Spaces
     * are stripped from the code, so the displayed "ABC DEF" is sent as "ABCDEF".
     */
    private HttpResponse postValidation(String url) {

        Map<String, String> postParams = new HashMap<>();

        postParams.put("screenname", "P" + AppSession.getInstance().user.id);
        postParams.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        postParams.put("current_timestamp", AppUtils.getCurrentTimestamp());
        postParams.put("codigo", Session.getInstance().user.code.replace(" ", ""));
        postParams.put("telefono", Session.getInstance().user.phone);

        return new HttpClient().post(url, postParams);

    }

    private void startCountdown() {
        timeText.setVisibility(View.VISIBLE);
        waitText.setVisibility(View.VISIBLE);

        // Runs 60 seconds with 1-second ticks. Seconds are zero-padded, so 5 s left shows
        // "0:05".
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                timeText.setText("0:" + (millisUntilFinished / 1000 < 10 ? "0" : "") + millisUntilFinished / 1000);
            }

            // After time runs out, the user may go back, and the continue button stays available
            // even without a full code, which is what lets submitCode open the inverse-code
            // screen.
            public void onFinish() {
                timeText.setVisibility(View.GONE);
                waitText.setVisibility(View.GONE);
                canResend = true;
                backButton.setVisibility(View.VISIBLE);
                continueButton.show();
            }
        }.start();
    }

    /**
     * The field is copied into Session first, because both checks below and the request read the
     * code from there. An empty code after the countdown opens the inverse-code screen. A code
     * accepted by AppUtils.isValidCode shows a progress dialog and enqueues the validation with a
     * tag built from the code. Anything else just returns focus to the field.
     */
    private void submitCode() {
        saveEnteredCode();
        if(canResend && Session.getInstance().user.code.isEmpty()) openInverseCodeScreen();
        else if(AppUtils.isValidCode(this, Session.getInstance().user.code)) {
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title),
                    getString(R.string.sending_register), true);
            // The user may cancel the progress dialog, which is why onPostExecute checks isShowing
            // before dismissing it.
            progressDialog.setCancelable(true);

            String url = getResources().getString(R.string.service_url)+"registro/especial/validar/codigo/telefono";
            RequestManager.getInstance().enqueue(new ServiceRequest(new ValidateCodeTask(),
                    "BonoNavConfirm"+Session.getInstance().user.code, ServiceRequest.RequestPriority.MEDIUM, url));
        } else codeInput.requestFocus();
    }

    private void saveEnteredCode() {
        Session.getInstance().user.code = codeInput.getText().toString();
    }

    /**
     * Must run after initViews, because setText fires the text watcher, which uses continueButton.
     * The cursor is moved to the end, and the phone is rendered in green through HTML.
     */
    private void restoreFields() {
        codeInput.setText(Session.getInstance().user.code);
        codeInput.setSelection(codeInput.getText().toString().length());

        String text = getString(R.string.write_send_code) + " <font color=\"#008101\">" + Session.getInstance().user.phone +"</font>";
        phoneText.setText(Html.fromHtml(text));
    }

    private void openInverseCodeScreen() {
        Intent I = new Intent(BonoNavidadConfirm.this, BonoNavidadInverseCode.class);
        // Request code 573 is the one matched in onActivityResult.
        BonoNavidadConfirm.this.startActivityForResult(I, 573);
    }

    private void resetResendFlag() {
        canResend = false;
    }

    private void initViews() {
        setContentView(R.layout.special_confirm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        backButton = findViewById(R.id.toolbar_back);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        codeInput = findViewById(R.id.editText_confirmCode);
        // Seven characters fit exactly "XXX XXX", and AllCaps upper-cases letters as they are
        // entered.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(7);
        filterArray[1] = new InputFilter.AllCaps();
        codeInput.setFilters(filterArray);

        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Formats the code as "XXX XXX"
                if(text.length() > 3 && text.charAt(3) != ' ') {
                    // Reformatting runs only when the fourth character is not already the space.
                    // Spaces are removed and one is inserted after the third character: typing
                    // "ABCD" becomes "ABC D", and pasting "ABCDEFG" becomes "ABC DEF", dropping
                    // the seventh character. setText re-enters this watcher, but the new text has
                    // its space at index 3, so the recursion stops there.
                    text = text.replace(" ", "");
                    String formatted;
                    if(text.length() < 7) formatted = text.substring(0, 3) + " " + text.substring(3);
                    else formatted = text.substring(0, 3) + " " + text.substring(3, 6);
                    codeInput.setText(formatted);
                    codeInput.setSelection(formatted.length());
                    text = formatted;
                }

                // A full "XXX XXX" shows the continue button; shorter text hides it only while the
                // countdown is still running.
                if(text.length() == 7) continueButton.show();
                else if(!canResend) continueButton.hide();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitCode();
            }
        });

        RelativeLayout container = findViewById(R.id.content_layout);
        container.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(BonoNavidadConfirm.this);
            }
        });

        phoneText = findViewById(R.id.textView_phone);

        timeText = findViewById(R.id.textView_time);
        waitText = findViewById(R.id.textView_wait_for_code);
    }

    /**
     * Request 573 is the inverse-code screen, and its RESULT_OK is passed on so that this screen
     * also closes with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 573 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * The system back action is ignored; the toolbar back button, which appears only after the
     * countdown, is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetResendFlag();
        initViews();
        restoreFields();

        startCountdown();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from touching views after the activity is
        // destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * These are the ActionResultListener callbacks; this activity is the object handed to
     * BankAccountSaver after a successful validation.
     */
    @Override
    public void onSuccess() {
        showResultDialog(2);
    }

    @Override
    public void onFailure() {
        showResultDialog(1);
    }


    /**
     * Posts to the URL given as the first argument and interprets the HTTP response when the task
     * completes.
     */
    private class ValidateCodeTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... strings) {
            return postValidation(strings[0]);

        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            Activity    activity    = BonoNavidadConfirm.this;
            String      msg         = "";

            // An empty body is classified by status: 426 asks for an app update, and 408 and 403
            // have their own messages. Any other status shows a service error or a connection
            // error, depending on whether a network is available.
            if(response.body.isEmpty()) {
                if(response.statusCode == 426) AppUtils.showUpdateRequired(activity);
                else {
                    if (response.statusCode == 408) msg = activity.getString(R.string.network_fast_required);
                    else if (response.statusCode == 403) msg = activity.getString(R.string.validate_code);
                    else {
                        if (AppUtils.isNetworkAvailable(activity)) msg = activity.getString(R.string.connection_service_error);
                        else msg = activity.getString(R.string.connection_error_message);
                    }

                    AppUtils.showMessage(activity, msg);
                }
            } else {
                // Statuses 200, 400 and 401 carry a JSON body with an integer "op": 0 means the
                // code was rejected, 1 saves the bank account through BankAccountSaver, and other
                // values show nothing. A 401 stops at once with no message, so it dismisses the
                // progress dialog itself before returning. Any parse failure, including a missing
                // "op", shows the registration failure text, and every other status shows a
                // generic service error.
                if(response.statusCode == 200
                        || response.statusCode == 400
                        || response.statusCode == 401) {

                    if(response.statusCode == 401) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response.body);
                        int rc = json.getInt("op");

                        switch (rc) {
                            case 0:
                                AppUtils.showMessage(activity, activity.getString(R.string.validate_code));
                                break;
                            case 1:
                                new BankAccountSaver(BonoNavidadConfirm.this).save(BonoNavidadConfirm.this);
                                break;
                        }
                    } catch (Exception e) {
                        msg = activity.getString(R.string.FAILS_REGISTER);
                        AppUtils.showMessage(activity, msg);
                    }
                } else {
                    msg = activity.getString(R.string.service_error);
                    AppUtils.showMessage(activity, msg);
                }
            }

            // Reached on every path except the 401 early return.
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
}
