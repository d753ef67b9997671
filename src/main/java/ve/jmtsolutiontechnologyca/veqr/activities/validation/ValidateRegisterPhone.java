/*
 * Collects and checks a phone number for a register record named in the launching intent, then
 * asks a remote service to send a confirmation code. A number first goes through classifyPhone,
 * which compares it with numbers already stored locally for the same ID card and then checks its
 * format. A valid number is sent by PhoneCodeTask, and when the service answers with op 4 or 7 the
 * activity starts CodigoConfirm for result with request code 573. For the family-relations record
 * the screen runs twice: valCoder is false for the first relative and true for the second, and
 * after both codes are confirmed RelationsConfirmTask posts both phones and codes and finishes the
 * activity. Name lookups, code requests and the final confirmation all go through RequestManager,
 * and their callbacks update this activity's views and fields.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.validation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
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

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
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
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

/**
 * Most state is filled once by readIntentExtras and then changed by the background task callbacks
 * and onActivityResult; onCreate must call readIntentExtras before setupViews because the views
 * read registerRecord, color and the ID card fields.
 */
public class ValidateRegisterPhone extends AppCompatActivity {

    /**
     * Created by requestPhoneCode and dismissed by PhoneCodeTask or RelationsConfirmTask; it stays
     * null until the first code request, which is why every dismiss checks for null.
     */
    private ProgressDialog progressDialog;
    private RegisterModel registerRecord;
    private TextView messageView;
    private EditText phoneField;
    /**
     * phone is the normalized number written by classifyPhone, not the raw text typed; idCard
     * comes from the "cedula" extra or is derived from barcode; color is a hex string passed to
     * Color.parseColor.
     */
    private String phone, idCard, barcode, color;

    /**
     * These first/second pairs are used only for the family-relations record: carnets and ID cards
     * come from the intent, while codes and phones are filled as each confirmation code arrives
     * and cleared when a confirmation is cancelled.
     */
    private String firstCarnet, secondCarnet;
    private String firstIdCard, secondIdCard;
    private String firstCode, secondCode;
    private String firstPhone, secondPhone;

    /**
     * Zero means no location was passed; requests and extras include lat/lon only when both values
     * are nonzero.
     */
    private double latitude, longitude;

    /**
     * Requires a non-null registerRecord, which onCreate guarantees before calling this.
     */
    private void setupViews() {

        setContentView(R.layout.special_validate_phone);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView imageView = findViewById(R.id.toolbar_back);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                // The back arrow leaves with RESULT_CANCELED and no result intent.
                setResult(RESULT_CANCELED);
                ValidateRegisterPhone.this.finish();
            }
        });
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(40);
        imageView.setImageDrawable(icon);

        TextView textView = findViewById(R.id.textView_title);
        // Falls back to the global color when color is null or empty; the block at the end of this
        // method sets the title color again together with the button tint.
        textView.setTextColor((color == null || color.isEmpty()) ?
                getResources().getColor(R.color.global) : Color.parseColor(color));
        textView.setText(HtmlParser.parse(registerRecord.title).text());

        messageView = findViewById(R.id.textView18);

        // When a barcode was passed, readIntentExtras never reads the "cedula" extra, so idCard is
        // derived from the barcode here using the record's config.
        if(barcode != null)
            idCard = AppUtils.extractCedula(barcode, registerRecord.config);

        // Chooses which ID card's cached name to look up: idCard when it is set, otherwise the
        // first relative while valCoder is false, otherwise the second relative; with none of them
        // set the name stays empty.
        NameRecord nameRecord = (idCard != null) ?
                DatabaseProvider.getInstance(this).getDao().findNameRecord(idCard) :
                (firstIdCard != null && !valCoder) ?
                        DatabaseProvider.getInstance(this).getDao().findNameRecord(firstIdCard) :
                        secondIdCard != null ?
                                DatabaseProvider.getInstance(this).getDao().findNameRecord(secondIdCard) : null;

            // Only two record ids get a custom message; for any other id messageView keeps the
            // text it has from the layout.
            if (registerRecord.id
                    .contentEquals(getString(R.string.relaciones_familiares))){
                String name = "";

                if(nameRecord != null){
                    name = nameRecord.name;
                }else{
                    // With no cached name the message below is shown with an empty name, and
                    // NameLookupTask replaces it if the service answers op 1.
                    RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(), "obtenerNameRelacionesFamiliares", ServiceRequest.RequestPriority.MEDIUM,
                            this.getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"));
                }

                // capitalizeFully lowercases the name and capitalizes each word, and replace
                // collapses double spaces, so "JOSE  PEREZ" becomes "Jose Perez"; the first
                // relative's ID card follows the name.
                messageView.setText(
                        Html.fromHtml(getString(R.string.relaciones_familiares_telefono) +
                        " <b>" +
                                WordUtils.capitalizeFully(name).replace("  ", " ") +
                        "</b> " +
                        firstIdCard +
                        "."));
            }else if(registerRecord.id.contentEquals(getString(R.string.validar_telefono_usuario))){
                String name = "";

                if(nameRecord != null){
                    name = nameRecord.name;
                }else{
                    RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(), "obtenerNameRelacionesFamiliares", ServiceRequest.RequestPriority.MEDIUM,
                            this.getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"));
                }

                messageView.setText(
                        Html.fromHtml(
                                getString(R.string.patria_phone_info1) + 
                                        " <b>" +
                                                WordUtils.capitalizeFully(name).replace("  ", " ") +
                                        "</b> " +
                                getString(R.string.patria_phone_info2)));
            }

        phoneField = findViewById(R.id.editText_phone);
        phoneField.requestFocus();

        FloatingActionButton button = findViewById(R.id.button_continue);
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The text goes to validatePhone as typed, without trimming; an empty field shows
                // campos_empty and keeps the input focusable.
                if (!phoneField.getText().toString().isEmpty()) {
                    ValidateRegisterPhone.this.validatePhone(phoneField.getText().toString());
                } else {
                    Toast.makeText(ValidateRegisterPhone.this, ValidateRegisterPhone.this.getString(R.string.campos_empty), Toast.LENGTH_SHORT).show();
                    phoneField.setFocusable(true);
                }
            }
        });
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_rigth);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconDrawable.setSizeDp(28);
        button.setImageDrawable(iconDrawable);

        // Tapping the background hides the soft keyboard.
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.content_layout);
        mainLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(ValidateRegisterPhone.this);
            }
        });
        
        // Reapplies the screen color to the title and tints the continue button with the same
        // color, or with the global color when none is set.
        if(color == null){
            button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
            textView.setTextColor(getResources().getColor(R.color.global));
        }else{
            textView.setTextColor(Color.parseColor(color));
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
        }
    }

    /**
     * Reads the record id, location, barcode, color and ID card extras; it must run before
     * setupViews and any request, since they all read these fields.
     */
    private void readIntentExtras() {

        String registerId = getIntent().getStringExtra("registerModelId");
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);
        barcode = getIntent().getStringExtra("codebar");
        color = getIntent().getStringExtra("color");

        // The barcode takes precedence, so "cedula" is read only when no barcode was passed.
        if(barcode == null)
            idCard = getIntent().getStringExtra("cedula");

        // May return null when the record id is not in the local database; onCreate then shows
        // register_expired and finishes.
        registerRecord = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerId);
        phone = "";

        // The codes and phones start as empty strings because PhoneCodeTask uses an empty
        // firstCode to decide that a new code belongs to the first relative.
        if(registerRecord != null && registerRecord.id.contentEquals(getString(R.string.relaciones_familiares))){
            firstIdCard = getIntent().getStringExtra("cedula1");
            secondIdCard = getIntent().getStringExtra("cedula2");
            firstCarnet = getIntent().getStringExtra("carnet1");
            secondCarnet = getIntent().getStringExtra("carnet2");
            firstCode = "";
            firstPhone = "";
            secondCode = "";
            secondPhone = "";
        }

        // When no color was passed, it is chosen from the record type: type 1, type 2 and every
        // other type each get their own fixed color.
        if(registerRecord != null && (color == null || color.isEmpty())){
            switch (registerRecord.type){
                case 1:
                    color = "#9276cb";
                    break;
                case 2:
                    color = "#e18d07";
                    break;
                default:
                    color = "#e12907";
                    break;
            }
        }

    }

    /**
     * Only result 1 sends a code request; every other result shows a toast and leaves the user on
     * the field. The chosen string resource id is held as decimal text and parsed back to an int
     * for getString.
     */
    private void validatePhone(String phone) {
        String rid = "";

        switch(this.classifyPhone(phone)) {
            case 0:
                rid = R.string.telefono_user_existe + "";
                break;
            case 1:
                this.requestPhoneCode();
                return;
            case 2:
                rid = R.string.validate_phone + "";
                break;
            case -1:
            default:
                rid = R.string.validate_phone_dont_know + "";
                break;
        }

        Toast.makeText(this, this.getString(Integer.parseInt(rid)), Toast.LENGTH_SHORT).show();
        this.phoneField.setFocusable(true);
    }

    // 0: phone already registered, 1: valid, 2: invalid format, -1: not recognised
    private int classifyPhone(String phone) {
        // Checks for duplicates only when the record is not family relations. It reads the stored
        // extra info for this record and ID card, splits its "telefono" value on commas, and
        // treats a match as already registered, either as typed or with "0" prepended to a
        // 10-digit entry. It then checks the format and writes the normalized number into
        // this.phone, even when the result is 2.
        String phoneList[] = new String[0];

        if(!registerRecord.id.contentEquals(getString(R.string.relaciones_familiares))) {
            String phoneBD = "";

            if(barcode != null)
                phoneBD = DatabaseProvider.getInstance(this).getDao().getExtraInfo(registerRecord.id, AppUtils.extractCedula(barcode, registerRecord.config));
            else
                phoneBD = DatabaseProvider.getInstance(this).getDao().getExtraInfo(registerRecord.id, idCard);

            // A stored value that does not parse as JSON is ignored, which leaves phoneList empty
            // so the duplicate check is skipped.
            try{
                JSONObject json = new JSONObject(phoneBD);

                if(json.has("telefono"))
                    phoneList = json.getString("telefono").split(",");
            }catch (JSONException e){}

            // Both branches apply the same two match rules; a single stored number is simply
            // checked without the loop.
            if(phoneList.length > 1){
                for(String l: phoneList){
                    if(phone.length() == 10 && l.contentEquals("0" + phone))
                        return 0;

                    if(l.contentEquals(phone))
                        return 0;
                }
            }else if(phoneList.length == 1){
                if(phone.length() == 10 && phoneList[0].contentEquals("0" + phone))
                    return 0;

                if(phoneList[0].contentEquals(phone))
                    return 0;
            }
        }

        // A 10-digit number without the leading zero gets one prepended, so "4141234567" is stored
        // and validated as "04141234567".
        if (phone.length() == 10 && phone.charAt(0) != '0') {
                this.phone = "0" + phone;
                if (!AppUtils.isValidPhone("0" + phone))
                    return 2;


                return 1;
        } else if (phone.length() <= 0 || phone.length() > 11 || phone.charAt(0) != '0') {
            return -1;
        } else {
            this.phone = phone;
            if (!AppUtils.isValidPhone(phone)) {
                return 2;
            }
            return 1;
        }
    }

    /**
     * Shows a progress dialog and enqueues a PhoneCodeTask. The endpoint depends on the record:
     * bono_transferir and family relations use one path and every other record uses the general
     * code path. The request tag includes the normalized phone.
     */
    private void requestPhoneCode(){
        ServiceRequest serviceRequest;
        RequestManager requestManager;

        progressDialog = ProgressDialog.show(this,
                getString(R.string.load_data_prog_title),
                getString(R.string.sending_register), true);
        progressDialog.setCancelable(true);
        
        if(registerRecord.id
                .contentEquals(getString(R.string.bono_transferir)) ||
                registerRecord.id
                        .contentEquals(getString(R.string.relaciones_familiares))){
            requestManager = RequestManager.getInstance();
            serviceRequest = new ServiceRequest(new PhoneCodeTask(), "ValidateRegisterPatriaPhone" + phone,
                    ServiceRequest.RequestPriority.MEDIUM,
                    this.getResources().getString(R.string.service_url) + "patria/validar/telefono/principal");
        }else{
            requestManager = RequestManager.getInstance();
            serviceRequest = new ServiceRequest(new PhoneCodeTask(), "ValidateRegisterPhone" + phone,
                    ServiceRequest.RequestPriority.MEDIUM,
                    this.getResources().getString(R.string.service_url) + "registro/especial/obtener/codigo/telefono");
        }

        requestManager.enqueue(serviceRequest);
    }

    // true while the second relative's phone is being validated
    private boolean valCoder = false;
    /**
     * Handles only request code 573, the code used to start CodigoConfirm. For bono_transferir the
     * child's result is passed through and the activity finishes. For family relations it never
     * finishes here: a failure clears the current relative's data, the first success moves on to
     * the second relative, and the second success sends the final confirmation. For other records,
     * OK shows a success toast; any result other than OK or CANCELED returns without finishing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 573)
            return;

        if (registerRecord.id.contentEquals(getString(R.string.bono_transferir))) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
        } else if (registerRecord.id.contentEquals(getString(R.string.relaciones_familiares))){
            // Clearing the current relative's code matters because PhoneCodeTask tests whether
            // firstCode is empty to decide which relative the next code belongs to; the user stays
            // on the screen and can enter the number again.
            if(resultCode != RESULT_OK){
                if(!valCoder){
                    firstCode = "";
                    firstPhone = "";
                }else{
                    secondCode = "";
                    secondPhone = "";
                }
                return;
            }

            if(!valCoder){
                // After the first relative is confirmed, the message switches to the second
                // relative, using the cached name or a NameLookupTask; this text is plain, not
                // HTML.
                NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(secondIdCard);

                String name = "";

                if(nameRecord != null){
                    name = nameRecord.name;
                }else{
                    RequestManager.getInstance()
                            .enqueue(new ServiceRequest(new NameLookupTask(),
                                "ObtenerNameRelacionesFamiliares",
                                ServiceRequest.RequestPriority.MEDIUM,
                                this.getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"));
                }

                messageView.setText(getString(R.string.relaciones_familiares_telefono) + " " +
                        WordUtils.capitalizeFully(name) + " " +
                        secondIdCard + ".");
                phoneField.setText("");
                // From here on, buildPhoneCodeRequest and buildNameRequest use the second
                // relative's carnet and ID card.
                valCoder = true;

            }else if(valCoder){
                //segunda llamada
                RequestManager.getInstance()
                        .enqueue(new ServiceRequest(new RelationsConfirmTask(),
                                "RelacionesFamiliaresOK" + firstIdCard + secondIdCard,
                                ServiceRequest.RequestPriority.MEDIUM,
                                this.getResources().getString(R.string.service_url) + "patria/confirmar/parentesco"));

                // Resetting valCoder returns the screen to the first-relative state while
                // RelationsConfirmTask runs; that task sets the result and finishes the activity.
                valCoder = false;
            }

            return;
        } else {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.validationTelefUserSuccess), Toast.LENGTH_SHORT).show();
                // Returns the launching intent as the result data, so the caller gets its own
                // extras back.
                setResult(RESULT_OK, this.getIntent());
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
            } else {
                return;
            }
        }

        // Reached only for bono_transferir, and for other records when the result was OK or
        // CANCELED.
        ValidateRegisterPhone.this.finish();
    }

    /**
     * The record must load before any view is built; when it is missing the activity finishes at
     * once without calling setupViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        if(registerRecord == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            ValidateRegisterPhone.this.finish();
            return;
        }

        setupViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Runs on the background side of NameLookupTask and posts to its first parameter. The session
     * fields screenname ("P" plus the user id), token and timestamp match the other request
     * builders. It also sets the idCard field from the barcode as a side effect. The ID card is
     * chosen in the same order as in setupViews, so the second relative's name is requested once
     * valCoder is true.
     */
    private HttpResponse buildNameRequest(String... params) {

        Map<String,String> serviceRequestData = new HashMap<>();
        serviceRequestData.put("screenname", "P" + AppSession.getInstance().user.id);
        serviceRequestData.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        serviceRequestData.put("current_timestamp", AppUtils.getCurrentTimestamp());

        if(barcode != null){
            serviceRequestData.put("carnet", barcode);
            idCard = AppUtils.extractCedula(barcode, registerRecord.config);
        }

        if(idCard != null)
            serviceRequestData.put("cedula", idCard);
        else{
            if(firstIdCard != null && !valCoder)
                serviceRequestData.put("cedula", firstIdCard);
            else if(secondIdCard != null)
                serviceRequestData.put("cedula", secondIdCard);
        }

        serviceRequestData.put("rid", registerRecord.id);

        return new HttpClient().post(params[0], serviceRequestData);
    }

    /**
     * Posts the normalized phone with the record id and the ID card it belongs to. For family
     * relations, valCoder selects the first or second relative's carnet and ID card; otherwise the
     * barcode, or the idCard field, is used. The local idCard shadows the field.
     */
    private HttpResponse buildPhoneCodeRequest(String... param){

        Map<String, String> serviceRequestData = new HashMap<>();
        serviceRequestData.put("screenname", "P" + AppSession.getInstance().user.id);
        serviceRequestData.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        serviceRequestData.put("current_timestamp", AppUtils.getCurrentTimestamp());
        serviceRequestData.put("telefono", this.phone);
        serviceRequestData.put("id", registerRecord.id);
        String idCard;

        if(!registerRecord.id.contentEquals(getString(R.string.relaciones_familiares))) {
            if (barcode != null) {
                serviceRequestData.put("carnet", barcode);
                idCard = AppUtils.extractCedula(barcode, registerRecord.config);
            } else
                idCard = this.idCard;
        }else{
            if(!valCoder){
                serviceRequestData.put("carnet", firstCarnet);
                idCard = firstIdCard;
            }else {
                serviceRequestData.put("carnet", secondCarnet);
                idCard = secondIdCard;
            }
        }

        serviceRequestData.put("cedula", idCard);

        return new HttpClient().post(param[0], serviceRequestData);
    }

    /**
     * Builds the final family-relations confirmation with both relatives' ID cards and carnets.
     * Their phones and codes go as a JSON string in "datos" under t1, cd1, t2 and cd2, and lat/lon
     * are added only when both are nonzero. "telefono" carries this.phone, which by then holds the
     * last number classified.
     */
    private HttpResponse buildRelationsRequest(String... param){

        Map<String, String> serviceRequestData = new HashMap<>();
        serviceRequestData.put("screenname", "P" + AppSession.getInstance().user.id);
        serviceRequestData.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        serviceRequestData.put("current_timestamp", AppUtils.getCurrentTimestamp());
        serviceRequestData.put("telefono", this.phone);
        serviceRequestData.put("id", registerRecord.id);
        serviceRequestData.put("cedula", firstIdCard);
        serviceRequestData.put("ce2", secondIdCard);
        serviceRequestData.put("carnet", firstCarnet);
        serviceRequestData.put("ca2", secondCarnet);

        if(latitude != 0 && longitude != 0){
            serviceRequestData.put("lat", String.valueOf(latitude));
            serviceRequestData.put("lon", String.valueOf(longitude));
        }

        JSONObject datos = new JSONObject();

        try{
            datos.put("t1", firstPhone);
            datos.put("cd1", firstCode);
            datos.put("t2", secondPhone);
            datos.put("cd2", secondCode);
        }catch (JSONException e){}

        serviceRequestData.put("datos", datos.toString());
        serviceRequestData.put("fecha", AppUtils.getCurrentDate());

        return new HttpClient().post(param[0], serviceRequestData);
    }

    /**
     * Sends the code request and decides what happens next from the service's op value.
     */
    private class PhoneCodeTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... param) {
            return ValidateRegisterPhone.this.buildPhoneCodeRequest(param);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
                if (result.statusCode == 200 || result.statusCode == 400 ||
                        result.statusCode == 401) {

                    if (result.statusCode == 401) {
                        if (ValidateRegisterPhone.this.progressDialog != null
                                && ValidateRegisterPhone.this.progressDialog.isShowing()) {
                            ValidateRegisterPhone.this.progressDialog.dismiss();
                        }
                        return;
                    }

                    try {
                        Context baseContext;
                        String text;
                        JSONObject json = new JSONObject(result.body);

                        switch (json.getInt("op")) {
                            case 0:
                                if (registerRecord.id
                                        .contentEquals(getString(R.string.bono_transferir))) {

                                    baseContext = ValidateRegisterPhone.this.getBaseContext();
                                    text = getString(R.string.FAILS_telfono_patria);
                                } else {

                                    baseContext = ValidateRegisterPhone.this.getBaseContext();
                                    text = getString(R.string.FAILS);
                                }

                                Toast.makeText(
                                        baseContext,
                                        text,
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 5:

                                Toast.makeText(
                                        ValidateRegisterPhone.this,
                                        getResources().getString(R.string.FAILS_telfono_patria),
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 4:
                            case 7:

                                // The confirmation screen gets the decoded code (when "c" is
                                // present), the normalized phone, the ID card and carnet, the
                                // location when known, and the record id.
                                Intent validateCodeActivity = new Intent(ValidateRegisterPhone.this, CodigoConfirm.class);

                                if (json.has("c"))
                                    validateCodeActivity.putExtra("code", AppUtils.decode(json.getString("c")));
                                validateCodeActivity.putExtra("telf", phone);

                                String idCard = "";

                                if (barcode != null) {
                                    validateCodeActivity.putExtra("carnet", barcode);
                                    idCard = AppUtils.extractCedula(barcode, registerRecord.config);
                                } else
                                    idCard = ValidateRegisterPhone.this.idCard;

                                validateCodeActivity.putExtra("cedula", idCard);

                                if (latitude != 0 && longitude != 0) {
                                    validateCodeActivity.putExtra("lat", latitude);
                                    validateCodeActivity.putExtra("lon", longitude);
                                }

                                if(color != null){
                                    // Copies the screen color into the record's config field cp
                                    // before CodigoConfirm is launched.
                                    registerRecord.config.cp = color;
                                }

                                validateCodeActivity.putExtra("registerModelId", registerRecord.id);

                                // For family relations the code is assigned by whether firstCode
                                // is already set: the first code received goes to the first
                                // relative and the next one to the second. The cedula and carnet
                                // extras are then replaced with that relative's values. Here "c"
                                // is read without a has check, so an answer without it ends in the
                                // catch below.
                                if(registerRecord.id
                                        .contentEquals(getString(R.string.relaciones_familiares))){

                                    if(!firstCode.isEmpty() && !firstCode.contentEquals("")){
                                        secondCode = AppUtils.decode(json.getString("c"));
                                        secondPhone = phone;
                                        idCard = secondIdCard;
                                        validateCodeActivity.putExtra("cedula", idCard);
                                        validateCodeActivity.putExtra("carnet", secondCarnet);
                                    }else{
                                        firstCode = AppUtils.decode(json.getString("c"));
                                        firstPhone = phone;
                                        idCard = firstIdCard;
                                        validateCodeActivity.putExtra("cedula", idCard);
                                        validateCodeActivity.putExtra("carnet", firstCarnet);
                                    }
                                }

                                // The result returns through onActivityResult under request code
                                // 573.
                                startActivityForResult(validateCodeActivity, 573);
                                break;
                            default:

                                break;
                        }
                    } catch (Exception e) {
                        Toast.makeText(ValidateRegisterPhone.this, ValidateRegisterPhone.this.getString(R.string.service_error), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(ValidateRegisterPhone.this, ValidateRegisterPhone.this.getString(R.string.service_error), Toast.LENGTH_LONG).show();
                }

            if (ValidateRegisterPhone.this.progressDialog != null
                    && ValidateRegisterPhone.this.progressDialog.isShowing()) {
                ValidateRegisterPhone.this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the person's name when none is cached and rewrites the message with it.
     */
    private class NameLookupTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return ValidateRegisterPhone.this.buildNameRequest(params);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();

            // Only op 1 changes the view. A 401 status, other ops, other statuses and parse errors
            // all leave the message as it was. Unlike setupViews, this message does not append the
            // ID card number.
            if (result.statusCode == 200 || result.statusCode == 400 ||
                    result.statusCode == 401) {

                if (result.statusCode == 401)
                    return;

                try{
                    JSONObject json = new JSONObject(result.body);

                    switch (json.getInt("op")){
                        case 1:
                            if(registerRecord.id
                                    .contentEquals(getString(R.string.relaciones_familiares))){
                                messageView.setText(Html.fromHtml(
                                        getString(R.string.relaciones_familiares_telefono) + " <b>" +
                                        WordUtils.capitalizeFully(json.getString("nombres")).replace("  ", " ") +
                                        "</b>."));
                            }else if(registerRecord.id
                                    .contentEquals(getString(R.string.validar_telefono_usuario))){
                                messageView.setText(Html.fromHtml(
                                        getString(R.string.patria_phone_info1) + " <b>" +
                                        WordUtils.capitalizeFully(json.getString("nombres")).replace("  ", " ") +
                                        "</b> " + getString(R.string.patria_phone_info2)));
                            }

                            break;
                        default:
                            break;
                    }

                }catch (Exception e){}
            }
        }
    }

    /**
     * Sends the final confirmation for both relatives and closes the screen whatever the outcome.
     */
    private class RelationsConfirmTask extends ServiceTask{
        @Override
        protected HttpResponse doInBackground(String... params) {
            return ValidateRegisterPhone.this.buildRelationsRequest(params);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();

            // Only status 200 counts as success and returns RESULT_OK; any other status returns
            // RESULT_CANCELED. The activity finishes in both cases, and any progress dialog still
            // showing is dismissed afterwards.
            if(result.statusCode == 200){
                Toast.makeText(ValidateRegisterPhone.this, getText(R.string.relaciones_familiares_ok), Toast.LENGTH_SHORT).show();
                ValidateRegisterPhone.this.setResult(Activity.RESULT_OK);
            }else{
                ValidateRegisterPhone.this.setResult(Activity.RESULT_CANCELED);
            }

            ValidateRegisterPhone.this.finish();

            if (ValidateRegisterPhone.this.progressDialog != null
                    && ValidateRegisterPhone.this.progressDialog.isShowing()) {
                ValidateRegisterPhone.this.progressDialog.dismiss();
            }
        }
    }

}
