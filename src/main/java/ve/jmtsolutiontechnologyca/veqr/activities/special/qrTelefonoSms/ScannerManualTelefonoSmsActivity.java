/*
 * Lets the user type an identity number or a configured code instead of scanning one, checks it,
 * looks up a holder name, asks for confirmation and hands the value back to the caller as the
 * activity result. onCreate runs loadIntentData to read extras and the register model, then
 * setupViews builds the screen for one of three modes: an EAN code for reports or the mercado
 * model, a free code checked by the model's regex, or a cedula with a letter type. The accept icon
 * and the floating button both run validateAndLookup, which goes through readCedulaInput,
 * validateInput and resolveName. resolveName either reads a cached name or starts NombresTask, and
 * both paths end in showConfirmDialog and then returnResult. The fields name, cedula and
 * cedulaType are written by the input and lookup steps and read later by the dialog and the
 * result.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegexScannerManualModel;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import java.util.regex.Pattern;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

/*
* Entrada manual de la cédula o del código; resuelve el nombre asociado antes de confirmar.
* */

public class ScannerManualTelefonoSmsActivity extends AppCompatActivity {
    /**
     * Parallel lists filled from two resource arrays: the picker shows the label at an index and
     * stores the value at the same index, so both arrays must have the same length and order.
     */
    private List<String> cedulaTypeLabels;
    private List<String> cedulaTypeValues;

    /**
     * Holder name for the confirm dialog and the result; an empty string means unknown, and
     * returnResult then leaves out the "name" extra.
     */
    private String name;
    /**
     * Letter prefix of the cedula, "V" by default, changed by the picker or switched to "E" for
     * large numbers; only used when the model has no regex configuration.
     */
    private String cedulaType;
    /**
     * In cedula mode this is the number without its letter, zero-padded to 8 characters; in regex
     * mode it is the raw code, which validateInput may rewrite with a prefix and padding.
     */
    private String cedula;
    private String eanCode;

    private EditText cedulaTypeEdit;
    private EditText cedulaEdit;
    private EditText codeEdit;

    /**
     * Set only when the intent carries "idreporte"; its colour and description style the screen
     * when fromQrReport is true.
     */
    private Report reporte;
    /**
     * Required for everything else: onCreate closes the screen when it is null, and
     * config.regexManualModel (null selects cedula mode), config.cp (colour string) and type drive
     * both layout and validation.
     */
    private RegisterModel registerModel;
    private Boolean fromQrReport;
    /**
     * Stays "" unless onActivityResult receives request 8924 with RESULT_OK; returnResult always
     * sends it.
     */
    private String extraInfo;
    /**
     * Non-cancelable spinner shown while NombresTask runs; closed in onPostExecute, or in
     * onDestroy if the screen goes away first.
     */
    private ProgressDialog progressDialog;

    /**
     * Background name lookup. doInBackground passes params[0] as the URL and params[1] as the
     * identifier to postNameRequest. onPostExecute runs on the UI thread, stores a found name in
     * the local database, and always shows the confirm dialog.
     */
    private class NombresTask extends ServiceTask
    {
        /**
         * Becomes true only when the server answers 200 with op == 1 and the record is stored;
         * otherwise name is reset so no stale value is shown.
         */
        boolean saved = false;

        @Override
        protected HttpResponse doInBackground(String... params) {
            return postNameRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse)
        {
            super.finishTask();

            // A non-200 status, a body that is not JSON, a missing key or an op other than 1 all
            // leave saved false; the user still gets the dialog, only without a name.
            if (httpResponse.statusCode == 200)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(httpResponse.body);
                    int op = jsonObject.getInt("op");

                    if (op == 1)
                    {
                        name = jsonObject.getString("nombres");
                        NameRecord nameRecord = new NameRecord();
                        // The key stored here is built the same way as the lookup key in
                        // validateAndLookup: the bare cedula in regex mode (already prefixed by
                        // validateInput) or type plus number otherwise. Because they match,
                        // findNameRecord finds it next time without the network.
                        nameRecord.cedula = registerModel.config.regexManualModel != null ? cedula : cedulaType + cedula;
                        nameRecord.name = name;
                        nameRecord.date = AppUtils.getCurrentDateTime();

                        // Caches the name so a later entry of the same number is answered from the
                        // database in resolveName.
                        DatabaseProvider.getInstance(ScannerManualTelefonoSmsActivity.this).getDao().insertNameRecord(nameRecord);
                        saved = true;
                    }
                }
                catch (Exception e) {}
            }

            if (!saved)
            {
                name = "";
            }

            // Any exception thrown while dismissing the spinner is ignored, so the confirm dialog
            // is still attempted.
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {}

            showConfirmDialog(0);
        }
    }

    /**
     * Chooses where the name comes from. A network lookup happens only when there is no cached
     * record, or it has an empty name, and the network is up. Otherwise the cached name is used,
     * or "" if there is none, and the dialog opens at once. In regex mode with isCedula other than
     * 1 no name is shown, so the dialog opens directly.
     */
    private void resolveName(String cedulaOrPhone)
    {
        // The cache is read before the mode is known, so it is queried even on the path that
        // ignores it.
        NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedulaOrPhone);
        RegexScannerManualModel regexCode = null;
        regexCode = registerModel.config.regexManualModel;

        if (regexCode != null)
        {
            if (regexCode.isCedula != 1)
            {
                //No es una cédula: solo se pide la confirmación
                showConfirmDialog(0);
            }
            else
            {
                //Debemos buscar el nombre en BD o en el servicio y luego Mostrar el Diseño
                if ((nameRecord == null || nameRecord.name.isEmpty()) && AppUtils.isNetworkAvailable(this))
                {
                    // The spinner cannot be cancelled, so the user cannot accept twice while the
                    // request is in flight; NombresTask closes it.
                    progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.checking_data), true);
                    progressDialog.setCancelable(false);

                    // The request key is "obtenerName" plus the identifier, and the URL is the
                    // service_url resource joined with the names path; the identifier travels as
                    // the task's second parameter.
                    RequestManager.getInstance().enqueue(new ServiceRequest(new NombresTask(), "obtenerName" + cedulaOrPhone,
                            ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", cedulaOrPhone));

                } else {
                    // When offline with no cached record, the name is cleared.
                    if (nameRecord != null) {
                        name = nameRecord.name;
                    } else {
                        name = "";
                    }
                    showConfirmDialog(0);
                }
            }
        } else {
            // With no regex model the input is always a cedula, so it uses the same
            // cache-or-network choice as the isCedula branch above.
            if ((nameRecord == null || nameRecord.name.isEmpty()) && AppUtils.isNetworkAvailable(this))
            {
                progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.checking_data), true);
                progressDialog.setCancelable(false);

                RequestManager.getInstance().enqueue(new ServiceRequest(new NombresTask(), "obtenerName" + cedulaOrPhone,
                        ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", cedulaOrPhone));

            } else {
                if (nameRecord != null) {
                    name = nameRecord.name;
                } else {
                    name = "";
                }
                    showConfirmDialog(0);
            }
        }
    }

    /**
     * Reached only from the accept button of the confirm dialog.
     */
    private void confirmAndReturn() {
        returnResult();
    }

    /**
     * Order matters: validateInput can rewrite cedula in regex mode, so the lookup key is built
     * only after it. Example in cedula mode: type V and typed 1234567 give cedula "01234567" and
     * key "V01234567".
     */
    private void validateAndLookup() {
        readCedulaInput();
        if (!validateInput())
            return;
        String cedulaOrPhone = registerModel.config.regexManualModel == null ? cedulaType + cedula : cedula;
        resolveName(cedulaOrPhone);
    }

    /**
     * Left-pads with zeros to 8 characters and leaves longer input unchanged; "123456" becomes
     * "00123456" and an empty field becomes "00000000".
     */
    private String padCedula(String cedulaWithoutType) {
        int cedulaMinimumLength = 8;

        while (cedulaWithoutType.length() < cedulaMinimumLength) {
            cedulaWithoutType = "0" + cedulaWithoutType;
        }

        return cedulaWithoutType;
    }

    /**
     * The regex mode reads the code field unpadded, because its format is defined by the
     * configured expression and not by the cedula rules.
     */
    private void readCedulaInput() {
        cedula = registerModel.config.regexManualModel == null
                ? padCedula(cedulaEdit.getText().toString())
                : codeEdit.getText().toString();
    }

    /**
     * Must run before setupViews, which reads the label lists, fromQrReport, reporte and
     * registerModel set here.
     */
    private void loadIntentData() {
        String[] array = getResources().getStringArray(R.array.cedula_type_array);
        cedulaTypeLabels = new ArrayList<String>(Arrays.asList(array));

        array = getResources().getStringArray(R.array.cedula_type_array_value);
        cedulaTypeValues = new ArrayList<String>(Arrays.asList(array));

        // True switches the screen to EAN code entry, and accepting then skips the cedula flow.
        fromQrReport = getIntent().getBooleanExtra("from_qr_reporte", false);

        // Defaults are set on every creation, so a new entry starts with type V, no name and no
        // extra info.
        cedulaType = "V";
        extraInfo = "";
        name = "";
        Double lat = getIntent().getDoubleExtra("lat",0);
        Double lon = getIntent().getDoubleExtra("lon",0);

        // May give null; onCreate then shows the register_expired message and finishes before any
        // view is built.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));

        eanCode = "";

        /*SI VIENEN DESDE LA ACTIVIDAD DE REPORTE*/
        String idreporte = getIntent().getStringExtra("idreporte");

        if (idreporte != null) reporte = DatabaseProvider.getInstance(this).getDao().getReport(idreporte);
        // The extra setup runs only in the PLUS edition and only when the model's config.vhlf is
        // non-zero.
        if (AppConfig.edition == AppUtils.Edition.PLUS) {
            if (registerModel != null && registerModel.config.vhlf != 0) {
                initPlusFeatures();
            }
        }
    }

    private void initPlusFeatures() {
    }

    /**
     * In regex mode the expression is tested with find(), which accepts a match anywhere in the
     * input unless the expression is anchored. For a cedula it then normalises the value: a
     * missing V or E prefix is taken from AppUtils.getCedulaPrefix, then the digits after the
     * first character are padded to 8. Any exception during normalising is ignored, and the input
     * still counts as valid.
     */
    @SuppressLint("DefaultLocale")
    private boolean validateInput() {
        /* primero, validar cedula/RIF con expresion regular
         * de lo contrario...
         * */
        if (registerModel.config.regexManualModel != null) {
            //validate using regex expression
            if (Pattern.compile(registerModel.config.regexManualModel.expression).matcher(cedula).find()) {
                try {
                    if (registerModel.config.regexManualModel.isCedula == 1) {
                        // For regex cedulas, a value without a V or E prefix gets the letter from
                        // AppUtils.getCedulaPrefix.
                        if (cedula.charAt(0) != 'V' && cedula.charAt(0) != 'E') {
                            String noCedula = AppUtils.getCedulaPrefix(cedula).concat(cedula);
                            cedula = noCedula;
                        }
                        // A letter plus 8 digits is 9 characters, so only shorter values are
                        // padded; for example "V123456" becomes "V" + "00123456" = "V00123456".
                        // %08d pads but never cuts, so longer numbers are left as they are.
                        if (cedula.length() < 9) {
                            //Rellena el número con ceros hasta 8 dígitos
                            String dosDigitos = cedula.substring(0, 1).concat(String.format("%08d", Integer.valueOf(cedula.substring(1))));
                            cedula = dosDigitos;
                        }
                    }
                } catch (Exception e) {
                }
                return true;
            } else {
                AppUtils.showMessage(this, getString(R.string.validate_general));
                codeEdit.requestFocus();
                return false;
            }
        } else {
            // In cedula mode the check is done by AppUtils.isValidCedula on the separate type and
            // padded number; on failure focus goes back to the number field.
            if (AppUtils.isValidCedula(cedulaType, cedula)) {
                return true;
            } else {
                AppUtils.showMessage(this, getString(R.string.validate_cedula));
                cedulaEdit.requestFocus();
                return false;
            }
        }
    }

    /**
     * Writes the result into the intent that started this screen and returns it with RESULT_OK.
     * "cedula" is type plus number in cedula mode, or the value as normalised by validateInput.
     * "name" is sent only when it is non-empty, and "extra_info" is always sent, possibly as "".
     */
    private void returnResult() {
        if (registerModel.config.regexManualModel == null)
            getIntent().putExtra("cedula", cedulaType + cedula);
        else
            getIntent().putExtra("cedula", cedula);
        if (!name.isEmpty()) {
            getIntent().putExtra("name", name);
        }
        getIntent().putExtra("extra_info", extraInfo);

        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Builds and styles the screen and assigns cedulaTypeEdit, cedulaEdit and codeEdit;
     * validateAndLookup reads those fields, so it only works after this has run.
     */
    private void setupViews() {
        setContentView(R.layout.scanner_manual_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView toolbar_back = findViewById(R.id.toolbar_back);
        IconDrawable iconDrawableBack = new IconDrawable(this);
        iconDrawableBack.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawableBack.setColor(getResources().getColor(R.color.textColor));
        iconDrawableBack.setSizeDp(36);
        toolbar_back.setImageDrawable(iconDrawableBack);
        toolbar_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The back icon cancels without a value.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ImageView imageView_qr = findViewById(R.id.imageView_qr);
        IconDrawable iconDrawableQr = new IconDrawable(this);
        iconDrawableQr.setIcon(IconResources.Icon.ic_scaner_lite);
        // Color.parseColor throws on a string it cannot parse, so reporte.color and config.cp must
        // hold valid colour strings whenever they are non-empty.
        if (fromQrReport){
            if(reporte != null && reporte.color != null && !reporte.color.isEmpty()) {
                iconDrawableQr.setColor(ColorStateList.valueOf(Color.parseColor(reporte.color)).getDefaultColor());
            }
            else {
                iconDrawableQr.setColor(getResources().getColor(R.color.global));
            }
        }
        else
        {
            if (registerModel.config.cp.isEmpty())
            {
                iconDrawableQr.setColor(getResources().getColor(R.color.global));
            } else {
                iconDrawableQr.setColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            }
        }

        iconDrawableQr.setSizeDp(36);
        imageView_qr.setImageDrawable(iconDrawableQr);
        imageView_qr.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Result code 3 is neither RESULT_OK (-1) nor RESULT_CANCELED (0); what it means
                // is up to the calling activity.
                setResult(3);
                finish();
            }
        });

        ImageView toolbar_accept = findViewById(R.id.toolbar_accept);
        IconDrawable iconDrawableAccept = new IconDrawable(this);
        iconDrawableAccept.setIcon(IconResources.Icon.ic_check);
        iconDrawableAccept.setColor(getResources().getColor(R.color.textColor));
        iconDrawableAccept.setSizeDp(36);
        toolbar_accept.setImageDrawable(iconDrawableAccept);
        // The toolbar check and the floating button below use the same rule: report mode or the
        // mercado model submits the EAN field, and any other model runs the cedula or code flow.
        toolbar_accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (fromQrReport){
                    EditText editText_codeEan = findViewById(R.id.editText_codeEan);
                    eanCode = editText_codeEan.getText().toString();
                    submitEanCode(eanCode);
                }
                else {
                    if(registerModel.id.contentEquals(getString(R.string.mercado))){
                        EditText editText_codeEan = findViewById(R.id.editText_codeEan);
                        eanCode = editText_codeEan.getText().toString();
                        submitEanCode(eanCode);
                    }
                    else {
                        validateAndLookup();
                    }
                }
            }
        });

        FloatingActionButton floatingActionButton = findViewById(R.id.floatingAddButton);
        floatingActionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (fromQrReport){
                    EditText editText_codeEan = findViewById(R.id.editText_codeEan);
                    eanCode = editText_codeEan.getText().toString();
                    submitEanCode(eanCode);
                }
                else {
                    if (registerModel.id.contentEquals(getString(R.string.mercado))) {
                        EditText editText_codeEan = findViewById(R.id.editText_codeEan);
                        eanCode = editText_codeEan.getText().toString();
                        submitEanCode(eanCode);
                    }
                    else {
                        validateAndLookup();
                    }
                }
            }
        });

        cedulaTypeEdit = (EditText) findViewById(R.id.cedulaType_edit);
        // Returning false leaves the touch unconsumed, so the click listener still opens the
        // picker after focus is taken.
        cedulaTypeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cedulaTypeEdit.requestFocus();
                return false;
            }
        });

        // Opens the type picker with the labels; the chosen item's value is put into both the
        // field and cedulaType, so the two stay in step.
        cedulaTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(ScannerManualTelefonoSmsActivity.this);

                SpinnerAdapter adapterPickup = new SpinnerAdapter(ScannerManualTelefonoSmsActivity.this, R.layout.adapter_spinner_row, cedulaTypeLabels, cedulaTypeLabels.get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(ScannerManualTelefonoSmsActivity.this);

                builder.setTitle(Html.fromHtml("<font color='#70d1c5'>" + getString(R.string.cedulatype_default) + "</font>"));

                builder.setAdapter(adapterPickup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(item));
                        cedulaType = cedulaTypeValues.get(item);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The field shows the first value of the array, while cedulaType keeps the "V" set in
        // loadIntentData until the user picks or the watcher changes it.
        cedulaTypeEdit.setText(cedulaTypeValues.get(0));

        cedulaEdit = (EditText) findViewById(R.id.editText_cedula);
        codeEdit = (EditText) findViewById(R.id.editText_code);

        // Numbers of 80,000,000 and above switch the type to "E"; typing 85000000 selects E. A
        // smaller number never switches the type back.
        cedulaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputStr = s.toString();
                if (inputStr.isEmpty())
                    return;
                int cedulaInt = Integer.parseInt(inputStr);
                if (cedulaInt >= 80000000) {
                    // If the values array has no "E", indexOf gives -1 and the type is left
                    // unchanged.
                    int cedulaTypeIndex = cedulaTypeValues.indexOf("E");
                    if (cedulaTypeIndex != -1) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(cedulaTypeIndex));
                        cedulaType = cedulaTypeValues.get(cedulaTypeIndex);
                        return;
                    }
                }
            }
        });

        TextView textView_header_title = (TextView) findViewById(R.id.textView_header_title);
        TextView textView_header_description = (TextView) findViewById(R.id.textView_header_description);

        if (fromQrReport){
            if(reporte != null && reporte.color != null && !reporte.color.isEmpty()) {
                ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(reporte.color));
                floatingActionButton.setBackgroundTintList(colorSL);
                textView_header_title.setTextColor(colorSL.getDefaultColor());
                IconDrawable iconDrawableUser = new IconDrawable(this);
                iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                iconDrawableUser.setColor(colorSL.getDefaultColor());
                iconDrawableUser.setSizeDp(36);
                imageView_qr.setImageDrawable(iconDrawableUser);
            }
            else {
                floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                textView_header_title.setTextColor(getResources().getColor(R.color.global));
                IconDrawable iconDrawableUser = new IconDrawable(this);
                iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                iconDrawableUser.setColor(getResources().getColor(R.color.global));
                iconDrawableUser.setSizeDp(36);
                imageView_qr.setImageDrawable(iconDrawableUser);
            }
        }
        else
        {
            // Colours follow the model type: 1 personal, 2 special (the familia model recolours
            // only the icon), 0 global, and any other value the grupo colour. A non-empty
            // config.cp replaces the default colour. The default label sits before case 0, but
            // Java still matches case 0 exactly, so the order does not matter.
            switch (registerModel.type) {
                case 1:

                    if (registerModel.config.cp.isEmpty())
                    {
                        floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        textView_header_title.setTextColor(getResources().getColor(R.color.personal));
                        IconDrawable iconDrawableUser = new IconDrawable(this);
                        iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                        iconDrawableUser.setColor(getResources().getColor(R.color.personal));
                        iconDrawableUser.setSizeDp(36);
                        imageView_qr.setImageDrawable(iconDrawableUser);
                    } else {
                        ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        floatingActionButton.setBackgroundTintList(colorSL);
                        textView_header_title.setTextColor(colorSL.getDefaultColor());
                        IconDrawable iconDrawableUser = new IconDrawable(this);
                        iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                        iconDrawableUser.setColor(getResources().getColor(R.color.personal));
                        iconDrawableUser.setSizeDp(36);
                        imageView_qr.setImageDrawable(iconDrawableUser);
                    }

                    textView_header_title.setText(R.string.main_personal);
                    break;
                case 2:

                    if (registerModel.config.cp.isEmpty())
                    {
                        if(registerModel.id.contentEquals(getString(R.string.familia))) {
                            IconDrawable iconDrawableUser = new IconDrawable(this);
                            iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                            iconDrawableUser.setColor(getResources().getColor(R.color.special_familia));
                            iconDrawableUser.setSizeDp(36);
                            imageView_qr.setImageDrawable(iconDrawableUser);
                        } else {
                            floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                            textView_header_title.setTextColor(getResources().getColor(R.color.special));
                            IconDrawable iconDrawableUser = new IconDrawable(this);
                            iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                            iconDrawableUser.setColor(getResources().getColor(R.color.special));
                            iconDrawableUser.setSizeDp(36);
                            imageView_qr.setImageDrawable(iconDrawableUser);
                        }
                    } else {
                        ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        floatingActionButton.setBackgroundTintList(colorSL);
                        textView_header_title.setTextColor(colorSL.getDefaultColor());
                    }

                    textView_header_title.setText(R.string.main_global);
                    break;
                default:

                    if (registerModel.config.cp.isEmpty())
                    {
                        floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        textView_header_title.setTextColor(getResources().getColor(R.color.special_grupo));
                        IconDrawable iconDrawableUser = new IconDrawable(this);
                        iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                        iconDrawableUser.setColor(getResources().getColor(R.color.special_grupo));
                        iconDrawableUser.setSizeDp(36);
                        imageView_qr.setImageDrawable(iconDrawableUser);
                    } else {
                        ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        floatingActionButton.setBackgroundTintList(colorSL);
                        textView_header_title.setTextColor(colorSL.getDefaultColor());
                        IconDrawable iconDrawableUser = new IconDrawable(this);
                        iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                        iconDrawableUser.setColor(colorSL.getDefaultColor());
                        iconDrawableUser.setSizeDp(36);
                        imageView_qr.setImageDrawable(iconDrawableUser);
                    }

                    break;
                case 0:

                    if (registerModel.config.cp.isEmpty())
                    {
                        floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        textView_header_title.setTextColor(getResources().getColor(R.color.global));
                    } else {
                        ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        floatingActionButton.setBackgroundTintList(colorSL);
                        textView_header_title.setTextColor(colorSL.getDefaultColor());
                    }
                    IconDrawable iconDrawableUser = new IconDrawable(this);
                    iconDrawableUser.setIcon(IconResources.Icon.ic_scaner_lite);
                    iconDrawableUser.setColor(getResources().getColor(R.color.global));
                    iconDrawableUser.setSizeDp(36);
                    imageView_qr.setImageDrawable(iconDrawableUser);

                    textView_header_title.setText(R.string.main_global);
                    break;
            }
        }

        // Report mode and the mercado model show the EAN block and hide the cedula block. A regex
        // model then hides both blocks and shows the code field, so for a mercado model with a
        // regex the code field is the one visible.
        if (fromQrReport){
            textView_header_description.setText(HtmlParser.parse(reporte.description).text());
            textView_header_title.setText(getString(R.string.reportes));
            findViewById(R.id.ll_code_ean).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_cedula).setVisibility(View.GONE);
        }
        else {

            if(registerModel.id.contentEquals(getString(R.string.mercado))) {
                textView_header_title.setText(getString(R.string.reportes));
                findViewById(R.id.ll_code_ean).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_cedula).setVisibility(View.GONE);
            }

            RegexScannerManualModel regexCode = null;
            regexCode = registerModel.config.regexManualModel;

            if (regexCode != null) {
                TextInputLayout til_code = findViewById(R.id.til_code);
                til_code.setHint(regexCode.text);

                // typeKeyboard values 0 to 5 pick a keyboard (text, number, phone, email,
                // password, signed decimal); any other value keeps the layout's own input type.
                switch (regexCode.typeKeyboard) {
                    case 0:

                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                    case 1:

                        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 2:

                        codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case 3:

                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case 4:

                        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                    case 5:

                        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                }
                findViewById(R.id.ll_code_ean).setVisibility(View.GONE);
                findViewById(R.id.ll_cedula).setVisibility(View.GONE);
                findViewById(R.id.ll_code).setVisibility(View.VISIBLE);

                if (regexCode != null) {
                    // A limit of 0 means no length filter is set.
                    if (regexCode.limitesCaracteres != 0) {
                        codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(regexCode.limitesCaracteres)});
                    }
                }
            }

            textView_header_description.setText(HtmlParser.parse(registerModel.description).text());
        }
    }

    /**
     * Builds the custom confirm dialog; only action 0 fills in the title, message and image, so
     * any other action would show empty texts and no image. The message shows only the code for
     * regex non-cedula models, and otherwise the name in title case plus the value, e.g. "JUAN
     * PEREZ" shows as "Juan Perez". An empty name leaves just the value in brackets.
     */
    private void showConfirmDialog(final int action) {
        // The name lookup can finish after the user has left, so no dialog is built for a
        // finishing activity.
        if (isFinishing()) {
            return;
        }

        final AlertDialog tempDialog;
        final AlertDialog dialog;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_layout, null);

        View lay_img = view.findViewById(R.id.lay_img);
        lay_img.setVisibility(View.GONE);

        View lay_text = view.findViewById(R.id.lay_text);
        lay_text.setVisibility(View.VISIBLE);

        LinearLayout button_accept_t = (LinearLayout) view.findViewById(R.id.button_accept_t);
        LinearLayout button_cancel_t = (LinearLayout) view.findViewById(R.id.button_cancel_t);
        button_cancel_t.setVisibility(View.VISIBLE);

        String message = "";
        String title = "";
        int imageId = 0;

        switch (action) {
            case 0:

                RegexScannerManualModel regexCode = null;
                regexCode = registerModel.config.regexManualModel;

                if (regexCode != null) {
                    if (regexCode.isCedula != 1) {
                        message = getString(R.string.manual_confirm_general) + " (" + cedula + ") ?";
                        title = getString(R.string.confirm);
                        imageId = R.drawable.info_ico;
                    } else {
                        message = (getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(name) + " (") + cedula + ") ?";
                        title = getString(R.string.confirm);
                        imageId = R.drawable.info_ico;
                    }
                } else {
                    message = (getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(name) + " (") + (cedulaType + cedula) + ") ?";
                    title = getString(R.string.confirm);
                    imageId = R.drawable.info_ico;
                }
                break;
        }

        TextView textView_title = (TextView) view.findViewById(R.id.textView_title);
        textView_title.setText(title);

        // The accept button and title use the same type-and-cp colour scheme as the screen header.
        switch (registerModel.type) {
            case 1:

                if (registerModel.config.cp.isEmpty()) {
                    button_accept_t.setBackgroundColor(getResources().getColor(R.color.personal));
                    textView_title.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    button_accept_t.setBackgroundColor(colorSL.getDefaultColor());
                    textView_title.setTextColor(colorSL);
                }
                break;
            case 2:

                if (registerModel.config.cp.isEmpty()) {
                    button_accept_t.setBackgroundColor(getResources().getColor(R.color.special));
                    textView_title.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    button_accept_t.setBackgroundColor(colorSL.getDefaultColor());
                    textView_title.setTextColor(colorSL);
                }
                break;
            default:

                if (registerModel.config.cp.isEmpty()) {
                    button_accept_t.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    textView_title.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    button_accept_t.setBackgroundColor(colorSL.getDefaultColor());
                    textView_title.setTextColor(colorSL);
                }
                break;
            case 0:

                if (registerModel.config.cp.isEmpty()) {
                    button_accept_t.setBackgroundColor(getResources().getColor(R.color.global));
                    textView_title.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList colorSL = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    button_accept_t.setBackgroundColor(colorSL.getDefaultColor());
                    textView_title.setTextColor(colorSL);
                }
                break;
        }

        TextView textView_message = (TextView) view.findViewById(R.id.textView_message);
        // The message goes through Html.fromHtml, so the name and code are read as HTML text.
        textView_message.setText(Html.fromHtml(message));
        ImageView imageView_img = (ImageView) view.findViewById(R.id.imageView_img);
        if (imageId != 0) {
            imageView_img.setImageResource(imageId);
        } else {
            imageView_img.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Not cancelable: only the two buttons close it, so accepting is always an explicit tap.
        builder.setCancelable(false);

        dialog = builder.create();
        tempDialog = dialog;

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        button_accept_t.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v)
            {
                // Accepting closes the dialog and returns the result, which also finishes this
                // activity.
                dialog.dismiss();

                if (action == 0)
                {
                    tempDialog.dismiss();
                    confirmAndReturn();
                }
            }
        });

        button_cancel_t.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v)
            {
                // Cancel only closes the dialog; the input stays as typed, so the user can correct
                // it and accept again.
                dialog.dismiss();
            }
        });
    }

    /**
     * Accepts 5 to 15 digits only: "7501234" passes, while "1234" and "12a45" show code_fail and
     * keep the screen open. A valid code is returned as the "eanCode" extra with RESULT_OK.
     */
    private void submitEanCode(String code){
        String onlyNumbers = "^[0-9]{5,15}$";

        if (!code.matches(onlyNumbers)) {
            AppUtils.showMessage(this, getString(R.string.code_fail));
            return;
        }
        getIntent().putExtra("eanCode", code);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Runs on the task's background thread and needs a logged-in AppSession user. It posts a form
     * with screenname ("P" plus the user id), a token from AppUtils.generateToken, the current
     * timestamp, the identifier as "cedula", an empty "carnet" and the model id as "rid".
     */
    private HttpResponse postNameRequest(String url, String cedulaOrPhone)
    {
        String currentUser = "P" + AppSession.getInstance().user.id;
        String imeiCode= AppUtils.generateToken(ScannerManualTelefonoSmsActivity.this, AppSession.getInstance().user.id, "P");
        String current_timestamp= AppUtils.getCurrentTimestamp();

        Map<String, String> params = new HashMap<String, String>();

        params.put("screenname", currentUser);
        params.put("token", imeiCode);
        params.put("current_timestamp", current_timestamp);
        params.put("cedula", cedulaOrPhone);
        params.put("carnet", "");
        params.put("rid", registerModel.id);

        HttpClient httpClient = new HttpClient();

        HttpResponse httpResponse = httpClient.post(url, params);

        return httpResponse;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8924 brings back extra information. RESULT_OK stores "extra_info" and returns
        // the whole result at once, which needs data and its extras to be non-null. A cancel only
        // shows extra_info_need and keeps the screen open.
        if (requestCode == 8924) {
            if (resultCode == RESULT_OK) {
                extraInfo = data.getExtras().getString("extra_info");
                returnResult();
            } else if (resultCode == RESULT_CANCELED) {
                AppUtils.showMessage(this, getString(R.string.extra_info_need));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing register model ends the screen before setupViews, which would otherwise read
        // the null model's config.
        super.onCreate(savedInstanceState);
        loadIntentData();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
    }

    @Override
    protected void onDestroy() {

        // Closes the spinner if NombresTask has not finished yet, so it is not left on a destroyed
        // activity; errors while closing it are ignored.
        super.onDestroy();

        try
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {}
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event on this screen resets the shared InactivityTimer.
        InactivityTimer.getInstance().reset();
    }
}
