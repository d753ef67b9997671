/*
 * Runs the screen where the user enters a six-character code sent to a phone and has it checked by
 * the service. onCreate loads the register model named in the intent, builds the views, prefills
 * the code and starts a five-minute countdown. Once that countdown ends, the retry button can ask
 * for a new code. The continue button posts the code through ConfirmCodeTask. On success, the code
 * either goes to the registration helper or is saved locally as a register item for uploadService,
 * and RESULT_OK is returned. The dialog shown by submitCode is shared by both tasks and dismissed
 * when they finish.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSmsPreguntas;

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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

public class QrTelefonoSMSPreguntaCodigoConfirm extends AppCompatActivity {

    /**
     * Holds the code as shown in the input, space included, for example "ABC DEF"; the spaces are
     * stripped only when it is sent or stored.
     */
    private String code;
    private String carnet;
    private String cedula;
    private String phone;
    private ProgressDialog progressDialog;
    private FloatingActionButton continueButton;
    private CountDownTimer timer;
    private EditText codeInput;
    private TextView timeView;
    private TextView waitForCodeView;
    /**
     * onResume recalculates the countdown only when this is nonzero; readIntentExtras sets it to
     * 0.
     */
    private int startTime;
    private TextView phoneLabel;
    private Button retryButton;
    /**
     * True only from the countdown's onFinish until the next startCountdown; afterTextChanged
     * shows the retry button only while it is true.
     */
    private Boolean resendEnabled = false;
    private ImageView backButton;
    /**
     * Taken from the "tp" extra; 1 shows a fixed phone label instead of the phone number.
     */
    private int type;
    /**
     * While false, afterTextChanged hides the continue button for any text that is not seven
     * characters long.
     */
    private boolean sending;
    private RegisterModel registerModel;
    private double latitude, longitude;
    private String extraInfo;
    /**
     * Created only in the PLUS edition when the register model's vhlf is nonzero; the success
     * branch of ConfirmCodeTask uses it under the same condition.
     */
    private AppConfig registrationHelper;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Must run before anything else because it loads registerModel, which setupViews reads for
        // the title, colours and type.
        readIntentExtras();

        // With no register model the activity finishes before any view is built, so setupViews
        // never reads a null model.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Views come first because showPhoneInfo and startCountdown use codeInput, phoneLabel,
        // timeView and the buttons that setupViews finds.
        setupViews();
        showPhoneInfo();
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from updating views after destruction, and dismissing the dialog
        // avoids leaking its window.
        if (timer != null) {
            timer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The difference is treated as seconds and turned into whole minutes. For example, 150
        // gives 2 minutes, so onTick shows 3:00; 300 or more ends the countdown. Calling onTick
        // directly only refreshes the display and does not change the running timer's schedule.
        if (startTime != 0) {
            //Calculate diff
            int diff = Integer.parseInt(AppUtils.getCurrentDate()) - startTime;
            int diffInMins = diff / 60;
            if (diffInMins >= 5) {
                timer.onFinish();
            } else {
                timer.onTick((5 - diffInMins) * 60 * 1000L);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * The system back key is ignored, so the only way out is the toolbar back button, which stays
     * hidden until the countdown is nearly over.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Called once from onCreate and again on each retry. It resets the views and the resend flag,
     * then replaces the timer field with a fresh five-minute timer.
     */
    private void startCountdown() {
        timeView.setVisibility(View.VISIBLE);
        waitForCodeView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        resendEnabled = false;
        // 1000 * 60 * 5 = 300000 ms in total, with a tick every 1000 ms.
        timer = new CountDownTimer(1000 * 60 * 5, 1000) {
            @Override
            public void onFinish() {
                timeView.setVisibility(View.INVISIBLE);
                waitForCodeView.setVisibility(View.INVISIBLE);
                sending = false;
                backButton.setVisibility(View.VISIBLE);
                continueButton.hide();
                retryButton.setVisibility(View.VISIBLE);
                timer.cancel();
                resendEnabled = true;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished;
                // For example, 125000 ms gives 125 % 60 = 5 seconds and 2 minutes, shown as "2:05"
                // through the zero-padding branch.
                int seconds = (int) ((millis / 1000) % 60);
                int minutes = (int) (millis / (1000 * 60));

                if (seconds < 10) {
                    timeView.setText(minutes + ":0" + seconds);
                } else {
                    timeView.setText(minutes + ":" + seconds);
                }

                // Fewer than three whole minutes left means under 180000 ms, so the back button
                // appears after about two minutes of waiting.
                if (minutes < 3) {
                    if (backButton.getVisibility() == View.GONE) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }

                // Resets the inactivity timer every second while the countdown runs, so waiting
                // for the SMS does not count as idle.
                InactivityTimer.getInstance().reset();
            }
        }.start();
    }

    private void submitCode() {
        // Stores the displayed text, space included, in the field; buildConfirmParams and
        // ConfirmCodeTask strip the space later.
        code = codeInput.getText().toString();
        if (AppUtils.isValidCode(this, code)) {
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
            // The dialog is created before the request is queued. ConfirmCodeTask relies on this
            // when it dismisses the dialog without a null check.
            progressDialog.setCancelable(true);
            // The request name joins a fixed prefix with the code as typed; the URL targets the
            // phone-code validation endpoint.
            RequestManager.getInstance().enqueue(new ServiceRequest(new ConfirmCodeTask(), "QrTelefonoSmSCodigoConfirm"+code,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/validar/codigo/telefono"));
        } else {
            AppUtils.showMessage(this, getString(R.string.validate_code));
            codeInput.requestFocus();
        }
    }

    private void showPhoneInfo() {
        // Setting the text runs afterTextChanged, which can reformat the stored code and show the
        // continue button straight away.
        codeInput.setText(Session.getInstance().data.code);
        codeInput.setSelection(codeInput.getText().toString().length());

        if (type == 1) {
            phoneLabel.setText(getString(R.string.sms_phone_patria));
        } else {
            // The phone number is put into the HTML string as it is and shown in bold after the
            // prompt text.
            phoneLabel.setText(Html.fromHtml(getString(R.string.write_send_code) + " <b>" + phone + "</b>"));

        }
    }

    private void readIntentExtras() {
        sending = false;
        // Returns a model or null depending on the "registerModel" id extra; onCreate finishes on
        // null.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        code = "";
        phone = getIntent().getStringExtra("telf");
        carnet = getIntent().getStringExtra("carnet");
        cedula = getIntent().getStringExtra("cedula");
        extraInfo = getIntent().getStringExtra("extra_info");
        // Both default to 0. Later code treats a zero latitude or longitude as "no location" and
        // skips sending or storing it.
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);

        type = getIntent().getIntExtra("tp", 0);
        startTime = 0;

        // The null check keeps this safe to call before onCreate's own null test.
        if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel != null && registerModel.config.vhlf != 0) {
            initRegistration();
        }

        // An "st" extra of -1 asks for a new code as soon as the screen opens. The request name
        // takes the current date from AppUtils.getCurrentDate.
        if (getIntent().getIntExtra("st", 0) == -1) {
            RequestManager.getInstance().enqueue(new ServiceRequest(new ResendCodeTask(), "ValidateRegisterPhone" + AppUtils.getCurrentDate(),
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono"));
        }
    }

    private void initRegistration() {
        // PlusCallback is instantiated with no overrides.
        PlusCallback cb = new PlusCallback() {
        };
        registrationHelper = new AppConfig(cb, this);
    }

    private void setupViews() {
        setContentView(R.layout.special_validate_phone_confirm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");


        retryButton = findViewById(R.id.btnReintentar);
        // Restarts the countdown before queueing the request, so retry is hidden and resendEnabled
        // is false while the new code is awaited.
        retryButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                startCountdown();

                RequestManager.getInstance().enqueue(new ServiceRequest(new ResendCodeTask(), "ValidateRegisterPhone" + AppUtils.getCurrentDate(),
                        ServiceRequest.RequestPriority.MEDIUM,
                        QrTelefonoSMSPreguntaCodigoConfirm.this.getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono"));
            }
        });

        backButton = findViewById(R.id.toolbar_back);
        // Hidden at first; onTick shows it once under three minutes remain, and onFinish shows it
        // when time runs out.
        backButton.setVisibility(View.GONE);

        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(40);
        backButton.setImageDrawable(backIcon);

        backButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // Leaving by this button reports RESULT_CANCELED, while a confirmed code reports
                // RESULT_OK.
                QrTelefonoSMSPreguntaCodigoConfirm.this.setResult(RESULT_CANCELED);
                QrTelefonoSMSPreguntaCodigoConfirm.this.finish();
            }
        });

        codeInput = findViewById(R.id.editText_confirmCode);
        if (AppConfig.edition == AppUtils.Edition.PLUS) {
            codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Seven characters leave room for six code characters plus the separating space; AllCaps
        // turns typed letters into capitals.
        InputFilter[] codeInputFilter = new InputFilter[]{
                new InputFilter.LengthFilter(7),
                new InputFilter.AllCaps()
        };
        codeInput.setFilters(codeInputFilter);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();

                // Show the code as "XXX XXX"
                if (code.length() > 3) {
                    // Reformats only when index 3 is not already a space. It removes every space
                    // and puts one after the third character, so "ABCD" becomes "ABC D". If the
                    // stripped text is seven or more characters, only the first six are kept, so
                    // "ABCDEFG" becomes "ABC DEF".
                    if (code.charAt(3) != ' ') {
                        code = code.replace(" ", "");
                        String formatted;
                        if (code.length() < 7) {
                            formatted = code.substring(0, 3) + " " + code.substring(3);
                        } else {
                            formatted = code.substring(0, 3) + " " + code.substring(3, 3 + 3);
                        }

                        // setText runs this watcher again, but then index 3 is a space, so it does
                        // not reformat a second time.
                        codeInput.setText(formatted);
                        codeInput.setSelection(formatted.length());
                        code = formatted;
                    }
                }

                // This local code shadows the field and holds the text as shown. Seven characters
                // means six code characters plus the space, as in "ABC DEF", which is the only
                // length that shows the continue button.
                if (code.length() == 7) {
                    continueButton.show();
                    retryButton.setVisibility(View.GONE);
                } else {
                    // The retry button comes back only if the countdown has already ended.
                    if (!sending) {
                        continueButton.hide();
                        if (resendEnabled) {
                            retryButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });


        TextView title = findViewById(R.id.textView_title);
        // The title is parsed as HTML and only its plain text is shown.
        title.setText(HtmlParser.parse(registerModel.title).text());

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submitCode();
            }
        });

        RelativeLayout contentLayout = findViewById(R.id.content_layout);
        // Tapping the empty background hides the soft keyboard.
        contentLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(QrTelefonoSMSPreguntaCodigoConfirm.this);
            }
        });

        phoneLabel = findViewById(R.id.textView_phone);
        timeView = findViewById(R.id.textView_time);
        waitForCodeView = findViewById(R.id.textView_wait_for_code);

        // A non-empty cp colours the title and both buttons. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (!registerModel.config.cp.isEmpty()) {
            retryButton.setBackgroundColor(Color.parseColor(registerModel.config.cp));
            title.setTextColor(Color.parseColor(registerModel.config.cp));
            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            int color;
            // Types 0 to 2 map to their own colours; any other value, negative included, uses
            // special_grupo.
            switch (registerModel.type) {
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
            retryButton.setBackgroundColor(AppCompatResources.getColorStateList(this, color).getDefaultColor());
            title.setTextColor(AppCompatResources.getColorStateList(this, color).getDefaultColor());
            continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, color));
        }
    }

    /**
     * Runs from the task's doInBackground and returns the result of a synchronous POST, so it must
     * stay off the main thread.
     */
    private HttpResponse buildConfirmParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        // The space that afterTextChanged inserts is removed, so "ABC DEF" is sent as "ABCDEF".
        params.put("codigo", code.replace(" ", ""));
        params.put("telefono", phone);

        // Both "ca" and "ce" are sent only when the carnet is a valid barcode that yields a
        // non-empty cedula.
        if (carnet != null && !carnet.contentEquals("")) {
            String _cedula = (AppUtils.isValidBarcode(carnet, registerModel.config) ? AppUtils.extractCedula(carnet, registerModel.config) : "");
            if (!_cedula.isEmpty()) {
                params.put("ca", carnet);
                params.put("ce", _cedula);
            }
        }

        // Without a cedula found for the carnet, "ce" is the carnet when one is present, otherwise
        // the cedula.
        if (!params.containsKey("ce")) {
            params.put("ce", carnet != null && !carnet.contentEquals("") ? carnet : cedula);
        }

        // Location is sent only when both coordinates are nonzero, so a point at exactly latitude
        // 0 or longitude 0 is dropped.
        if (latitude != 0 && longitude != 0) {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }

        return new HttpClient().post(url, params);
    }

    /**
     * Builds the same identity fields as buildConfirmParams but without the code, and posts to the
     * code-request URL.
     */
    private HttpResponse buildResendParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        params.put("telefono", phone);

        String _cedula;
        // The "ce" rule differs from buildConfirmParams. A carnet that yields no cedula sends an
        // empty "ce" instead of the carnet, and a missing or empty carnet sends the cedula field.
        if (carnet != null && !carnet.contentEquals("")) {
            _cedula = (AppUtils.isValidBarcode(carnet, registerModel.config) ? AppUtils.extractCedula(carnet, registerModel.config) : "");
            if (!_cedula.isEmpty()) {
                params.put("ca", carnet);
            }
        } else {
            _cedula = cedula;
        }
        params.put("ce", _cedula);

        return new HttpClient().post(url, params);
    }

    private class ResendCodeTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... strings) {
            return buildResendParams(strings[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask runs first, before any branch, including the early return for 401.
            super.finishTask();
            switch (response.statusCode) {
                case 200:
                case 400:
                case 401:
                    // A 401 returns before the dismissal at the end, with no message.
                    if (response.statusCode == 401) return;
                    try {
                        JSONObject j = new JSONObject(response.body);
                        // Only op 0 shows a failure message; any other op value passes without
                        // one.
                        if (j.getInt("op") == 0) {
                            AppUtils.showMessage(QrTelefonoSMSPreguntaCodigoConfirm.this, getString(R.string.FAILS));
                        }
                        // Reached only when the body parses. A parse error falls through into
                        // default and shows the service error.
                        break;
                    } catch (Exception ignored) {
                    }
                default:
                    AppUtils.showMessage(QrTelefonoSMSPreguntaCodigoConfirm.this, getString(R.string.service_error));
                    break;
            }

            // The resend flow shows no dialog of its own; this only closes one left open by
            // submitCode.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private class ConfirmCodeTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... strings) {
            return buildConfirmParams(strings[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask runs before any branch is read, just as in ResendCodeTask.
            super.finishTask();
            // An empty body selects the status-only messages. 426 asks for an app update, 408
            // reports a slow network, and 403 reports an invalid code.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrTelefonoSMSPreguntaCodigoConfirm.this);
                } else {
                    String message;
                    if (response.statusCode == 408) {
                        message = getString(R.string.network_fast_required);
                    } else if (response.statusCode == 403) {
                        message = getString(R.string.validate_code);
                    } else {
                        // For any other status with no body, the message depends on whether a
                        // network is available.
                        message = AppUtils.isNetworkAvailable(QrTelefonoSMSPreguntaCodigoConfirm.this) ?
                                getString(R.string.connection_service_error) : getString(R.string.connection_error_message);
                    }
                    AppUtils.showMessage(QrTelefonoSMSPreguntaCodigoConfirm.this, message);
                }

            } else {

                switch (response.statusCode) {
                    case 200:
                    case 400:
                    case 401:

                        // A 401 returns here with no message; only the progress dialog is dismissed.
                        if (response.statusCode == 401) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }
                        try {
                            JSONObject jsonResult = new JSONObject(response.body);
                            // op 0 means the code was rejected and op 1 means it was accepted. Any
                            // other op matches no case and leaves the screen open with no message.
                            switch (jsonResult.getInt("op")) {
                                case 0:
                                    AppUtils.showMessage(QrTelefonoSMSPreguntaCodigoConfirm.this, getString(R.string.validate_code));
                                    break;
                                case 1:

                                    if (AppConfig.edition == AppUtils.Edition.PLUS && registerModel.config.vhlf != 0) {
                                        // registrationHelper exists only when readIntentExtras saw
                                        // PLUS and a nonzero vhlf, and this branch checks the same
                                        // pair. Here the activity is not finished.
                                        progressDialog.dismiss();
                                        try {
                                            // The identity passed is the carnet when present,
                                            // otherwise the cedula; exceptions from processScan
                                            // are ignored.
                                            registrationHelper.processScan(
                                                    registerModel.id, carnet != null && !carnet.contentEquals("") ? carnet : cedula,
                                                    registerModel.config.vhlf, 2);
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        // Otherwise a confirmed code is saved locally as a
                                        // register item with status 1 and left for uploadService
                                        // to send. Then RESULT_OK is returned to the caller.
                                        RegisterItem2 registerRequest = new RegisterItem2();
                                        registerRequest.registerId = registerModel.id;
                                        // When the carnet yields a cedula, both values are stored
                                        // along with the barcode type, which is -1 when
                                        // findBarcodeInfo returns null. Otherwise the cedula field
                                        // holds the carnet or, failing that, the cedula.
                                        if (carnet != null && !(AppUtils.isValidBarcode(carnet, registerModel.config) ? AppUtils.extractCedula(carnet, registerModel.config) : "").isEmpty()) {
                                            registerRequest.carnet = carnet;
                                            registerRequest.cedula = AppUtils.extractCedula(carnet, registerModel.config);

                                            BarcodeInfo info = AppUtils.findBarcodeInfo(carnet, registerModel.config);
                                            registerRequest.barcodeType = info != null ? info.type : -1;
                                        } else {
                                            registerRequest.cedula = carnet != null && !carnet.contentEquals("") ? carnet : cedula;
                                        }

                                        // The date string comes from AppUtils.getCurrentDate, and
                                        // the location uses the same both-nonzero rule as the
                                        // request parameters.
                                        registerRequest.date = AppUtils.getCurrentDate();
                                        registerRequest.type = registerModel.type;
                                        if (latitude != 0 && longitude != 0) {
                                            registerRequest.location = new LatLng(latitude, longitude);
                                        }

                                        try {
                                            // Stores {"t": phone, "c": code without space, "r":
                                            // parsed extraInfo}. An extraInfo that is not a JSON
                                            // array only drops "r". A failure in the outer block
                                            // leaves extraInfo unset.
                                            JSONObject verifyInfo = new JSONObject();
                                            verifyInfo.put("t", phone);
                                            verifyInfo.put("c", code.replace(" ", ""));
                                            try {
                                                if (extraInfo != null) {
                                                    if (!extraInfo.isEmpty()) {
                                                        verifyInfo.put("r", new JSONArray(extraInfo));
                                                    }
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            registerRequest.extraInfo = verifyInfo.toString();
                                        } catch (Exception ignored) {
                                        }

                                        // The name is looked up by the cedula just chosen and is
                                        // left unset when no record matches.
                                        NameRecord nameRecord = DatabaseProvider.getInstance(QrTelefonoSMSPreguntaCodigoConfirm.this).getDao().findNameRecord(registerRequest.cedula);
                                        if (nameRecord != null) {
                                            registerRequest.name = nameRecord.name;
                                        }

                                        DatabaseProvider.getInstance(QrTelefonoSMSPreguntaCodigoConfirm.this).getDao().saveRegisterItem(registerRequest, 1);

                                        // The upload service is started only when UploadState
                                        // reports it is not running.
                                        if (!UploadState.getInstance().running) {
                                            Intent intent = new Intent(QrTelefonoSMSPreguntaCodigoConfirm.this, uploadService.class);
                                            startService(intent);
                                        }
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }

                                    break;
                            }
                            // Ends the outer switch only when parsing succeeded; a JSON exception
                            // falls into default and shows the service error.
                            break;
                        } catch (Exception ignored) {
                        }
                    default:
                        AppUtils.showMessage(QrTelefonoSMSPreguntaCodigoConfirm.this, getString(R.string.service_error));
                        break;
                }

            }

            // The isShowing check avoids dismissing twice on paths that already closed the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
