/*
 * Collects or confirms a phone number for a special registration, posts it to the registration
 * service, and hands off to a confirmation-code screen. onCreate calls readIntentExtras, which
 * loads the register model from the local database and reads every extra, then calls setupViews,
 * which builds one of three layouts according to promptType. The continue button runs
 * validatePhone and checkPhoneFormat, which rewrites the shared phone field, and then
 * sendRegisterRequest enqueues a ValidateTask. That task posts through postRequest off the UI
 * thread and reads the JSON "op" value in onPostExecute. Both that path and the promptType -1
 * shortcut start the confirm screen with request code 573, whose result onActivityResult passes
 * back to the caller.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSmsPreguntas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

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

public class QrTelefonoSmsPreguntaValidateRegisterPhone extends AppCompatActivity {
    /**
     * Looked up by the "registerModelId" extra; null makes onCreate finish, and later code
     * dereferences it freely because of that check.
     */
    private RegisterModel registerModel;
    /**
     * Number sent to the service: starts as the "tp" extra, is rewritten by checkPhoneFormat (with
     * a leading 0 added when needed) and is restored from originalPhone when the stored-phone
     * radio is checked.
     */
    private String phone;
    private String subtitle;
    private String htmlText;
    /**
     * From the "pt" extra, default 0: 1 offers a choice between the stored phone and a typed one,
     * 2 shows only an accept button, -1 forwards straight to the confirm screen, and any other
     * value shows a single phone field.
     */
    private int promptType;
    /**
     * Taken from "qr", or from "cedula" when "qr" is absent.
     */
    private String qrCode;
    private String themeColor;
    /**
     * Assigned only for the single-field layout, so it stays null when promptType is 1 or 2.
     */
    private EditText phoneEdit;
    private ProgressDialog progressDialog;
    /**
     * Both default to 0, and the coordinates are forwarded only when both are non-zero.
     */
    private double latitude;
    private double longitude;
    private String originalPhone;
    /**
     * The two radios and otherPhoneEdit are assigned only when promptType is 1, which is why
     * callers check otherPhoneRadio for null first.
     */
    private RadioButton otherPhoneRadio;
    private EditText otherPhoneEdit;
    private RadioButton patriaPhoneRadio;
    private String extraInfo;
    private LinearLayout contentLayout;

    /**
     * The cancelable dialog is dismissed by ValidateTask when the response arrives, and the
     * request tag includes the current phone value.
     */
    private void sendRegisterRequest() {
        progressDialog = ProgressDialog.show(this,
                getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
        progressDialog.setCancelable(true);
        RequestManager.getInstance().enqueue(new ServiceRequest(new ValidateTask(),
                "ValidateRegisterPhone" + phone, ServiceRequest.RequestPriority.MEDIUM,
                getResources().getString(R.string.service_url) +
                        "registro/especial/obtener/codigo/telefono"));
    }

    /**
     * checkPhoneFormat stores the normalized number in the phone field before sendRegisterRequest
     * reads it, so the order of these two calls matters. Code 2 means the number is badly formed,
     * and code -1 means its shape could not be recognized. Each gives its own message.
     */
    private void validatePhone(String phone) {
        switch (checkPhoneFormat(phone)) {

            case 1:

                sendRegisterRequest();

                break;
            case 2:
                Toast.makeText(this, getString(R.string.validate_phone), Toast.LENGTH_SHORT).show();
                if (otherPhoneRadio != null && otherPhoneRadio.isChecked()) {
                    otherPhoneEdit.setFocusable(true);
                } else {
                    phoneEdit.setFocusable(true);
                }
                break;
            default:
                Toast.makeText(this, getString(R.string.validate_phone_dont_know), Toast.LENGTH_SHORT).show();
                if (otherPhoneRadio != null && otherPhoneRadio.isChecked()) {
                    otherPhoneEdit.setFocusable(true);
                } else {
                    phoneEdit.setFocusable(true);
                }
                break;

        }
    }

    private void readIntentExtras() {
        String codigoRegistro;
        codigoRegistro = getIntent().getStringExtra("registerModelId");
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);
        qrCode = getIntent().getStringExtra("qr"); //puede ser carnet o cedula
        extraInfo = getIntent().getStringExtra("extra_info");
        phone = getIntent().getStringExtra("tp");
        // Kept so that checking the stored-phone radio can undo a typed number that
        // checkPhoneFormat wrote into phone.
        originalPhone = phone;
        subtitle = getIntent().getStringExtra("tt");
        htmlText = getIntent().getStringExtra("t");
        promptType = getIntent().getIntExtra("pt", 0);
        themeColor = getIntent().getStringExtra("color");
        if (qrCode == null)
            qrCode = getIntent().getStringExtra("cedula");


        // The returned model decides whether this activity can run at all, as onCreate checks it
        // right after this method.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(codigoRegistro);
        // The default color is picked by model type only when no "color" extra was given. Type 0
        // and any unknown type share the same color.
        if (registerModel != null && (themeColor == null || themeColor.isEmpty())) {
            switch (registerModel.type) {
                case 0:
                    themeColor = "#e12907";
                    break;
                case 1:
                    themeColor = "#9276cb";
                    break;
                case 2:
                    themeColor = "#e18d07";
                    break;
                default:
                    themeColor = "#e12907";
                    break;

            }
        }

        // promptType -1 skips input and starts the confirm screen at once. qrCode is sent as
        // "carnet" when it is a valid barcode whose extracted value is non-empty, and as "cedula"
        // otherwise. This runs before setupViews, so the screen is still built underneath.
        if (promptType == -1 && registerModel != null) {
            Intent intent = new Intent(this, QrTelefonoSMSPreguntaCodigoConfirm.class);
            intent.putExtra("telf", phone);
            String carnet = (AppUtils.isValidBarcode(qrCode, registerModel.config) ? AppUtils.extractCedula(qrCode, registerModel.config) : "");
            if (!carnet.isEmpty()) {
                intent.putExtra("carnet", qrCode);
            } else {
                intent.putExtra("cedula", qrCode);
            }
            intent.putExtra("st", promptType);
            intent.putExtra("tp", 1);
            intent.putExtra("extra_info", extraInfo);
            intent.putExtra("registerModelId", registerModel.id);
            if (latitude != 0 && longitude != 0) {
                intent.putExtra("lat", latitude);
                intent.putExtra("lon", longitude);
            }
            // Uses the same request code 573 as ValidateTask, so onActivityResult handles both
            // paths.
            startActivityForResult(intent, 573);
        }


    }

    // 1: valid number, 2: invalid number, -1: unrecognized format
    private int checkPhoneFormat(String phone) {
        if (phone.length() == 10 && phone.charAt(0) != '0') {
            phone = "0" + phone;
            this.phone = phone;
            if (!AppUtils.isValidPhone(phone)) {
                return 2;
            } else {
                return 1;
            }
        } else if (phone.length() > 0 && phone.length() <= 11 && phone.charAt(0) == '0') {
            this.phone = phone;
            if (!AppUtils.isValidPhone(phone)) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Reads promptType, themeColor and registerModel, so it must run after readIntentExtras and
     * only with a non-null model.
     */
    private void setupViews() {
        setContentView(R.layout.special_validate_phone_sms_pregunta);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView imgBack = (ImageView) findViewById(R.id.toolbar_back);
        // Leaving by the toolbar arrow always reports RESULT_CANCELED to the caller.
        imgBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        IconDrawable dr = new IconDrawable(this);
        dr.setIcon(IconResources.Icon.ic_arrow_left);
        dr.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        dr.setSizeDp(40);
        imgBack.setImageDrawable(dr);


        TextView txtTitle = (TextView) this.findViewById(R.id.textView_title);
        txtTitle.setTextColor(themeColor != null && !themeColor.isEmpty()
                ? Color.parseColor(themeColor) :
                getResources().getColor(R.color.global));
        // The model title is parsed as HTML and only its plain text is shown.
        txtTitle.setText(HtmlParser.parse(registerModel.title).text());
        if (qrCode != null && AppUtils.isValidBarcode(qrCode, registerModel.config)) {
            AppUtils.extractCedula(qrCode, registerModel.config);
        }

        FloatingActionButton button = (FloatingActionButton) this.findViewById(R.id.button_continue);
        // With promptType 1, a typed number is validated, an empty one gives a message, and with
        // the stored phone selected the request is sent without a format check. promptType 2
        // returns RESULT_OK with no request. Other types validate the single field.
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (promptType == 1) {
                    if (otherPhoneRadio != null && otherPhoneRadio.isChecked() && !otherPhoneEdit.getText().toString().isEmpty()) {
                        validatePhone(otherPhoneEdit.getText().toString());
                    } else if (otherPhoneRadio != null && otherPhoneRadio.isChecked() && otherPhoneEdit.getText().toString().isEmpty()) {
                        AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this, getString(R.string.campos_empty));
                        otherPhoneEdit.setFocusable(true);
                    } else {
                        sendRegisterRequest();
                    }
                } else if (promptType == 2) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    if (!phoneEdit.getText().toString().isEmpty()) {
                        validatePhone(phoneEdit.getText().toString());
                    } else {
                        AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this, getString(R.string.campos_empty));
                        phoneEdit.setFocusable(true);
                    }

                }
            }
        });

        IconDrawable drButton = new IconDrawable(this);
        drButton.setIcon(IconResources.Icon.ic_arrow_rigth);
        drButton.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        drButton.setSizeDp(28);
        button.setImageDrawable(drButton);

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.content_layout);
        // Tapping the background hides the soft keyboard.
        rootLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(QrTelefonoSmsPreguntaValidateRegisterPhone.this);
            }
        });

        // Sets the button tint from the same theme color as the title, with R.color.global when no
        // color is set.
        if (themeColor == null) {
            button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
            txtTitle.setTextColor(getResources().getColor(R.color.global));
        } else {
            txtTitle.setTextColor(Color.parseColor(themeColor));
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(themeColor)));
        }
        contentLayout = (LinearLayout) findViewById(R.id.lay_content);
        LinearLayout lay_content_select = (LinearLayout) findViewById(R.id.lay_content_select);
        // The radios are made to exclude each other by hand in their listeners, and the
        // single-field layout is hidden.
        if (promptType == 1) {

            otherPhoneRadio = (RadioButton) findViewById(R.id.rbOtherPhone);
            patriaPhoneRadio = (RadioButton) findViewById(R.id.rbPatriaPhone);
            otherPhoneEdit = (EditText) findViewById(R.id.edt_phone);
            contentLayout.setVisibility(View.GONE);

            if (subtitle != null) {
                patriaPhoneRadio.setText(subtitle);
            }

            otherPhoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Choosing another phone unchecks the stored one and moves focus into the
                        // number field.
                        patriaPhoneRadio.setChecked(false);
                        otherPhoneEdit.requestFocus();
                    }
                }
            });
            patriaPhoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        otherPhoneRadio.setChecked(false);
                        otherPhoneEdit.clearFocus();
                        // Brings back the stored number, in case a typed number was earlier
                        // written into phone by checkPhoneFormat.
                        phone = originalPhone;
                    }

                }
            });

            // Tapping or focusing the field selects the other-phone radio, so a typed number is
            // always paired with that choice.
            otherPhoneEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    patriaPhoneRadio.setChecked(false);
                    otherPhoneRadio.setChecked(true);

                }
            });

            otherPhoneEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the field's default long-press
                    // action does not run.
                    return true;
                }
            });

            otherPhoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        patriaPhoneRadio.setChecked(false);
                        otherPhoneRadio.setChecked(true);

                    }
                }
            });

            // Checked after the listeners are attached, so the stored-phone listener runs and
            // phone starts as originalPhone.
            patriaPhoneRadio.setChecked(true);
        } else if (promptType == 2) {
            // Only the heading and the accept button remain, and continuing returns RESULT_OK at
            // once.
            contentLayout.setVisibility(View.GONE);
            lay_content_select.setVisibility(View.GONE);
            button.setImageResource(R.drawable.accept);
        } else {
            lay_content_select.setVisibility(View.GONE);
            phoneEdit = (EditText) this.findViewById(R.id.editText_phone);
            phoneEdit.requestFocus();
        }
        if (htmlText != null) {
            TextView htmlTv = (TextView) this.findViewById(R.id.textView18);
            htmlTv.setText(Html.fromHtml(htmlText));
        }

    }

    /**
     * Runs on the task's background thread. Example: with a valid barcode whose extracted value is
     * X, "carnet" is qrCode and "cedula" is X. Otherwise no "carnet" key is sent and "cedula" is
     * qrCode. It needs AppSession to hold a user, whose id also forms the screen name "P" plus the
     * id.
     */
    private HttpResponse postRequest(String url) {
        Map<String, String> parameters = new HashMap<>();
        String screenName = "P";
        parameters.put("screenname", (screenName) + AppSession.getInstance().user.id);
        parameters.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        parameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
        parameters.put("telefono", phone);
        parameters.put("id", registerModel.id);
        String carnet = (AppUtils.isValidBarcode(qrCode, registerModel.config) ? AppUtils.extractCedula(qrCode, registerModel.config) : "");
        if (!carnet.isEmpty()) {
            parameters.put("carnet", qrCode);
        } else {
            carnet = qrCode;
        }
        parameters.put("cedula", carnet);

        HttpClient client = new HttpClient();
        return client.post(url, parameters);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        if (requestCode == 573) {
            if (responseCode == RESULT_OK) {
                AppUtils.showMessage(this, getString(R.string.SUCCESSFULLY_REGISTER));
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                if (responseCode != RESULT_CANCELED) {
                    return;
                }
                if (promptType == -1) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }

    }

    /**
     * Background task for the registration request: postRequest runs off the UI thread and
     * onPostExecute reads the outcome.
     */
    private class ValidateTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is the URL that postRequest posts to.
            return postRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // An empty body is mapped to a message by status: 426 asks for an update, 408 says the
            // network is too slow, 400 is a service error, and any other status checks whether a
            // network is available.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {

                    AppUtils.showUpdateRequired(QrTelefonoSmsPreguntaValidateRegisterPhone.this);

                } else if (response.statusCode == 408) {
                    AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this,
                            getString(R.string.network_fast_required));
                } else if (response.statusCode == 400) {
                    AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this,
                            getString(R.string.connection_service_error));
                } else {
                    if (!AppUtils.isNetworkAvailable(QrTelefonoSmsPreguntaValidateRegisterPhone.this)) {
                        AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this,
                                getString(R.string.network_connection_required));
                    } else {

                        AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this,
                                getString(R.string.connection_service_error));

                    }
                }
            } else {
                // Only 200, 400 and 401 bodies are read. A 401 dismisses the dialog and returns
                // with no message.
                if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                    if (response.statusCode == 401) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(response.body);
                        // op 4 or 7 starts the confirm screen, 5 reports a problem with the stored
                        // phone, and 0 shows a general failure. Any other value does nothing but
                        // dismiss the dialog.
                        switch (json.getInt("op")) {

                            case 7:
                            case 4: {
                                Intent intent = new Intent(QrTelefonoSmsPreguntaValidateRegisterPhone.this,
                                        QrTelefonoSMSPreguntaCodigoConfirm.class);
                                intent.putExtra("telf", phone);
                                intent.putExtra("extra_info", extraInfo);
                                // && binds before ||, so "tp" is 0 when the other phone was chosen
                                // or the single-field layout is shown (any promptType except 1 and
                                // 2). It is 1 when the stored phone was used.
                                if (otherPhoneRadio != null && otherPhoneRadio.isChecked() || contentLayout.getVisibility() == View.VISIBLE) {
                                    intent.putExtra("tp", 0);
                                } else {
                                    intent.putExtra("tp", 1);
                                }
                                // Unlike the promptType -1 shortcut, both extras are always set
                                // here: "carnet" is the raw qrCode, and "cedula" is the extracted
                                // value, or qrCode when nothing is extracted.
                                intent.putExtra("carnet", qrCode);
                                String carnet = (AppUtils.isValidBarcode(qrCode, registerModel.config) ? AppUtils.extractCedula(qrCode, registerModel.config) : "");
                                String cedula = carnet.isEmpty() ? qrCode : carnet;
                                intent.putExtra("cedula", cedula);
                                intent.putExtra("registerModelId", registerModel.id);
                                if (latitude != 0 && longitude != 0) {
                                    intent.putExtra("lat", latitude);
                                    intent.putExtra("lon", longitude);
                                }
                                startActivityForResult(intent, 573);
                                break;

                            }
                            case 5: {

                                AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this, getString(R.string.FAILS_telfono_patria));

                                break;
                            }
                            case 0: {

                                Toast.makeText(getBaseContext(), getString(R.string.FAILS), Toast.LENGTH_LONG).show();

                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A body that is not JSON, or has no integer "op", ends up here.
                        AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this, getString(R.string.service_error));
                    }
                } else {

                    AppUtils.showMessage(QrTelefonoSmsPreguntaValidateRegisterPhone.this, getString(R.string.service_error));

                }
            }
            // Every path except the 401 early return ends here, and that return dismisses the
            // dialog itself.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras must come first, since both the null check and setupViews depend on the
        // model and the prompt settings it loads.
        super.onCreate(savedInstanceState);
        readIntentExtras();

        // A missing model is reported as an expired register, and returning early keeps setupViews
        // from dereferencing null.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        setupViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

}
