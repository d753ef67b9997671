/*
 * Collects a phone number for a special registration, checks its format on the device, and posts
 * it with session headers to the service to request an SMS code. On success it opens the
 * code-confirmation screen and passes that screen's result back to its own caller. onCreate reads
 * the intent extras and loads the register model from the local database, and closes the screen if
 * no model is found. The continue button runs submitPhone, which calls validatePhoneNumber to
 * normalise and store the number, then requestPhoneCode, which enqueues ValidatePhoneTask. The
 * fields phone, qrCode, cedula and registerModel are set on the UI thread before the task reads
 * them.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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

public class QrTelefonoSmsValidateRegisterPhone extends AppCompatActivity {
    /**
     * Loaded in readIntentExtras; when null, onCreate finishes the activity before any view is
     * built.
     */
    private RegisterModel registerModel;
    private String qrCode;
    /**
     * Starts as "" and holds the normalised number written by validatePhoneNumber, which the
     * request header and the confirm intent then use.
     */
    private String phone;
    /**
     * Hex colour string, either from the intent or chosen from the register type in
     * readIntentExtras.
     */
    private String color;
    /**
     * 0 when the extra is absent; the coordinates are forwarded only when both are non-zero.
     */
    private double latitude;
    private double longitude;
    private EditText phoneField;
    private ProgressDialog progressDialog;
    /**
     * Read from the intent only when no QR code is given; otherwise setupViews fills it from the
     * QR code.
     */
    private String cedula;

    /**
     * Runs from the task's background step and builds the auth and registration headers for a POST
     * to requestUrl.
     */
    private HttpResponse sendRequest(String requestUrl) {
        Map<String, String> headers = new HashMap<>();
        headers.put("screenname", "P"+AppSession.getInstance().user.id);
        headers.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        headers.put("current_timestamp", AppUtils.getCurrentTimestamp());
        headers.put("telefono", this.phone);
        headers.put("id", registerModel.id);

        // The local copy lets a QR-derived cedula replace the header value without changing the
        // field.
        String cedula = this.cedula;
        if(this.qrCode != null) {
            headers.put("carnet", this.qrCode);
            cedula = AppUtils.extractCedula(this.qrCode, registerModel.config);
        }

        headers.put("cedula", cedula);

        return new HttpClient().post(requestUrl, headers);
    }

    private void requestPhoneCode() {
        // Shown before enqueueing and dismissed in onPostExecute; because it is cancelable, the
        // user can close it while the request still runs.
        this.progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.sending_register), true);
        progressDialog.setCancelable(true);


        // The request name joins a fixed prefix with the current phone, and the URL is the
        // service_url resource plus the endpoint path.
        RequestManager.getInstance().enqueue(new ServiceRequest(new ValidatePhoneTask(), "ValidateRegisterPhone"+phone,
                ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono"));
    }

    private class ValidatePhoneTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is used as the request URL.
            return sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            // An empty body is treated as a transport failure. 426 asks for an app update, 408
            // reports a slow network, and any other code except 400 reports a missing connection
            // when the device is offline. For example, 500 while offline gives
            // network_connection_required, but 400 while offline gives connection_service_error.
            if(response.body.isEmpty()) {
                if(response.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrTelefonoSmsValidateRegisterPhone.this);
                } else {
                    String message = getString(R.string.connection_service_error);

                    if (response.statusCode == 408) {
                        message = getString(R.string.network_fast_required);
                    } else if (response.statusCode != 400 && !AppUtils.isNetworkAvailable(QrTelefonoSmsValidateRegisterPhone.this)) {
                        message = getString(R.string.network_connection_required);
                    }

                    AppUtils.showMessage(QrTelefonoSmsValidateRegisterPhone.this, message);
                }

            } else if(response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                // A 401 only closes the dialog and shows no message.
                if (response.statusCode == 401) {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                try {
                    JSONObject responseJSON = new JSONObject(response.body);
                    // getInt throws when "op" is missing or is not a number, and the catch below
                    // turns that into service_error. An op value with no case here only closes the
                    // dialog.
                    switch (responseJSON.getInt("op")) {
                        case 0:
                            Toast.makeText(getBaseContext(), getString(R.string.FAILS), Toast.LENGTH_LONG).show();
                            break;
                        case 4:
                        case 7: {
                            Intent intent = new Intent(QrTelefonoSmsValidateRegisterPhone.this, QrTelefonoSMSCodigoConfirm.class);
                            intent.putExtra("telf", phone);
                            intent.putExtra("carnet", qrCode);
                            intent.putExtra("cedula", cedula);
                            intent.putExtra("registerModelId", registerModel.id);
                            // A location with one zero coordinate is not forwarded at all.
                            if(latitude != 0 && longitude != 0){
                                intent.putExtra("lat", latitude);
                                intent.putExtra("lon", longitude);
                            }
                            // 573 is the request code handled in onActivityResult.
                            startActivityForResult(intent, 573);
                            break;
                        }
                        case 5:
                            AppUtils.showMessage(QrTelefonoSmsValidateRegisterPhone.this, getString(R.string.FAILS_telfono_patria));
                            break;
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage(QrTelefonoSmsValidateRegisterPhone.this, getString(R.string.service_error));
                }
            } else {
                AppUtils.showMessage(QrTelefonoSmsValidateRegisterPhone.this, getString(R.string.service_error));
            }

            // Reached on every path except 401, so the dialog closes after messages or navigation.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void submitPhone(String phone) {
        // 1 sends the request, 2 shows validate_phone, and -1 shows validate_phone_dont_know.
        int validate = validatePhoneNumber(phone);

        if(validate == 1) {
            requestPhoneCode();
        } else {
            Toast.makeText(this, getString(validate == 2 ? R.string.validate_phone : R.string.validate_phone_dont_know), Toast.LENGTH_SHORT).show();
            phoneField.setFocusable(true);
        }
    }

    private void readIntentExtras() {
        // registerModelId selects the stored model that onCreate checks for null.
        String registerModelId = getIntent().getStringExtra("registerModelId");
        this.latitude = getIntent().getDoubleExtra("lat", 0);
        this.longitude = getIntent().getDoubleExtra("lon",0);
        this.qrCode = getIntent().getStringExtra("qr");
        this.color = getIntent().getStringExtra("color");

        // With a QR code present, any cedula extra is ignored.
        if(this.qrCode == null) {
            this.cedula = getIntent().getStringExtra("cedula");
        }

        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);
        // phone is reset here so it only ever holds a value written by validatePhoneNumber.
        phone = "";

        // A default colour is picked only when a model exists and no usable colour was passed:
        // type 1 gives purple, type 2 orange, and any other type red.
        if (registerModel != null && (this.color == null || this.color.isEmpty())) {
            switch(registerModel.type) {
                case 1:
                    color = "#9276cb";// purple
                    break;
                case 2:
                    color = "#e18d07";// orange
                    break;
                default:
                    color = "#e12907";// red
            }
        }
    }

    // Returns 1 for a valid number, 2 for a rejected number and -1 for an unrecognised format
    private int validatePhoneNumber(String numberToVerify) {
        // A 10-digit entry without a leading zero gets a 0 prefix, so "4121234567" becomes
        // "04121234567" before isValidPhone runs. phone is stored even when the result is 2.
        if (numberToVerify.length() == 10 && numberToVerify.charAt(0) != '0') {
            phone = "0" + numberToVerify;
            return AppUtils.isValidPhone(phone) ? 1 : 2;
        }
        else if (numberToVerify.length() > 0 && numberToVerify.length() <= 11 && numberToVerify.charAt(0) == '0') {
            phone = numberToVerify;
            return AppUtils.isValidPhone(numberToVerify) ? 1 : 2;
        }

        return -1;
    }

    /**
     * Needs a non-null registerModel, which onCreate ensures before calling this.
     */
    private void setupViews() {
        setContentView(R.layout.special_validate_phone);

        /** Setup */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        /** Toolbar back button icon */
        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Back tells the caller the flow was cancelled.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        IconDrawable iconToolbarBack = new IconDrawable(this);
        iconToolbarBack.setIcon(IconResources.Icon.ic_arrow_left);
        iconToolbarBack.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconToolbarBack.setSizeDp(40);
        toolbarBack.setImageDrawable(iconToolbarBack);

        /**
         * Viewers
         */
        //set title
        TextView titleView = findViewById(R.id.textView_title);
        // The colour set here is set again at the end of this method, where the later value wins.
        titleView.setTextColor(color != null && !color.isEmpty() ? Color.parseColor(color) : getResources().getColor(R.color.global));
        // The stored title is HTML and only its plain text is shown.
        titleView.setText(HtmlParser.parse(registerModel.title).text());

        if(this.qrCode != null) {
            // Filled here so the confirm intent in onPostExecute can carry the cedula.
            this.cedula = AppUtils.extractCedula(this.qrCode, registerModel.config);
        }

        phoneField = findViewById(R.id.editText_phone);
        phoneField.requestFocus();
        FloatingActionButton continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // An empty field gets a message here, so validatePhoneNumber never receives an
                // empty string from this button.
                if (!phoneField.getText().toString().isEmpty()) {
                    submitPhone(phoneField.getText().toString());
                }
                else {
                    AppUtils.showMessage(QrTelefonoSmsValidateRegisterPhone.this, getString(R.string.campos_empty));
                    phoneField.setFocusable(true);
                }
            }
        });
        //icon

        IconDrawable iconContinue = new IconDrawable(this);
        iconContinue.setIcon(IconResources.Icon.ic_arrow_rigth);
        iconContinue.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconContinue.setSizeDp(28);
        continueButton.setImageDrawable(iconContinue);

        /** Main Layout */
        RelativeLayout mainLayout = findViewById(R.id.content_layout);
        mainLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                AppUtils.hideKeyboard(QrTelefonoSmsValidateRegisterPhone.this);
            }
        });

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so color
        // must be a valid colour string.
        if(color == null) {
            continueButton.setBackgroundTintList(
                    ContextCompat.getColorStateList(QrTelefonoSmsValidateRegisterPhone.this, R.color.global));

            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            titleView.setTextColor(Color.parseColor(color));
            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK shows a success message and returns the original intent to the caller, and
        // RESULT_CANCELED cancels this screen too. Any other result code leaves this screen open.
        switch (requestCode) {
            case 573:// Phone Validation
                if (resultCode == RESULT_OK) {
                    AppUtils.showMessage(this, getString(R.string.validationTelefUserSuccess));
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        // With no stored model the registration is treated as expired and the screen closes
        // without building views.
        if(registerModel != null) {

            setupViews();
        } else {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Any touch or key press on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
