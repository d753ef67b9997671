/*
 * Runs the screen where the user enters the confirmation code for the phone number passed in, with
 * a five-minute countdown before another code can be requested. onCreate reads the phone, identity
 * and location extras and loads the register model, then builds the views, prefills the code and
 * starts the countdown. The register model id decides which endpoint each request goes to.
 * Submitting queues either a registration task, which saves name and register records locally and
 * closes with RESULT_OK, or a bonus lookup task, which opens BonosList and passes its result back.
 * The three inner tasks read the activity's fields and share its progress dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.validation;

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

import org.json.JSONException;
import org.json.JSONObject;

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

/**
 * The screen closes only when a task result or the toolbar back button finishes it, because
 * onBackPressed does nothing.
 */
public class CodigoConfirm extends AppCompatActivity {

    private EditText codeInput;
    private TextView timeText;
    private ProgressDialog progressDialog;
    private FloatingActionButton continueButton;
    private String phone;
    private String code;
    /**
     * Becomes true only when the countdown ends. The code watcher then shows the retry button
     * again whenever the typed code is incomplete.
     */
    private Boolean canRetry = false;
    private Button retryButton;
    private CountDownTimer countDownTimer;
    private ImageView backButton;
    private RegisterModel registerModel;
    /**
     * Read by the code watcher: while false, a code shorter than seven characters hides the
     * continue button.
     */
    private boolean codeEnabled;
    /**
     * Holds the value of AppUtils.getCurrentDate() from when the countdown started, and 0 when no
     * countdown is running. onResume uses it to resync the displayed time.
     */
    private int startTime;
    private TextView phoneText;
    private String carnet;
    private String cedula;
    /**
     * Both default to 0 when the intent has no location. Every request and record adds the
     * location only when both values are non-zero.
     */
    private double latitude;
    private double longitude;
    private TextView waitText;

    /**
     * Starts or restarts the five-minute wait. It shows the clock and wait text, hides the retry
     * button and clears canRetry until the timer finishes. The views must already be bound by
     * initViews.
     */
    private void startCountdown() {
        timeText.setVisibility(View.VISIBLE);

        waitText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        canRetry = false;
        // The timer counts 300000 ms, which is five minutes, and ticks every second.
        countDownTimer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The remaining time is split into minutes and seconds, and seconds below 10 are
                // zero-padded. For example, 125000 ms gives 125 s, which is 2 minutes and
                // remainder 5, shown as "2:05".
                long seconds = millisUntilFinished / 1000;
                int mseconds = (int) (seconds % 60);
                int minutes = (int) (seconds / 60);

                if (mseconds < 10) {
                    timeText.setText(minutes + ":0" + mseconds);
                } else {
                    timeText.setText(minutes + ":" + mseconds);
                }
            }

            public void onFinish() {
                timeText.setVisibility(View.INVISIBLE);

                waitText.setVisibility(View.INVISIBLE);
                // When the time runs out, the toolbar back button appears as the only way out, and
                // the continue button gives way to the retry button.
                codeEnabled = false;
                backButton.setVisibility(View.VISIBLE);
                continueButton.hide();
                retryButton.setVisibility(View.VISIBLE);
                // onResume can call onFinish directly, so this cancel also stops a timer that is
                // still running.
                countDownTimer.cancel();
                canRetry = true;
                // Resetting startTime to 0 stops onResume from recomputing the clock until a new
                // countdown starts.
                startTime = 0;
            }
        }.start();
        // startTime is set after start() so onResume can compare it with the current value when
        // the user returns.
        startTime = Integer.parseInt(AppUtils.getCurrentDate());
    }


    /**
     * Checks the typed code, then queues one network task chosen by the register model id. A
     * progress dialog stays open until the task's onPostExecute dismisses it.
     */
    private void submitCode() {
		/*
		 * Validate fields.
		 */
        code = codeInput.getText().toString();

        // AppUtils.isValidCode decides whether the code may be sent. An invalid code shows the
        // validate_code message and puts focus back on the field, and nothing is sent.
        if (AppUtils.isValidCode(this, code)) {
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title),
                    getString(R.string.sending_register), true);
            // The user can cancel the dialog, but the queued request still runs.
            progressDialog.setCancelable(true);
            RequestManager requestManager;


            ServiceRequest request;


            // The family-relations branch and the default branch build the same registration
            // request. Only the bonus-transfer model uses a different task and URL.
            if (this.registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {
                requestManager =
                        RequestManager.getInstance();
                request =
                        new ServiceRequest(
                                new RegisterPhoneTask(),
                                "CodigoConfirm" + code,
                                ServiceRequest.RequestPriority.MEDIUM,
                                getResources().getString(R.string.service_url)
                                        + "patria/registro/telefono_usuario");
            } else if (this.registerModel.id.contentEquals(getString(R.string.bono_transferir))) {

                // The bonus request is queued straight away, and the method returns so the shared
                // enqueue below is not reached with an unset request.
                RequestManager.getInstance().enqueue(
                        new ServiceRequest(
                                new BonosTask(),
                                "CodigoConfirm" + code,
                                ServiceRequest.RequestPriority.MEDIUM,
                                getResources().getString(R.string.service_url)
                                        + "patria/persona/get/bonos/pendientes"));
                return;
            } else {
                requestManager =
                        RequestManager.getInstance();
                request =
                        new ServiceRequest(
                                new RegisterPhoneTask(),
                                "CodigoConfirm" + code,
                                ServiceRequest.RequestPriority.MEDIUM,
                                getResources().getString(R.string.service_url)
                                        + "patria/registro/telefono_usuario");
            }
            requestManager.enqueue(request);
        } else {
            AppUtils.showMessage(
                    this,
                    getString(
                            R.string.validate_code));
            codeInput.requestFocus();
        }
    }

    /**
     * Muestra los datos del telefono.
     */
    private void showPhoneInfo() {

        // Setting the saved code fires the code watcher, which formats it and updates the buttons.
        // This is why showPhoneInfo runs after initViews has bound continueButton and retryButton.
        codeInput.setText(Session.getInstance().data.code);
        // Moves the cursor to the end of the prefilled text.
        codeInput.setSelection(codeInput.getText().toString().length());
        // The phone number is shown in bold after the localized prompt.
        phoneText.setText(Html.fromHtml(getString(R.string.write_send_code) + " <b>" + phone + "</b>"));
    }

    /**
     * Lee los datos enviados por el Intent.
     */
    private void readIntentExtras() {
        // Runs before initViews, because initViews reads registerModel.config and
        // registerModel.title.
        codeEnabled = false;
        // The model is looked up by the id in the intent. A null result makes onCreate show
        // register_expired and finish.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        code = "";

        phone = getIntent().getStringExtra("telf");
        carnet = getIntent().getStringExtra("carnet");
        cedula = getIntent().getStringExtra("cedula");

        // A missing extra gives 0, which the later checks treat as no location.
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);
        startTime = 0;
    }

    /**
     * Inicia todos los views.
     */
    private void initViews() {

        // Binds every view and listener. Views that listeners use, such as continueButton,
        // timeText and waitText, are bound further down, so no listener may fire before this
        // method returns.
        setContentView(R.layout.special_confirm);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        retryButton = findViewById(R.id.btnReintentar);
        // A non-empty config.cp is parsed with Color.parseColor as the button color. An empty one
        // falls back to the global color resource.
        if (!registerModel.config.cp.isEmpty()) {
            retryButton.setBackgroundColor(Color.parseColor(
                    registerModel.config.cp));
        } else {
            retryButton.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.global).getDefaultColor());
        }
        retryButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The countdown restarts before the request goes out, which also hides the retry
                // button at once.
                startCountdown();
                RequestManager requestManager;
                ServiceRequest request;
                // Bonus-transfer and family-relations models use the main-phone validation
                // endpoint, the sworn-declaration model uses its own endpoint, and all others use
                // the special-registration code endpoint. All three use PhoneValidateTask.
                if (registerModel.id.contentEquals(getString(R.string.bono_transferir))
                        || registerModel.id.contentEquals(getString(R.string.relaciones_familiares))) {


                    requestManager =
                            RequestManager.getInstance();
                    request =
                            new ServiceRequest(
                                    new PhoneValidateTask(),
                                    "ValidateRegisterPatriaPhone"
                                            + phone,
                                    ServiceRequest.RequestPriority.MEDIUM,
                                    getResources().getString(R.string.service_url)
                                            + "patria/validar/telefono/principal");

                } else if (registerModel.id.contentEquals(getString(R.string.declaracion_jurada))) {//SERVICIO DECLARACION JURADA

                    requestManager =
                            RequestManager.getInstance();
                    request =
                            new ServiceRequest(
                                    new PhoneValidateTask(),
                                    "QrScannerActivityRegister"
                                            + phone,
                                    ServiceRequest.RequestPriority.MEDIUM,
                                    getResources().getString(R.string.service_url)
                                            + "patria/persona/telefono/declaracion");
                } else {
                    requestManager =
                            RequestManager.getInstance();
                    request =
                            new ServiceRequest(
                                    new PhoneValidateTask(),
                                    "ValidateRegisterPhone"
                                            + phone,
                                    ServiceRequest.RequestPriority.MEDIUM,
                                    getResources().getString(R.string.service_url)
                                            + "registro/especial/obtener/codigo/telefono");


                }
                requestManager.enqueue(request);
            }
        });

        backButton = findViewById(R.id.toolbar_back);
        // Hidden until the countdown's onFinish shows it.
        backButton.setVisibility(View.GONE);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        // The arrow icon is drawn at 40 dp in the textColor resource color.
        icon.setSizeDp(40);

        backButton.setImageDrawable(icon);


        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // 0 is the value of RESULT_CANCELED, so the caller sees this as a cancel.
                setResult(0);
                finish();
            }
        });
        codeInput = findViewById(R.id.editText_confirmCode);
        // The code field allows at most 7 characters and upper-cases input: three characters, a
        // space, then three characters.
        InputFilter[] fArray = new InputFilter[2];
        fArray[0] = new InputFilter.LengthFilter(7);
        fArray[1] = new InputFilter.AllCaps();
        codeInput.setFilters(fArray);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String pin = editable.toString();
                // The formatted form puts a space at index 3. The check on charAt(3) skips
                // reformatting once the space is there, so the setText below, which calls this
                // watcher again, does not loop.
                if (pin.length() > 3) {
                    if (pin.charAt(3) != ' ') {
                        pin = pin.replace(" ", "");
                        String formatted;
                        // Typing "ABCD" gives "ABC D". If "ABCDEFG" arrives, it becomes "ABC DEF"
                        // and the seventh character is dropped to fit the 7-character limit.
                        if (pin.length() < 7) {
                            formatted = pin.substring(0, 3) + " " + pin.substring(3);
                        } else {
                            formatted = pin.substring(0, 3) + " " + pin.substring(3, 6);
                        }
                        codeInput.setText(formatted);
                        // The cursor is moved to the end, because setText would otherwise leave it
                        // at the start.
                        codeInput.setSelection(formatted.length());
                        pin = formatted;
                    }
                }

                // Only a full "XXX YYY" code of length 7 shows the continue button and hides
                // retry.
                if (pin.length() == 7) {
                    continueButton.show();
                    retryButton.setVisibility(View.GONE);
                } else {
                    if (!codeEnabled) {
                        continueButton.hide();
                        // Retry reappears only after the countdown has finished.
                        if (canRetry)
                            retryButton.setVisibility(View.VISIBLE);


                    }
                }
            }
        });
        TextView title = findViewById(R.id.textView_title);
        // The model title may hold HTML, so only its text is shown.
        title.setText(HtmlParser.parse(registerModel.title).text());

        continueButton = findViewById(R.id.button_continue);

        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submitCode();
            }
        });


        RelativeLayout relativeLayout = findViewById(R.id.content_layout);

        // Tapping the background hides the soft keyboard.
        relativeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(CodigoConfirm.this);
            }
        });

        phoneText = findViewById(R.id.textView_phone);
        timeText = findViewById(R.id.textView_time);
        waitText = findViewById(R.id.textView_wait_for_code);
        // The continue button tint and the title color follow the same config.cp rule as the retry
        // button.
        if (registerModel.config.cp.isEmpty()) {
            continueButton.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                            this,
                            R.color.global));
            title.setTextColor(getResources().getColor(R.color.global));
        } else {

            title.setTextColor(
                    Color.parseColor(
                            registerModel
                                    .config.cp));
            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        }
    }

    /**
     * Envia solicitud al Servidor
     */
    private HttpResponse sendRegisterRequest(String url) {

        // Builds the registration form and posts it to the given URL. It is called only from
        // RegisterPhoneTask.doInBackground. screenname and token both come from the session user
        // id with the "P" prefix.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("screenname", "P" + AppSession.getInstance().user.id);
        parameters.put(
                "token",
                AppUtils.generateToken(
                        this,
                        AppSession.getInstance().user.id,
                        "P"));
        parameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
        parameters.put("id", registerModel.id);

        // If a carnet is present, the "cedula" put here is replaced further down by the value
        // AppUtils.extractCedula derives from the carnet.
        if (cedula != null) {
            parameters.put("cedula", cedula);
        }

        JSONObject object = new JSONObject();
        try {
            object.put("telefono", phone);
            // The code is sent without its space, so "ABC DEF" goes as "ABCDEF". A JSONException
            // here is ignored, and "datos" is then sent with whatever keys were already added.
            object.put("codigo", code.replace(" ", ""));
        } catch (JSONException ignored) {
        }

        parameters.put("datos", object.toString());
        // "fecha" and "current_timestamp" come from separate calls to
        // AppUtils.getCurrentTimestamp().
        parameters.put("fecha", AppUtils.getCurrentTimestamp());
        if (carnet != null) {
            parameters.put("carnet", carnet);

            parameters.put("cedula", AppUtils.extractCedula(carnet, registerModel.config));

        }
        // lat and lon are sent only when both are non-zero, because 0 is the intent default for a
        // missing location.
        if (latitude != 0 && longitude != 0) {
            parameters.put(
                    "lat",
                    String.valueOf(
                            latitude));
            parameters.put(
                    "lon",
                    String.valueOf(
                            longitude));

        }

        HttpResponse httpResponse =
                new HttpClient().post(url, parameters);

        return httpResponse;
    }

    /**
     * Envia solicitud al Servidor
     */
    private HttpResponse sendPhoneValidation(String url) {

        // Builds the request that asks for a new code. It is called only from
        // PhoneValidateTask.doInBackground, and the URL chosen by the retry button decides the
        // fields.
        HashMap<String, String> params = new HashMap<String, String>();

        params.put(
                "screenname",
                "P" + AppSession.getInstance().user.id);
        params.put(
                "token",
                AppUtils.generateToken(
                        this,
                        AppSession.getInstance().user.id,
                        "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        String key;
        String value;
        // The sworn-declaration endpoint gets the carnet under "qr" and no phone. Every other
        // endpoint gets the phone plus either the carnet or the cedula.
        if (url.endsWith("patria/persona/telefono/declaracion")) {
            key = "qr";
            value = carnet;
        } else {
            params.put("telefono", phone);
            // An empty carnet counts as absent here, so the cedula from the intent is sent
            // instead. When a carnet is used, a cedula is also derived from it.
            if (carnet != null && !carnet.contentEquals("")) {
                key = "carnet";
                value = carnet;

                params.put("cedula", AppUtils.extractCedula(carnet, registerModel.config));
            } else {
                key = "cedula";
                value = cedula;
            }
        }
        // key and value are always assigned by one of the branches above, so exactly one identity
        // field is added here.
        params.put(key, value);


        HttpResponse httpResponse =
                new HttpClient().post(url, params);

        return httpResponse;
    }

    /**
     * Builds the pending-bonus lookup and is called only from BonosTask.doInBackground. It sends
     * the phone, one identity field, and under "c" the typed code with its space removed.
     */
    private HttpResponse sendBonosRequest(String url) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("screenname", "P" + AppSession.getInstance().user.id);
        parameters.put(
                "token",
                AppUtils.generateToken(
                        this,
                        AppSession.getInstance().user.id,
                        "P"));
        parameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
        parameters.put("telefono", phone);


        String key = "cedula";
        String value = cedula;
        // Unlike sendPhoneValidation, only null is checked here. Any non-null carnet, even an
        // empty one, replaces the cedula key with the carnet and adds a derived cedula.
        if (carnet != null) {
            parameters.put("cedula", AppUtils.extractCedula(carnet, registerModel.config));
            key = "carnet";
            value = carnet;
        }
        parameters.put(key, value);

        // This is read from the field at send time rather than from the code field, because the
        // bonus branch of submitCode returns before code could be used elsewhere.
        String k = codeInput.getText().toString().replace(" ", "");

        parameters.put("c", k);

        HttpResponse httpResponse =
                new HttpClient().post(url, parameters);

        return httpResponse;
    }

    /**
     * The system back key is ignored. Only the toolbar back button, shown after the countdown
     * ends, or a task result closes the screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The order matters: readIntentExtras loads the model that initViews needs, and showPhoneInfo
     * and startCountdown use views that initViews binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // Without a register model, nothing is built. A register_expired toast shows and the
        // activity closes.
        if (registerModel != null) {
            initViews();
            showPhoneInfo();
            startCountdown();
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.register_expired),
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    /**
     * Request code 573 matches the BonosList launch in BonosTask. RESULT_OK passes this activity's
     * own intent back to the caller, a cancel just finishes, and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a running countdown is resynced. On the first resume after onCreate, startTime has
        // just been set, so the difference is about 0 and onTick receives 300000, which shows
        // "5:00".
        if (startTime != 0) {
            // For example, a difference of 130 gives minute 2 through integer division, so the
            // clock shows (5 - 2) * 60 * 1000 = 180000 ms, that is "3:00". A difference of 300 or
            // more ends the countdown at once.
            int minute = (Integer.parseInt(AppUtils.getCurrentDate()) - startTime) / 60;
            if (minute >= 5) {
                countDownTimer.onFinish();
            } else {
                // onTick takes the milliseconds remaining.
                countDownTimer.onTick((5 - minute) * 60 * 1000L);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Handles the answer to submitCode's registration request. It uses the activity's code, phone,
     * identity and location fields to write local records and closes the screen when registration
     * succeeds.
     */
    private class RegisterPhoneTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is the URL given to the ServiceRequest, and it is passed to
            // sendRegisterRequest.
            return sendRegisterRequest(params[0]);
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            super.finishTask();
            // An empty body is treated by status: 426 asks for an app update, 408 reports a slow
            // network, 403 reports a wrong code, and anything else reports either a service or
            // connection error depending on network availability.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(CodigoConfirm.this);
                } else if (response.statusCode == 408) {
                    AppUtils.showMessage(
                            CodigoConfirm.this,
                            getString(R.string.network_fast_required));
                } else if (response.statusCode == 403) {
                    AppUtils.showMessage(
                            CodigoConfirm.this,
                            getString(R.string.validate_code));
                } else {
                    if (AppUtils.isNetworkAvailable(CodigoConfirm.this)) {
                        AppUtils.showMessage(
                                CodigoConfirm.this,
                                getString(
                                        R.string.connection_service_error));
                    } else {
                        AppUtils.showMessage(
                                CodigoConfirm.this,
                                getString(
                                        R.string.connection_error_message));
                    }
                }
            } else {
                int op;
                // A body is parsed only for 200 and 400. Other statuses with a body show
                // service_error.
                if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                    if (response.statusCode == 401) {
                        return;
                    } else {
                        try {

                            JSONObject dataJson = new JSONObject(response.body);
                            // "op" is read as a string and parsed. A missing or non-numeric value
                            // throws and ends in the service_error message below. Values other
                            // than 0 and 1 fall through silently.
                            op = Integer.parseInt(dataJson.getString("op"));
                            switch (op) {
                                case 0:
                                    AppUtils.showMessage(
                                            CodigoConfirm.this,
                                            getString(R.string.validate_code));
                                    break;
                                case 1:
                                    dataJson = new JSONObject(response.body);
                                    // A name record is added only if none exists for this cedula.
                                    // An existing one is left as it is.
                                    NameRecord item =
                                            DatabaseProvider
                                                    .getInstance(CodigoConfirm.this).getDao().findNameRecord(cedula);
                                    if (item == null) {
                                        item = new NameRecord();
                                        item.name = dataJson.getString("nombres");
                                        item.cedula = cedula;
                                        item.date = AppUtils.getCurrentDate();
                                        DatabaseProvider
                                                .getInstance(CodigoConfirm.this).getDao().insertNameRecord(item);
                                    }
                                    RegisterItem2 register =
                                            DatabaseProvider.getInstance(CodigoConfirm.this).getDao().findRegisterItem(
                                                    registerModel.id, cedula);
                                    // A first registration for this model and cedula is built with
                                    // the server's name, the carnet and barcode type when present,
                                    // the date, the model type, the phone with its space-free
                                    // code, and the location when both coordinates are non-zero.
                                    if (register == null) {
                                        register = new RegisterItem2();
                                        register.registerId = registerModel.id;
                                        register.name = dataJson.getString("nombres");
                                        register.cedula = cedula;
                                        if (carnet != null) {
                                            BarcodeInfo b =
                                                    AppUtils.findBarcodeInfo(
                                                            carnet,
                                                            registerModel.config);
                                            // -1 marks a carnet whose barcode info
                                            // AppUtils.findBarcodeInfo did not find.
                                            register.barcodeType =
                                                    (b != null) ? b.type : -1;
                                            register.carnet = carnet;
                                        }
                                        register.date = AppUtils.getCurrentDate();
                                        register.type = registerModel.type;
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("telefono", phone);
                                            // "codigo" stores the code the user typed, without its
                                            // space, as it was sent.
                                            jsonObject.put("codigo", code.replace(" ", ""));
                                        } catch (JSONException ignore) {
                                        }
                                        if (latitude != 0 && longitude != 0) {
                                            register.location = new LatLng(latitude, longitude);
                                        }

                                        register.extraInfo = jsonObject.toString();

                                        DatabaseProvider
                                                .getInstance(CodigoConfirm.this).getDao().saveRegisterItem(register, 1);
                                        setResult(RESULT_OK);
                                    } else {
                                        // For an existing record, the sworn-declaration model
                                        // replaces extraInfo with just the new phone. Other models
                                        // add the phone to the existing "telefono" value, or start
                                        // one if it is missing.
                                        try {
                                            JSONObject phoneJson = new JSONObject();
                                            if (registerModel.id.contentEquals(getString(R.string.declaracion_jurada))) {
                                                phoneJson.put("telefono", phone);
                                            } else {
                                                // With extraInfo {"telefono":"A"} and phone B, the
                                                // saved value becomes {"telefono":"A,B"}. The other
                                                // keys in extraInfo are kept.
                                                if (new JSONObject(register.extraInfo).has("telefono")) {
                                                    phoneJson = new JSONObject(register.extraInfo);
                                                    phoneJson.put(
                                                            "telefono",
                                                            phoneJson.get("telefono")
                                                                    + ","
                                                                    + phone);
                                                } else {
                                                    phoneJson.put("telefono", phone);
                                                }
                                            }
                                            register.extraInfo = phoneJson.toString();
                                            DatabaseProvider
                                                    .getInstance(CodigoConfirm.this).getDao().saveRegisterItem(register, 1);
                                        } catch (JSONException ignore) {
                                            if (register.registerId.contentEquals(getString(R.string.validar_telefono_usuario))) {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("telefono", phone);
                                                register.extraInfo = jsonObject.toString();
                                                DatabaseProvider
                                                        .getInstance(CodigoConfirm.this).getDao().saveRegisterItem(register, 1);
                                                setResult(RESULT_OK);
                                            }
                                            finish();
                                        }
                                        setResult(RESULT_OK);
                                    }
                                    // Case 1 always closes the screen after saving. Each save path
                                    // sets RESULT_OK before this.
                                    finish();
                                    break;
                            }

                        } catch (Exception e) {
                            // A JSON error or a failed database call in the block above shows
                            // service_error, and the screen stays open.
                            AppUtils.showMessage(
                                    CodigoConfirm.this,
                                    getString(
                                            R.string.service_error));
                        }
                    }
                } else {
                    AppUtils.showMessage(
                            CodigoConfirm.this,
                            getString(R.string.service_error));
                }
            }
            // The dialog is dismissed on every path except the 401 return above.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Handles the answer to the retry button's new-code request. It only reports failure and
     * changes no state.
     */
    private class PhoneValidateTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is the endpoint URL that the retry button chose.
            return sendPhoneValidation(params[0]);
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            super.finishTask();
            int op;
            if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode == 401) {
                    return;
                } else {
                    try {
                        JSONObject o = new JSONObject(response.body);
                        // Here "op" is read with getInt, so a numeric string or a number both
                        // work. op 0 shows FAILS, and op 1 needs no message.
                        op = o.getInt("op");
                        switch (op) {
                            case 0:
                                AppUtils.showMessage(
                                        CodigoConfirm.this,
                                        getString(R.string.FAILS));
                                break;
                            case 1:
                                break;
                        }

                    } catch (Exception e) {
                        AppUtils.showMessage(
                                CodigoConfirm.this,
                                getString(
                                        R.string.service_error));
                    }
                }
            } else {
                AppUtils.showMessage(
                        CodigoConfirm.this,
                        getString(R.string.service_error));
            }
            // The retry button can run before submitCode has ever created a dialog, so the null
            // check comes first.
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles the pending-bonus lookup. On success it opens BonosList, and its result arrives in
     * onActivityResult under request code 573.
     */
    private class BonosTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return sendBonosRequest(params[0]);
        }

        @Override
        protected void onPostExecute(final HttpResponse response) {
            super.finishTask();
            int op;
            // Empty bodies use the same status mapping as RegisterPhoneTask.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(CodigoConfirm.this);
                } else if (response.statusCode == 408) {
                    AppUtils.showMessage(
                            CodigoConfirm.this,
                            getString(R.string.network_fast_required));
                } else if (response.statusCode == 403) {
                    AppUtils.showMessage(
                            CodigoConfirm.this,
                            getString(R.string.validate_code));
                } else {
                    if (AppUtils.isNetworkAvailable(CodigoConfirm.this)) {
                        AppUtils.showMessage(
                                CodigoConfirm.this,
                                getString(
                                        R.string.connection_service_error));
                    } else {
                        AppUtils.showMessage(
                                CodigoConfirm.this,
                                getString(
                                        R.string.connection_error_message));
                    }
                }
            } else {
                if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                    if (response.statusCode == 401) {
                        return;
                    } else {
                        try {

                            JSONObject dataJson = new JSONObject(response.body);
                            op = Integer.parseInt(dataJson.getString("op"));
                            switch (op) {
                                case 0:
                                    AppUtils.showMessage(
                                            CodigoConfirm.this,
                                            getString(R.string.validate_code));
                                    break;
                                case 1://MOSTRAR LISTA
                                    dataJson = new JSONObject(response.body);
                                    // The list screen gets the whole server response plus
                                    // everything needed to continue: the phone, carnet or cedula,
                                    // location, model id, the code without its space, and the
                                    // model color when set.
                                    Intent i = new Intent(CodigoConfirm.this, BonosList.class);


                                    i.putExtra("json", dataJson.toString());
                                    i.putExtra("telf", phone);
                                    String cedulaValue;
                                    if (carnet != null) {
                                        i.putExtra("carnet", carnet);
                                        // With a carnet, the cedula is derived from it as in
                                        // sendBonosRequest, so both screens send the same
                                        // identity.
                                        cedulaValue = AppUtils.extractCedula(carnet, registerModel.config);
                                    } else {
                                        cedulaValue = cedula;
                                    }
                                    i.putExtra("cedula", cedulaValue);
                                    if (latitude != 0 && longitude != 0) {
                                        i.putExtra("lat", latitude);
                                        i.putExtra("lon", longitude);
                                    }
                                    i.putExtra("registerModelId", registerModel.id);
                                    // "c" carries the code that was sent, without its space.
                                    i.putExtra("c", codeInput.getText().toString().replace(" ", ""));


                                    if (!registerModel.config.cp.isEmpty()) {
                                        i.putExtra("color", registerModel.config.cp);
                                    }
                                    // 573 is the request code that onActivityResult checks to
                                    // relay the list's outcome.
                                    startActivityForResult(i, 573);
                                    break;
                            }

                        } catch (Exception e) {
                            // Any parse error or failure while building the intent shows
                            // FAILS_REGISTER, unlike the service_error used by the other tasks.
                            AppUtils.showMessage(
                                    CodigoConfirm.this,
                                    getString(
                                            R.string.FAILS_REGISTER));
                        }
                    }
                } else {
                    AppUtils.showMessage(
                            CodigoConfirm.this,
                            getString(R.string.service_error));
                }
            }
            // The dialog was created by submitCode before this task was queued, so it is not null
            // here.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

}
