/*
 * Runs the phone-verification step of a special registration: the user types a seven-character SMS
 * code (shown as three characters, a space and three more) while a five-minute countdown runs, and
 * may request a new code once it expires. onCreate loads the register model and intent extras
 * first, because the view setup reads the model's title and colour config. The continue button
 * enqueues ValidateTask, which posts the code. On success it either stores a RegisterItem2 and
 * starts the upload service, or, in the PLUS edition with a nonzero vhlf, passes the scan to the
 * AppConfig built in readExtras.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms;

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

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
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
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;

public class QrTelefonoSMSCodigoConfirm extends AppCompatActivity {

    private EditText editTextCode;
    private FloatingActionButton buttonContinue;
    private Button buttonResend;
    /**
     * Only while this is false does the text watcher hide the continue button on short input;
     * readExtras and the countdown's onFinish set it to false.
     */
    private boolean sending;
    private ProgressDialog progressDialog;
    private String phone;
    private String carnet;
    private String cedula;
    /**
     * Holds the code as typed, including the formatting space; it is reassigned from the field
     * each time validation starts, and the space is stripped when the code is sent or stored.
     */
    private String code;
    private double lat;
    private double lon;
    private RegisterModel registerModel;
    private CountDownTimer timer;
    private TextView textViewTime;
    private TextView textViewPhone;
    private TextView textWaitForCode;
    /**
     * A nonzero value makes onResume recompute the remaining time as seconds since this value;
     * readExtras resets it to 0.
     */
    private int pausedAt;
    private AppConfig appConfig;
    /**
     * Set when the countdown has run out, so the text watcher knows it may show the resend button
     * again after the user shortens the code.
     */
    private Boolean timeUp = false;

    private ImageView toolbarBack;

    /**
     * Creates a fresh five-minute CountDownTimer and resets the visible state (timer text shown,
     * resend hidden, timeUp cleared). It is called from onCreate and again on each resend, so
     * every resend restarts the full five minutes.
     */
    private void startCountdown() {
        textViewTime.setVisibility(View.VISIBLE);
        textWaitForCode.setVisibility(View.VISIBLE);
        buttonResend.setVisibility(View.GONE);
        timeUp = false;
        // five minutes, ticking every second
        timer = new CountDownTimer(300000L, 1000) {
            public void onTick(long millisUntilFinished) {
                // Formats the remaining time as m:ss, for example 125000 ms gives s=125,
                // minutes=2, seconds=5 and the label "2:05".
                long s = millisUntilFinished / 1000;
                int seconds = (int) (s % 60);
                int minutes = (int) (s / 60);
                if (seconds < 10)
                    textViewTime.setText(minutes + ":0" + seconds);
                else
                    textViewTime.setText(minutes + ":" + seconds);
                // The back arrow starts hidden and the hardware back key does nothing, so leaving
                // is only possible once fewer than three whole minutes remain (after at least two
                // minutes have passed) or when the timer finishes.
                if (minutes < 3 && toolbarBack.getVisibility() == View.GONE) {
                    toolbarBack.setVisibility(View.VISIBLE);
                }
                // Resetting the app-wide inactivity timer on each one-second tick stops it from
                // expiring while the user waits for the SMS.
                InactivityTimer.getInstance().reset();
            }

            // On expiry the code can no longer be submitted: the continue button is hidden, the
            // resend button and back arrow are shown, and timeUp is set for the text watcher.
            public void onFinish() {
                textViewTime.setVisibility(View.INVISIBLE);
                textWaitForCode.setVisibility(View.INVISIBLE);
                sending = false;
                toolbarBack.setVisibility(View.VISIBLE);
                buttonContinue.hide();
                buttonResend.setVisibility(View.VISIBLE);
                timer.cancel();
                timeUp = true;
            }
        }.start();
    }

    /**
     * Validates the code format locally and only then shows a cancelable progress dialog and
     * queues ValidateTask against the validation endpoint. The dialog must exist before the task
     * completes, because ValidateTask's onPostExecute dismisses it without a null check.
     */
    private void validateCode() {
        code = editTextCode.getText().toString();
        if (AppUtils.isValidCode(this, code)) {
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
            progressDialog.setCancelable(true);
                RequestManager.getInstance().enqueue(
                        new ServiceRequest(
                                new ValidateTask(),
                                "QrTelefonoSmSCodigoConfirm" + code,
                                ServiceRequest.RequestPriority.MEDIUM,
                                getResources().getString(R.string.service_url) + "registro/especial/validar/codigo/telefono"
                        )
                );
        } else {
            // An invalid format never reaches the server; focus returns to the field so the user
            // can correct it.
            AppUtils.showMessage(this, getString(R.string.validate_code));
            editTextCode.requestFocus();
        }
    }

    private void fillFields(){
        // Prefills the field with any code held in the session, then moves the cursor to its end
        // so further typing appends.
        editTextCode.setText(Session.getInstance().data.code);
        editTextCode.setSelection(editTextCode.getText().toString().length());
        textViewPhone.setText(Html.fromHtml(getString(R.string.write_send_code) + " <b>" + phone + "</b>"));
    }

    /**
     * Must run before setupViews, since the views read registerModel; a missing model (no matching
     * id) leaves it null, which onCreate treats as an expired register.
     */
    private void readExtras() {
        sending = false;
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        code = "";
        phone = getIntent().getStringExtra("telf");
        carnet = getIntent().getStringExtra("carnet");
        cedula = getIntent().getStringExtra("cedula");
        // A missing extra yields 0, and 0 is later read as "no location": coordinates are sent or
        // stored only when both are nonzero.
        lat = getIntent().getDoubleExtra("lat", 0f);
        lon = getIntent().getDoubleExtra("lon", 0f);
        pausedAt = 0;
        // The AppConfig is built only in the PLUS edition with a nonzero vhlf, which is the same
        // condition under which ValidateTask calls appConfig.processScan instead of saving
        // locally.
        if (AppConfig.edition == AppUtils.Edition.PLUS) {
            if (registerModel != null && registerModel.config.vhlf != 0) {
                createPlusConfig();
            }
        }
    }

    /**
     * Builds the AppConfig used for PLUS-edition scans, passing a PlusCallback that overrides
     * nothing.
     */
    private void createPlusConfig() {
        PlusCallback callback = new PlusCallback() {
        };
        appConfig = new AppConfig(callback, this);
    }

    /**
     * Inflates the layout and wires the resend, back, code field and continue controls, then
     * applies colours. It reads registerModel.title and registerModel.config, so it requires a
     * non-null model.
     */
    private void setupViews() {
        setContentView(R.layout.special_validate_phone_confirm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        buttonResend = (Button) findViewById(R.id.btnReintentar);
        buttonResend.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The countdown restarts before the new-code request is queued, so the resend
                // button hides at once and cannot be pressed again while the request is pending.
                startCountdown();
                RequestManager.getInstance().enqueue(
                        new ServiceRequest(
                                new ResendTask(),
                                "ValidateRegisterPhone" + AppUtils.getCurrentDate(),
                                ServiceRequest.RequestPriority.MEDIUM,
                                getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono"
                        )
                );
            }
        });
        toolbarBack = (ImageView) findViewById(R.id.toolbar_back);
        toolbarBack.setVisibility(View.GONE);
        toolbarBack.setImageDrawable(new IconDrawable(this)
                .setIcon(IconResources.Icon.ic_arrow_left)
                .setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor())
                .setSizeDp(40));
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Leaving through the arrow reports RESULT_CANCELED to the caller; no code is
                // submitted.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        editTextCode = (EditText) findViewById(R.id.editText_confirmCode);
        if (AppConfig.edition == AppUtils.Edition.PLUS) {
            // Only the PLUS edition restricts the keyboard to digits; otherwise letters are
            // allowed and the AllCaps filter upper-cases them.
            editTextCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        InputFilter[] FilterArray = new InputFilter[2];
        // Seven characters is exactly three code characters, the separating space and three more,
        // which is the length the watcher treats as complete.
        FilterArray[0] = new InputFilter.LengthFilter(7);
        FilterArray[1] = new InputFilter.AllCaps();
        editTextCode.setFilters(FilterArray);
        editTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps a space at index 3. For example, typing "ABCD" gives "ABC D". Pasting
                // "ABCDEFG" becomes "ABC DEF", so the seventh raw character is dropped. setText
                // re-enters this watcher, but then index 3 is already a space and the text is left
                // alone, so the recursion stops after one pass.
                String fc = s.toString();
                if (fc.length() > 3) {
                    if (fc.charAt(3) != ' ') {
                        fc = fc.replace(" ", "");
                        if (fc.length() < 7) {
                            fc = fc.substring(0, 3) + " " + fc.substring(3);
                        } else {
                            fc = fc.substring(0, 3) + " " + fc.substring(3, 6);
                        }
                        editTextCode.setText(fc);
                        editTextCode.setSelection(fc.length());
                    }
                }
                // A full seven-character value enables submission and hides resend; anything
                // shorter hides the continue button, and brings back resend only if the timer has
                // already expired.
                if (fc.length() == 7) {
                    buttonContinue.show();
                    buttonResend.setVisibility(View.GONE);
                } else if (!sending) {
                    buttonContinue.hide();
                    if (timeUp) {
                        buttonResend.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        TextView textView = (TextView) findViewById(R.id.textView_title);
        // The HTML markup is stripped from the title and only its text is kept.
        textView.setText(HtmlParser.parse(registerModel.title).text());
        buttonContinue = (FloatingActionButton) findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                validateCode();
            }
        });
        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        contentLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(QrTelefonoSMSCodigoConfirm.this);
            }
        });
        textViewPhone = (TextView) findViewById(R.id.textView_phone);
        textViewTime = (TextView) findViewById(R.id.textView_time);
        textWaitForCode = (TextView) findViewById(R.id.textView_wait_for_code);
        // A nonempty cp string in the register config overrides the theme colour for the title,
        // resend and continue buttons; Color.parseColor throws if it is not a valid colour string.
        // Without it, the colour comes from the register type: 0, 1 and 2 map to their own colours
        // and any other value falls back to special_grupo.
        if (!registerModel.config.cp.isEmpty()) {
            buttonResend.setBackgroundColor(Color.parseColor(registerModel.config.cp));
            textView.setTextColor(Color.parseColor(registerModel.config.cp));
            buttonContinue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            switch (registerModel.type) {
                case 0:
                    buttonResend.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.global).getDefaultColor());
                    textView.setTextColor(AppCompatResources.getColorStateList(this, R.color.global).getDefaultColor());
                    buttonContinue.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    break;
                case 1:
                    buttonResend.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.personal).getDefaultColor());
                    textView.setTextColor(AppCompatResources.getColorStateList(this, R.color.personal).getDefaultColor());
                    buttonContinue.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    break;
                case 2:
                    buttonResend.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.special).getDefaultColor());
                    textView.setTextColor(AppCompatResources.getColorStateList(this, R.color.special).getDefaultColor());
                    buttonContinue.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    break;
                default:
                    buttonResend.setBackgroundColor(AppCompatResources.getColorStateList(this, R.color.special_grupo).getDefaultColor());
                    textView.setTextColor(AppCompatResources.getColorStateList(this, R.color.special_grupo).getDefaultColor());
                    buttonContinue.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    break;
            }
        }
    }

    /**
     * Runs on ValidateTask's background thread and performs the POST synchronously. The user id
     * prefixed with "P" serves as screen name and token input, and the code is sent without its
     * formatting space ("ABC DEF" becomes "ABCDEF"). A nonempty carnet sends both the cedula
     * extracted from it and the carnet itself; otherwise only the cedula extra is sent.
     */
    private HttpResponse buildValidateParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        params.put("codigo", code.replace(" ", ""));
        params.put("telefono", phone);
        if (carnet != null && !carnet.contentEquals("")) {
            params.put("ce", AppUtils.extractCedula(carnet, registerModel.config));
            params.put("ca", carnet);
        } else {
            params.put("ce", cedula);
        }
        if (lat != 0f && lon != 0f) {
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
        }
        return new HttpClient().post(url, params);
    }

    /**
     * Builds the same identity fields as the validation request, minus the code and location, and
     * posts them synchronously from ResendTask's background thread.
     */
    private HttpResponse buildResendParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        params.put("telefono", phone);
        if (carnet != null && !carnet.contentEquals("")) {
            params.put("ce", AppUtils.extractCedula(carnet, registerModel.config));
            params.put("ca", carnet);
        } else {
            params.put("ce", cedula);
        }
        return new HttpClient().post(url, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Result 573 comes back from an activity started elsewhere. RESULT_OK passes this
        // activity's own launch intent back to its caller, while RESULT_CANCELED closes without
        // setting a result; other result codes leave the screen open.
        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, this.getIntent());
                finish();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Left empty so the hardware back key cannot leave the screen; only the toolbar arrow, shown
     * by the countdown, can.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readExtras();
        // Without a register model the view setup would fail, so the user sees the expired message
        // and the activity closes before any views are built.
        if (registerModel == null) {
            Toast.makeText(this, this.getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();
            fillFields();
            startCountdown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the views of a destroyed activity, and the
        // dialog is dismissed so its window is not left attached to the finished activity.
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
        // Recomputes the remaining time from the recorded pause point, treating both values as
        // seconds. For example, a difference of 150 gives 2 whole minutes, and onTick is called
        // with 180000 ms, showing "3:00". Five minutes or more runs onFinish directly. These calls
        // run the callback bodies on the existing timer; they do not reschedule it.
        if (pausedAt != 0) {
            int currentTime = Integer.parseInt(AppUtils.getCurrentDate());
            int elapsedMinutes = (currentTime - pausedAt) / 60;
            if (elapsedMinutes >= 5) {
                timer.onFinish();
            } else {
                timer.onTick((5 - elapsedMinutes) * 60 * 1000L);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Requests a fresh SMS code. A 200 or 400 response is parsed, and "op" equal to 0 means the
     * server refused to send; any other status or a body that does not parse shows the generic
     * service error.
     */
    private class ResendTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildResendParams(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                // A 401 returns before anything is shown and skips the dialog dismissal at the end
                // of this method.
                if (result.statusCode == 401) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result.body);
                    if (json.getInt("op") == 0) {
                        AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.FAILS));
                    }
                } catch (Exception e) {
                    AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.service_error));
                }
            } else {
                AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.service_error));
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Submits the code and interprets the reply. An empty body is classified by status code alone;
     * a non-empty body with status 200, 400 or 401 is parsed for "op"; any other status shows the
     * service error. The progress dialog is dismissed on every path.
     */
    private class ValidateTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildValidateParams(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // An empty body means the server gave no JSON: 426 asks for an app update, 408 asks
            // for a faster network, and 403 is treated like a wrong code. Any other status is
            // reported as a connection error when no network is available, and as a service error
            // otherwise.
            if (result.body.isEmpty()) {
                if (result.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrTelefonoSMSCodigoConfirm.this);
                } else {
                    if (result.statusCode == 408) {
                        AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.network_fast_required));
                    } else if (result.statusCode == 403) {
                        AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.validate_code));
                    } else {
                        if (!AppUtils.isNetworkAvailable(QrTelefonoSMSCodigoConfirm.this)) {
                            AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.connection_error_message));
                        } else {
                            AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.connection_service_error));
                        }
                    }
                }
            } else if (result.statusCode == 200 || result.statusCode == 400 || result.statusCode == 401) {
                // A 401 only closes the dialog and returns, without any message.
                if (result.statusCode == 401) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result.body);
                    if (json.getInt("op") == 0) {
                        // Código incorrecto
                        AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.validate_code));
                    } else if (json.getInt("op") == 1) {
                        // Registro validado

                        if (AppConfig.edition != AppUtils.Edition.PLUS || registerModel.config.vhlf == 0) {
                            // Builds the local record: the carnet, the cedula extracted from it
                            // and its barcode type (-1 when no barcode info matches), or just the
                            // cedula when no carnet was given, plus the date, register type and
                            // optional location.
                            RegisterItem2 item = new RegisterItem2();
                            item.registerId = registerModel.id;
                            if (carnet != null && !carnet.contentEquals("")) {
                                item.carnet = carnet;
                                item.cedula = AppUtils.extractCedula(carnet, registerModel.config);
                                BarcodeInfo info = AppUtils.findBarcodeInfo(carnet, registerModel.config);
                                item.barcodeType = (info!=null?info.type:-1);
                            } else {
                                item.cedula = cedula;
                            }
                            item.date = AppUtils.getCurrentDate();
                            item.type = registerModel.type;
                            if (lat != 0f && lon != 0f) {
                                item.location = new LatLng(lat, lon);
                            }
                            try {
                                // The phone number and the code without its space are stored as a
                                // small JSON object under keys "t" and "c"; if building it fails,
                                // extraInfo stays unset and the record is still saved.
                                JSONObject photos = new JSONObject();
                                photos.put("t", phone);
                                photos.put("c", code.replace(" ", ""));
                                item.extraInfo = photos.toString();
                            } catch (Exception e) {
                                // do nothing
                            }
                            DatabaseProvider.getInstance(QrTelefonoSMSCodigoConfirm.this).getDao().saveRegisterItem(item, 1);
                            // The upload service is started only when it is not already running,
                            // so the saved item is picked up for sending without starting a second
                            // upload.
                            if (!UploadState.getInstance().running) {
                                Intent intent = new Intent(QrTelefonoSMSCodigoConfirm.this, uploadService.class);
                                startService(intent);
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // The dialog is dismissed before handing off, and any exception from
                            // processScan is discarded, so the screen stays open with no message;
                            // the identifier passed is the carnet when present, otherwise the
                            // cedula.
                            progressDialog.dismiss();
                            try {
                                appConfig.processScan(
                                        registerModel.id,
                                        (carnet != null && !carnet.contentEquals("") ? carnet : cedula),
                                        registerModel.config.vhlf,
                                        2
                                );
                            } catch (Exception e) {}
                        }
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON, or lacks an integer "op", lands here and
                    // shows the generic service error.
                    AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.service_error));
                }
            } else {
                AppUtils.showMessage(QrTelefonoSMSCodigoConfirm.this, getString(R.string.service_error));
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
