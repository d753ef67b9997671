/*
 * Screen where the user types the SMS confirmation code sent to a phone, to confirm a delivery
 * against a stored register model. Intent extras choose the register model and identify the
 * person, and a five-minute countdown decides when the back and resend buttons appear. Submitting
 * posts the code through RequestManager, and ConfirmCodeTask handles the reply: on success it
 * records the name and a register item in the local database and finishes with RESULT_OK.
 * Resending restarts the countdown and posts a separate request, whose reply ResendCodeTask
 * handles. In the PLUS edition with a nonzero vhlf setting, a confirmed code goes to the AppConfig
 * instance instead of being saved here.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import androidx.appcompat.content.res.AppCompatResources;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class QrSMSCodigoConfirm extends AppCompatActivity {

    /**
     * Both come from intent extras; wherever either could be sent, carnet is preferred when
     * present, and cedula is the database key for name records and register items.
     */
    private String carnet, cedula;
    /**
     * Looked up by the "registerModelId" extra; null makes onCreate finish at once, and every
     * later method assumes it is non-null.
     */
    private RegisterModel registerModel;
    private String phone, telephone;
    private String clientName;
    /**
     * Raw text of the code field as read on submit, still containing the separating space; the
     * request strips it.
     */
    private String enteredCode;
    private EditText codeInput;
    private TextView phoneLabel, timerLabel, waitLabel;
    private ImageView backButton;
    private FloatingActionButton continueButton;
    /**
     * Checked by the text watcher: while false, a field that is not full hides the continue
     * button.
     */
    private boolean waiting;
    private CountDownTimer countDownTimer;
    /**
     * Parsed value of AppUtils.getCurrentDate() taken when the countdown starts; 0 means no
     * countdown is running, and onResume skips its catch-up then.
     */
    private int startTime;
    private Button resendButton;
    private ProgressDialog progressDialog;
    /**
     * Created only in the PLUS edition when the model's vhlf setting is nonzero, the same
     * condition under which ConfirmCodeTask uses it, so it is not null when used.
     */
    private AppConfig plusManager;
    /**
     * Taken from the "lat" and "lon" extras with default 0; wherever they are checked, a zero in
     * either one means no location is sent or stored.
     */
    private double latitude, longitude;
    /**
     * Turned on only when the countdown finishes, so typing can bring back the resend button only
     * after the five minutes have run out.
     */
    private Boolean resendAllowed = false;

    /**
     * Runs the confirmation request: the background step posts to the URL it receives as its first
     * argument, and the UI step turns the reply into a message, a hand-off to the PLUS manager, or
     * a saved item and finish.
     */
    private class ConfirmCodeTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildConfirmParams(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // An empty body means no usable reply, so the status code alone chooses the message:
            // 426 asks for an update, 408 reports a slow network, 403 means a wrong code, and
            // anything else depends on whether a network is present.
            if(response.body.isEmpty()) {
                if(response.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrSMSCodigoConfirm.this);
                } else if(response.statusCode == 408) {
                    AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.network_fast_required));
                } else if(response.statusCode == 403){
                    AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.validate_code));
                } else {
                    if(AppUtils.isNetworkAvailable(QrSMSCodigoConfirm.this)) {
                        AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.connection_service_error));
                    } else {
                        AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.connection_error_message));
                    }
                }
            } else if(response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                // 401 returns here with no message; only the dialog is dismissed.
                if(response.statusCode == 401) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    return;
                }
                // Any failure to parse the body or read "op" ends in the generic service error
                // message.
                try {
                    JSONObject jResponse = new JSONObject(response.body);
                    String op = jResponse.getString("op");
                    // "op" arrives as a string and is parsed to an int; values other than 0 and 1
                    // show nothing and only dismiss the dialog below.
                    switch(Integer.parseInt(op)) {
                        case 0:
                            AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.validate_code));
                            break;
                        case 1:
                            JSONObject jData = new JSONObject(response.body);
                            // In this case the code is accepted but no local record is written and
                            // the activity is not finished; the break then reaches the final
                            // dismiss, which does nothing because the dialog is already gone.
                            if((AppConfig.edition == AppUtils.Edition.PLUS)) {
                                if (registerModel.config.vhlf != 0) {
                                    progressDialog.dismiss();
                                    plusManager.processScan(registerModel.id,
                                                (carnet != null) ? carnet : cedula,
                                                registerModel.config.vhlf,
                                                2);
                                    break;
                                }
                            }
                            if (jData.has("nombres")) clientName = jData.getString("nombres");
                            // A name record is inserted only when none exists for this cedula, so
                            // an existing name is never overwritten.
                            if(DatabaseProvider.getInstance(QrSMSCodigoConfirm.this).getDao().findNameRecord(cedula) == null) {
                                NameRecord nameRecord = new NameRecord();
                                nameRecord.name = jData.getString("nombres");
                                nameRecord.cedula = cedula;
                                nameRecord.date = AppUtils.getCurrentDate();
                                DatabaseProvider.getInstance(QrSMSCodigoConfirm.this).getDao().insertNameRecord(nameRecord);
                            }

                            // An existing item for this register and cedula is saved again
                            // unchanged; a missing one is built from the reply and the extras
                            // first.
                            RegisterItem2 item = DatabaseProvider.getInstance(QrSMSCodigoConfirm.this).getDao().findRegisterItem(registerModel.id,
                                    cedula);
                            if(item == null) {
                                item = new RegisterItem2();
                                item.registerId = registerModel.id;
                                item.name = jData.getString("nombres");
                                item.cedula = cedula;
                                if(carnet != null) {
                                    BarcodeInfo barcode = AppUtils.findBarcodeInfo(carnet, registerModel.config);
                                    // -1 marks a carnet that matched no barcode description in the
                                    // model's config.
                                    item.barcodeType = (barcode != null) ? barcode.type : -1;
                                    item.carnet = carnet;
                                }
                                item.date = AppUtils.getCurrentDate();
                                item.type = registerModel.type;
                                if(latitude != 0 && longitude != 0) {
                                    item.location = new LatLng(latitude, longitude);
                                }
                                DatabaseProvider.getInstance(QrSMSCodigoConfirm.this).getDao().saveRegisterItem(item, 1);
                                setResult(Activity.RESULT_OK);
                            } else {
                                DatabaseProvider.getInstance(QrSMSCodigoConfirm.this).getDao().saveRegisterItem(item, 1);
                                setResult(Activity.RESULT_OK);
                            }
                            // finish() returns RESULT_OK to the caller only after the record has
                            // been written.
                            finish();
                            break;
                    }
                } catch(Exception e) {AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.service_error));}
            } else {
                AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.service_error));
            }
            // Also runs after the messages for an empty body and for unknown op values, so the
            // dialog never stays open after a reply.
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Handles the reply to the resend request; only op 0 is reported to the user, and any other op
     * is taken as a successful send.
     */
    private class ResendCodeTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildResendParams(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            if(response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                // Unlike the confirm task, a 401 returns here before the dialog check below.
                if(response.statusCode == 401) return;
                try {
                    JSONObject jResponse = new JSONObject(response.body);
                    int op = jResponse.getInt("op");
                    switch(op) {
                        case 0:
                            AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.FAILS));
                            break;
                    }
                } catch(Exception e) {AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.service_error));}
            } else {
                AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.service_error));
            }
            // progressDialog is created only by submitCode, so it can still be null if the user
            // resends before ever submitting.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Starts a five-minute timer that ticks once per second; it runs from onCreate and again on
     * each resend, and hides the resend button until the timer ends.
     */
    private void startCountdown() {
        timerLabel.setVisibility(View.VISIBLE);
        waitLabel.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
        resendAllowed = false;
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // Converts the milliseconds left to a minutes:seconds label: 125000 ms gives 125
                // whole seconds, 5 leftover seconds and 2 minutes, shown as "2:05".
                long minutesLeft = (long)(l / 1000);
                long secondsLeft = (long)(minutesLeft % 60);
                long minutesFormat = (long)(minutesLeft / 60);
                if(secondsLeft < 10) {
                    timerLabel.setText(minutesFormat + ":0" + secondsLeft);
                } else {
                    timerLabel.setText(minutesFormat + ":" + secondsLeft);
                }
                // The toolbar back button appears once fewer than 3 full minutes remain, which is
                // the only way to leave, since the system back key is ignored.
                if(minutesFormat < 3) if(backButton.getVisibility() == View.GONE) backButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                timerLabel.setVisibility(View.INVISIBLE);
                waitLabel.setVisibility(View.INVISIBLE);
                waiting = false;
                backButton.setVisibility(View.VISIBLE);
                continueButton.hide();
                resendButton.setVisibility(View.VISIBLE);
                // Resetting startTime to 0 with the lines below stops onResume from replaying the
                // countdown, which it can call onFinish directly to do.
                countDownTimer.cancel();
                resendAllowed = true;
                startTime = 0;
            }
        };

        countDownTimer.start();
        // Taken after start() so onResume can measure elapsed time against it.
        startTime = Integer.parseInt(AppUtils.getCurrentDate());
    }

    /**
     * Checks the code with AppUtils.isValidCode before sending; a rejected code shows the
     * invalid-code message and returns focus to the field.
     */
    private void submitCode() {
        enteredCode = codeInput.getText().toString();
        if(AppUtils.isValidCode(QrSMSCodigoConfirm.this, enteredCode)) {

            progressDialog = ProgressDialog.show(QrSMSCodigoConfirm.this,
                                                getString(R.string.load_data_prog_title), getString(R.string.sending_register),
                                                true);
            // The dialog can be cancelled by the user, but the queued request still runs, and the
            // task's final check only dismisses it if it is still showing.
            progressDialog.setCancelable(true);
            // The request tag includes the entered code, so each different code makes a distinct
            // request.
            RequestManager.getInstance().enqueue(new ServiceRequest(new ConfirmCodeTask(),
                    "QrSmSCodigoConfirm" + enteredCode, ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "patria/clap/delivery/confirmation"));
        } else {
            AppUtils.showMessage(QrSMSCodigoConfirm.this, getString(R.string.validate_code));
            codeInput.requestFocus();
        }
    }

    /**
     * Puts the code held in the shared Session into the field, which fires the text watcher, so a
     * full code is formatted and shows the continue button at once.
     */
    private void prefillCode() {
        this.codeInput.setText(Session.getInstance().data.code);
        this.codeInput.setSelection(codeInput.getText().toString().length());
        // The phone number is wrapped in bold HTML tags and rendered with Html.fromHtml.
        phoneLabel.setText(Html.fromHtml(getString(R.string.write_send_code) + " <b>" + phone + "</b>"));
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press resets the app-wide inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: setupViews reads the model's title and colours, and prefillCode and
        // startCountdown use the views that setupViews looks up.
        readIntentExtras();
        if(registerModel == null) {
            Toast.makeText(QrSMSCodigoConfirm.this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        prefillCode();
        startCountdown();

    }

    /**
     * Reads every extra and loads the model before any view exists; it also clears startTime so no
     * stale countdown is assumed.
     */
    private void readIntentExtras() {
        waiting = false;
        String modelId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(modelId);
        enteredCode = "";
        phone = getIntent().getStringExtra("phone");
        telephone = getIntent().getStringExtra("telf");
        carnet = getIntent().getStringExtra("carnet");
        cedula = getIntent().getStringExtra("cedula");
        latitude = getIntent().getDoubleExtra("lat", 0d);
        longitude = getIntent().getDoubleExtra("lon", 0d);
        startTime = 0;
        //start plus manager (if necessary)
        if(AppConfig.edition == AppUtils.Edition.PLUS &&
                registerModel != null &&
                registerModel.config.vhlf != 0) {
            initPlusManager();
        }
    }

    private void initPlusManager() {
        PlusCallback plusCallback = new PlusCallback() {};
        plusManager = new AppConfig(plusCallback, this);
    }

    /**
     * Inflates the layout, wires the buttons and code field, and colours the resend button, title
     * and continue button from the model.
     */
    private void setupViews() {
        setContentView(R.layout.special_validate_phone_confirm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        resendButton = (Button) findViewById(R.id.btnReintentar);
        resendButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The countdown restarts before the request is queued, so the resend button is
                // hidden again at once and cannot be pressed twice.
                startCountdown();
                //service for resend sms
                RequestManager.getInstance().enqueue(new ServiceRequest(new ResendCodeTask(),
                        "ValidateRegisterPhone" + AppUtils.getCurrentDate(), ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "patria/clap/delivery/telefono"));
            }
        });

        backButton = (ImageView)findViewById(R.id.toolbar_back);
        // Hidden until the countdown has less than three minutes left or has finished.
        backButton.setVisibility(View.GONE);

        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(40);

        backButton.setImageDrawable(icon);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        codeInput = (EditText)findViewById(R.id.editText_confirmCode);
        // The 7-character limit equals six code characters plus the separating space, and AllCaps
        // upper-cases whatever is typed.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.LengthFilter(7);
        FilterArray[1] = new InputFilter.AllCaps();
        codeInput.setFilters(FilterArray);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the code in the "XXX YYY" format
                String _str = s.toString();
                String newStr = "";
                // When the fourth character is not already a space, spaces are removed and one is
                // put after the third character: typing "ABCD" becomes "ABC D", and a pasted
                // "ABCDEFG" becomes "ABC DEF", dropping the seventh character.
                if(_str.length() > 3) {
                    if(_str.charAt(3) != ' ') {
                        _str = _str.replace(" ", "");
                        if(_str.length() < 7) {
                            newStr = _str.substring(0,3) + " " + _str.substring(3);
                        } else {
                            newStr = _str.substring(0, 3) + " " + _str.substring(3, 6);
                        }
                        // setText calls this watcher again, but the new text has a space at index
                        // 3, so the rewrite does not repeat.
                        codeInput.setText(newStr);
                        codeInput.setSelection(newStr.length());
                        _str = newStr;
                    }
                }
                // Only a full 7-character "XXX YYY" code shows the continue button, and that also
                // hides the resend button.
                if(_str.length() == 7) {
                    continueButton.show();
                    resendButton.setVisibility(View.GONE);
                } else {
                    if(!waiting){
                        continueButton.hide();
                        if(resendAllowed)
                            resendButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        TextView title = (TextView)findViewById(R.id.textView_title);
        // The model title may hold HTML, so only its plain text is shown.
        title.setText(HtmlParser.parse(registerModel.title).text());

        continueButton = (FloatingActionButton) findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitCode();
            }
        });

        RelativeLayout outContainer = (RelativeLayout)findViewById(R.id.content_layout);
        outContainer.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(QrSMSCodigoConfirm.this);
            }
        });

        phoneLabel = (TextView) findViewById(R.id.textView_phone);

        timerLabel = (TextView)findViewById(R.id.textView_time);
        waitLabel = (TextView)findViewById(R.id.textView_wait_for_code);

        // A non-empty cp value from the config overrides the colour of the three views;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if(!registerModel.config.cp.isEmpty()) {
            resendButton.setBackgroundColor( Color.parseColor(registerModel.config.cp));
            title.setTextColor( Color.parseColor(registerModel.config.cp));
            continueButton.setBackgroundTintList(ColorStateList.valueOf( Color.parseColor(registerModel.config.cp)));
        } else {
            int color = 0;
            // Without cp, the model type chooses the colour: 0 global, 1 personal, 2 special, and
            // any other value special_grupo.
            switch(registerModel.type) {
                case 0:
                    color = R.color.global;
                    break;
                case 1:
                    color = R.color.personal;
                    break;
                case 2:
                    color = R.color.special;
                    break;
                default:
                    color = R.color.special_grupo;
                    break;
            }
            resendButton.setBackgroundColor( AppCompatResources.getColorStateList(this, color).getDefaultColor());
            title.setTextColor( AppCompatResources.getColorStateList(this, color).getDefaultColor());
            continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, color));
        }
    }

    /**
     * Builds the confirmation POST on the background thread and returns the HttpClient reply
     * unchanged.
     */
    private HttpResponse buildConfirmParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        if(cedula != null) {
            params.put("ce", cedula);
        }
        params.put("fecha", (AppUtils.getCurrentTimestamp()));
        try {
            JSONObject jData = new JSONObject();
            jData.put("tipo", "sms");
            // The code is sent without its separating space, so "ABC DEF" goes as "ABCDEF".
            jData.put("codigo", enteredCode.replace(" ", ""));
            jData.put("telefono", telephone);
            params.put("datos", jData.toString());
        } catch(Exception e) {
        }
        if(carnet != null) {
            params.put("carnet", carnet);
            // Put after the earlier "ce", so when a carnet is present the cedula taken from it
            // replaces the extra.
            params.put("ce", AppUtils.extractCedula(carnet, registerModel.config));
        }
        if (latitude != 0 && longitude != 0) {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }
        return new HttpClient().post(url, params);
    }

    /**
     * Builds the resend POST: the person is sent as "ce" with the cedula, or, for a non-empty
     * carnet, as "ca" with the carnet plus "ce" taken from that carnet.
     */
    private HttpResponse buildResendParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        String key = "ce";
        String value = cedula;
        if(carnet != null && !carnet.contentEquals("")) {
            key = "ca";
            value = carnet;
            params.put("ce", AppUtils.extractCedula(carnet, registerModel.config));
        }
        params.put(key, value);
        return new HttpClient().post(url, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 573, a RESULT_OK is forwarded to this screen's caller with the original
        // intent, and a cancel just closes this screen.
        if(requestCode == 573) {
            if(resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
            if(resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the timer again after a pause is not needed; the saved start time is compared
        // with the current date value, and the difference divided by 60 is treated as elapsed
        // minutes, for example 2 gives a 3-minute label.
        if(startTime != 0) {
            int alreadyPassed = (Integer.parseInt(AppUtils.getCurrentDate()) - startTime) / 60;
            if(alreadyPassed >= 5) {
                // When the five minutes are used up, onFinish runs directly to show the resend
                // state and cancel the timer.
                countDownTimer.onFinish();
            } else {
                // onTick takes the milliseconds remaining.
                countDownTimer.onTick((5 - alreadyPassed) * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so the timer no longer updates the views of a destroyed activity.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

}
