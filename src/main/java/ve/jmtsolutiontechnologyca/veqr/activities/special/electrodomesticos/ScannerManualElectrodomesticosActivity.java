/*
 * Lets the user type an identity number (cedula) by hand, or a free-form code when the loaded
 * register carries a manual regex model, and hands it back to the calling activity. onCreate loads
 * the register named by the intent's "registerModelId" and builds the screen. The check icon and
 * the floating button both run submitInput, which reads the field, validates and normalizes it,
 * and then calls lookupName. lookupName uses a cached name, or fetches one through NameLookupTask
 * when the cache has none and the network is up. A confirmation dialog follows, and accepting it
 * fills the intent extras and finishes with RESULT_OK. cedulaPrefix, inputValue and personName are
 * shared state that these steps read and rewrite in that order.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

import java.util.regex.Pattern;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

/*
 * Actividad de captura manual de cédula para registros Electrodomesticos.
 *
 */
public class ScannerManualElectrodomesticosActivity extends AppCompatActivity {

    /**
     * Shown while the remote name lookup runs; NameLookupTask.onPostExecute dismisses it, and
     * onDestroy dismisses it again if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Loaded once in loadRegistration; when it is null, onCreate finishes before setupViews, so
     * every other method assumes it is non-null. Its config.regexManualModel switches the whole
     * screen between cedula mode (null) and code mode (non-null).
     */
    private RegisterModel registerInfo;
    private EditText cedulaTypeEdit;
    private EditText cedulaEdit;
    private EditText codeEdit;
    /**
     * Starts as "V" and is changed by the type picker and by the text watcher; in cedula mode it
     * is prepended to inputValue for the lookup, the cache key, the dialog and the returned
     * "cedula" extra.
     */
    private String cedulaPrefix;
    /**
     * Parallel to cedulaTypeLabels: the picker displays labels but reads this list with the same
     * position, so both string arrays must be in the same order.
     */
    private List<String> cedulaTypeValues;
    private List<String> cedulaTypeLabels;
    /**
     * An empty string means no name is known; returnResult only adds the "name" extra when this is
     * non-empty.
     */
    private String personName;
    /**
     * Set to empty in loadRegistration and sent back unchanged as "extra_info".
     */
    private String extraInfo;
    /**
     * Set by readInputValue and possibly rewritten by validateInput, so it must be read after
     * validation when building keys or results.
     */
    private String inputValue;

    /**
     * Rellena con ceros a la izquierda hasta 8 caracteres
     *
     * @param code String
     * @return String
     */
    private String padCedula(String code) {
        // Prepends one zero per pass until eight characters are reached; "12345" becomes
        // "00012345", and input of eight or more characters is returned unchanged.
        while (code.length() < 8) {
            code = "0" + code;
        }
        return code;
    }

    /**
     * Obtiene el valor ingresado por el usuario
     */
    private void readInputValue() {
        // In cedula mode the digits are zero-padded so that prefix plus value has a fixed width;
        // in code mode the raw text is taken as typed.
        if (registerInfo.config.regexManualModel == null) {
            inputValue = padCedula(cedulaEdit.getText().toString());
        } else {
            inputValue = codeEdit.getText().toString();
        }
    }

    /**
     * Carga los datos de la aplicación
     */
    private void loadRegistration() {
        // Get cedula prefix array and convert it to an "ArrayList"
        String[] temp_cedula_value = this.getResources().getStringArray(R.array.cedula_type_array);
        // Labels are what the picker dialog shows, while the values from the second array are what
        // is stored as the prefix.
        cedulaTypeLabels = new ArrayList<>(Arrays.asList(temp_cedula_value));
        String[] temp_cedulaType = this.getResources().getStringArray(R.array.cedula_type_array_value);
        cedulaTypeValues = new ArrayList<>(Arrays.asList(temp_cedulaType));
        // Resets the per-entry state before the register is read.
        cedulaPrefix = "V";
        extraInfo = "";
        personName = "";
        // Obtiene el registro
        registerInfo = ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    /**
     * Valida el valor ingresado usando la expresión regular personalizada
     * o la validación estándar de cédula.
     *
     * @return Boolean
     */
    @SuppressLint("DefaultLocale")
    private boolean validateInput() {
        // Code mode: the configured expression must find a match somewhere in the input, since
        // find() is used rather than a full match.
        if (registerInfo.config.regexManualModel != null) {
            // Evalúa la expresión regular configurada para este registro
            if (!Pattern.compile(registerInfo.config.regexManualModel.expression).matcher(inputValue).find()) {
                // Shows the generic validation message and focuses the code field; returning false
                // stops submitInput before any lookup.
                AppUtils.showMessage(ScannerManualElectrodomesticosActivity.this, getString(R.string.validate_general));
                codeEdit.requestFocus();
                return false;
            }
            // Cédula: agrega el prefijo si falta y rellena el número a 8 dígitos
            try {
                // For cedula-style codes, a missing V or E prefix is supplied by
                // AppUtils.getCedulaPrefix and the numeric tail is zero-padded to eight digits;
                // with a returned prefix P, "12345" becomes "P12345" and then "P00012345".
                if (registerInfo.config.regexManualModel.isCedula == 1) {
                    if (inputValue.charAt(0) != 'V' && inputValue.charAt(0) != 'E') {
                        inputValue = AppUtils.getCedulaPrefix(inputValue).concat(inputValue);
                    }
                    // Only values shorter than nine characters are reformatted, so an already
                    // padded prefix plus eight digits is left alone.
                    if (inputValue.length() < 9) {
                        // Any exception in this block, such as charAt on an empty value or
                        // parseInt on a non-numeric tail, is swallowed, leaving inputValue as it
                        // stood at that point.
                        inputValue = inputValue.substring(0, 1) + String.format("%08d", Integer.parseInt(inputValue.substring(1)));
                    }
                }
            } catch (Exception ignored) {
            }
            // Code mode reports success once the expression matched, whether or not the
            // normalization above completed.
            return true;
        } else {
            // Validación estándar de cédula
            if (AppUtils.isValidCedula(cedulaPrefix, inputValue)) {
                // Cedula mode: AppUtils.isValidCedula checks the padded number together with the
                // currently selected prefix.
                return true;
            } else {
                // On failure the cedula field regains focus so the user can correct it.
                AppUtils.showMessage(this, getString(R.string.validate_cedula));
                cedulaEdit.requestFocus();
                return false;
            }
        }
    }

    /**
     * Retorna los datos a la actividad anterior mediante el Intent.
     */
    private void returnResult() {
        // In cedula mode inputValue holds no prefix and needs it added; in code mode any prefix
        // was already added by validateInput.
        if (registerInfo.config.regexManualModel == null) {
            getIntent().putExtra("cedula", cedulaPrefix + inputValue);
        } else {
            getIntent().putExtra("cedula", inputValue);
        }
        // The "name" extra is left out entirely when no name was found or cached.
        if (!personName.isEmpty()) {
            getIntent().putExtra("name", personName);
        }
        getIntent().putExtra("extra_info", extraInfo);
        // The intent that started this activity is reused, so the caller receives its original
        // extras together with the ones added here.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Configura todos los componentes de la interfaz de usuario.
     */
    private void setupViews() {
        // The layout has to be set before any findViewById call below.
        setContentView(R.layout.scanner_manual_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView btnBack = findViewById(R.id.toolbar_back);
        IconDrawable iconDrawableBack = new IconDrawable(this);
        iconDrawableBack.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawableBack.setColor(getResources().getColor(R.color.textColor));
        iconDrawableBack.setSizeDp(36);
        btnBack.setImageDrawable(iconDrawableBack);
        // The back arrow cancels without returning any value.
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ImageView btnQR = findViewById(R.id.imageView_qr);
        IconDrawable iconDrawableQR = new IconDrawable(this);
        iconDrawableQR.setIcon(IconResources.Icon.ic_scaner_lite);
        iconDrawableQR.setColor(getResources().getColor(R.color.global));
        iconDrawableQR.setSizeDp(36);
        btnQR.setImageDrawable(iconDrawableQR);
        // The scanner icon finishes with result code 3, distinct from RESULT_OK and
        // RESULT_CANCELED, so the caller can tell it apart from both.
        btnQR.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(3);
                finish();
            }
        });
        ImageView btnOK = findViewById(R.id.toolbar_accept);
        IconDrawable iconDrawableOK = new IconDrawable(this);
        iconDrawableOK.setIcon(IconResources.Icon.ic_check);
        iconDrawableOK.setColor(getResources().getColor(R.color.textColor));
        iconDrawableOK.setSizeDp(36);
        btnOK.setImageDrawable(iconDrawableOK);
        // Both the toolbar check and the floating button run the same submit path.
        btnOK.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitInput();
            }
        });
        FloatingActionButton floatingAddButton = findViewById(R.id.floatingAddButton);
        floatingAddButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitInput();
            }
        });
        // Tipo de cédula (V/E)
        cedulaTypeEdit = findViewById(R.id.cedulaType_edit);
        // Returning false lets the touch continue to the click listener, so a single tap both
        // focuses the field and opens the picker.
        cedulaTypeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cedulaTypeEdit.requestFocus();
                return false;
            }
        });
        cedulaTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(ScannerManualElectrodomesticosActivity.this);
                // The keyboard is hidden first so the picker dialog is not covered by it.
                SpinnerAdapter spinnerAdapter = new SpinnerAdapter(ScannerManualElectrodomesticosActivity.this, R.layout.adapter_spinner_row, cedulaTypeLabels, cedulaTypeLabels.get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(ScannerManualElectrodomesticosActivity.this);
                builder.setTitle(Html.fromHtml("<font color='#70d1c5'>" + getString(R.string.cedulatype_default) + "</font>"));
                builder.setAdapter(spinnerAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen position writes the value (not the label) into both the field
                        // and cedulaPrefix.
                        cedulaTypeEdit.setText(cedulaTypeValues.get(item));
                        cedulaPrefix = cedulaTypeValues.get(item);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // The field starts by showing the first value; cedulaPrefix keeps the "V" set in
        // loadRegistration until the picker or the watcher changes it.
        cedulaTypeEdit.setText(cedulaTypeValues.get(0));
        // Campo cédula numérica
        cedulaEdit = findViewById(R.id.editText_cedula);
        codeEdit = findViewById(R.id.editText_code);
        // Only afterTextChanged does work; the other two callbacks are required by the interface.
        cedulaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Numbers from 80000000 upward switch the prefix to "E" when "E" is among the
                // values; typing "80000001" selects E, and a later lower number does not switch it
                // back.
                if (!text.isEmpty() && Integer.parseInt(text) >= 80000000) {
                    int position_int = cedulaTypeValues.indexOf("E");
                    if (position_int != -1) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(position_int));
                        cedulaPrefix = cedulaTypeValues.get(position_int);
                    }
                }
            }
        });
        // Configura el color del encabezado según el tipo de registro
        TextView headerText = findViewById(R.id.textView_header_title);
        TextView headerText2 = findViewById(R.id.textView_header_description);
        IconDrawable iconDrawableHeader;
        // Colors the floating button, header text and scanner icon by register type; a non-empty
        // config.cp color string overrides the resource color.
        switch (registerInfo.type) {
            case 0: // Global
                if (!registerInfo.config.cp.isEmpty()) {
                    // Color.parseColor turns a string such as "#70d1c5" into the tint used for
                    // both the button and the header text.
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    floatingAddButton.setBackgroundTintList(colorState);
                    headerText.setTextColor(colorState.getDefaultColor());
                } else {
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    headerText.setTextColor(getResources().getColor(R.color.global));
                }
                iconDrawableHeader = new IconDrawable(this);
                iconDrawableHeader.setIcon(IconResources.Icon.ic_scaner_lite);
                iconDrawableHeader.setColor(getResources().getColor(R.color.global));
                iconDrawableHeader.setSizeDp(36);
                // Replaces the scanner icon drawable set earlier with one colored for this type.
                btnQR.setImageDrawable(iconDrawableHeader);
                headerText.setText(R.string.main_global);
                break;
            case 1: // Personal
                if (!registerInfo.config.cp.isEmpty()) {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    floatingAddButton.setBackgroundTintList(colorState);
                    headerText.setTextColor(colorState.getDefaultColor());
                } else {
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    headerText.setTextColor(getResources().getColor(R.color.personal));
                }
                iconDrawableHeader = new IconDrawable(this);
                iconDrawableHeader.setIcon(IconResources.Icon.ic_scaner_lite);
                iconDrawableHeader.setColor(getResources().getColor(R.color.personal));
                iconDrawableHeader.setSizeDp(36);
                btnQR.setImageDrawable(iconDrawableHeader);
                headerText.setText(R.string.main_personal);
                break;
            // Type 2 with a cp color leaves the scanner icon as set earlier; without one, the
            // register whose id equals R.string.familia only recolors the icon and keeps the
            // layout's button and header colors.
            case 2: // Especial
                if (!registerInfo.config.cp.isEmpty()) {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    floatingAddButton.setBackgroundTintList(colorState);
                    headerText.setTextColor(colorState.getDefaultColor());
                } else {
                    iconDrawableHeader = new IconDrawable(this);
                    iconDrawableHeader.setIcon(IconResources.Icon.ic_scaner_lite);
                    if (registerInfo.id.contentEquals(getString(R.string.familia))) {
                        iconDrawableHeader.setColor(getResources().getColor(R.color.special_familia));
                    } else {
                        floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        headerText.setTextColor(getResources().getColor(R.color.special));
                        iconDrawableHeader.setColor(getResources().getColor(R.color.special));
                    }
                    iconDrawableHeader.setSizeDp(36);
                    btnQR.setImageDrawable(iconDrawableHeader);
                }
                headerText.setText(R.string.main_global);
                break;
            // Every type above 2 lands here; this branch sets no header title, so the layout's
            // text stays.
            default: // Especial-Grupo
                iconDrawableHeader = new IconDrawable(this);
                iconDrawableHeader.setIcon(IconResources.Icon.ic_scaner_lite);
                if (!registerInfo.config.cp.isEmpty()) {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    floatingAddButton.setBackgroundTintList(colorState);
                    headerText.setTextColor(colorState.getDefaultColor());
                    iconDrawableHeader.setColor(colorState.getDefaultColor());
                } else {
                    floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    headerText.setTextColor(getResources().getColor(R.color.special_grupo));
                    iconDrawableHeader.setColor(getResources().getColor(R.color.special_grupo));
                }
                iconDrawableHeader.setSizeDp(36);
                btnQR.setImageDrawable(iconDrawableHeader);
                break;
        }
        // Code mode: the hint comes from the regex model, and typeKeyboard picks the keyboard,
        // with 1 numeric, 2 phone, 3 email, 4 password and 5 signed decimal.
        if (registerInfo.config.regexManualModel != null) {
            TextInputLayout til = findViewById(R.id.til_code);
            til.setHint(registerInfo.config.regexManualModel.text);
            if (registerInfo.config.regexManualModel.typeKeyboard != 0) {
                if (registerInfo.config.regexManualModel.typeKeyboard == 1) {
                    codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (registerInfo.config.regexManualModel.typeKeyboard == 2) {
                    codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (registerInfo.config.regexManualModel.typeKeyboard == 3) {
                    codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (registerInfo.config.regexManualModel.typeKeyboard == 4) {
                    codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (registerInfo.config.regexManualModel.typeKeyboard == 5) {
                    codeEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                }
            } else {
                // A typeKeyboard of 0 gives plain text with sentence capitalization; values above
                // 5 leave the layout's input type untouched.
                codeEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            }
            // Only the code row stays visible, matching readInputValue, which reads codeEdit in
            // this mode.
            findViewById(R.id.ll_code_ean).setVisibility(View.GONE);
            findViewById(R.id.ll_cedula).setVisibility(View.GONE);
            findViewById(R.id.ll_code).setVisibility(View.VISIBLE);
            // A limit of 0 means no length filter is installed.
            if (registerInfo.config.regexManualModel.limitesCaracteres != 0) {
                codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(registerInfo.config.regexManualModel.limitesCaracteres)});
            }
        }
        // The description line shows the register's date field with any HTML reduced to plain
        // text.
        headerText2.setText(HtmlParser.parse(registerInfo.date).text());
    }

    /**
     * Muestra un diálogo personalizado para confirmar o informar sobre un mensaje.
     *
     * @param mode int
     */
    private void showConfirmDialog(final int mode) {
        // Skips the dialog when the activity is closing, for instance when a late network result
        // arrives after the screen was left.
        if (isFinishing()) return;
        // Only mode 0 fills these; any other mode leaves an empty title and message, and image 0
        // hides the picture.
        int image = 0;
        String title = "";
        String message = "";
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View dialogLayout = inflater.inflate(R.layout.dialog_layout, null);
        // <editor-fold desc="Ocultar imágenes y configurar botones">
        ImageView imageImageView = dialogLayout.findViewById(R.id.imageView_img);
        View imageLayout = dialogLayout.findViewById(R.id.lay_img);
        // The picture area is hidden and the text area with both buttons is shown.
        imageLayout.setVisibility(View.GONE);
        View textLayout = dialogLayout.findViewById(R.id.lay_text);
        textLayout.setVisibility(View.VISIBLE);
        LinearLayout buttonAcceptText = dialogLayout.findViewById(R.id.button_accept_t);
        LinearLayout buttonCancelText = dialogLayout.findViewById(R.id.button_cancel_t);
        buttonCancelText.setVisibility(View.VISIBLE);
        final TextView textViewTitle = dialogLayout.findViewById(R.id.textView_title);
        final TextView messageTextView = dialogLayout.findViewById(R.id.textView_message);
        // </editor-fold>
        switch (mode) {
            case 0:
                // Cedula-style entries show the name in title case, e.g. "JUAN PEREZ" becomes
                // "Juan Perez"; with no name only the number appears in parentheses.
                if (registerInfo.config.regexManualModel == null || registerInfo.config.regexManualModel.isCedula == 1) {
                    // In cedula mode the prefix has to be added here, while in regex cedula mode
                    // inputValue already contains it.
                    if (registerInfo.config.regexManualModel == null) {
                        message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(personName) + " (" + cedulaPrefix + inputValue + ") ?";
                    } else {
                        message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(personName) + " (" + inputValue + ") ?";
                    }
                    image = R.drawable.info_ico;
                    title = getString(R.string.confirm);
                } else {
                    // Non-cedula codes are confirmed with the general wording and the code alone.
                    message = getString(R.string.manual_confirm_general) + " (" + inputValue + ") ?";
                    title = getString(R.string.confirm);
                    image = R.drawable.info_ico;
                }
                break;
        }
        // Accept button and title use the same per-type colors as the header, again overridden by
        // a non-empty cp.
        switch (registerInfo.type) {
            case 0: // Global
                if (registerInfo.config.cp.isEmpty()) {
                    buttonAcceptText.setBackgroundColor(getResources().getColor(R.color.global));
                    textViewTitle.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    buttonAcceptText.setBackgroundColor(colorState.getDefaultColor());
                    textViewTitle.setTextColor(colorState);
                }
                break;
            case 1: // Personal
                if (registerInfo.config.cp.isEmpty()) {
                    buttonAcceptText.setBackgroundColor(getResources().getColor(R.color.personal));
                    textViewTitle.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    buttonAcceptText.setBackgroundColor(colorState.getDefaultColor());
                    textViewTitle.setTextColor(colorState);
                }
                break;
            case 2: // Especial
                if (registerInfo.config.cp.isEmpty()) {
                    buttonAcceptText.setBackgroundColor(getResources().getColor(R.color.special));
                    textViewTitle.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    buttonAcceptText.setBackgroundColor(colorState.getDefaultColor());
                    textViewTitle.setTextColor(colorState);
                }
                break;
            default: // Grupo
                if (registerInfo.config.cp.isEmpty()) {
                    buttonAcceptText.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    textViewTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(registerInfo.config.cp));
                    buttonAcceptText.setBackgroundColor(colorState.getDefaultColor());
                    textViewTitle.setTextColor(colorState);
                }
                break;
        }
        textViewTitle.setText(title);
        // The message is parsed as HTML, so the name and code text are rendered as markup.
        messageTextView.setText(Html.fromHtml(message));
        if (image != 0) {
            imageImageView.setImageResource(image);
        } else {
            imageImageView.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        // Not cancelable: only the two buttons below can close it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // The window background is made transparent so only the inflated layout's own shape is
        // visible; the window exists only after create().
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // Accepting in mode 0 closes the dialog and returns the result, which finishes the
        // activity.
        buttonAcceptText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                switch (mode) {
                    case 0:
                        dialog.dismiss();
                        finishWithResult();
                        break;
                }
            }
        });
        // Cancel only closes the dialog, leaving the user on the form to edit and submit again.
        buttonCancelText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Solicita al servicio el nombre de la persona
     *
     * @param url     String
     * @param cedula: String
     * @return {@link HttpResponse}
     */
    private HttpResponse postNameRequest(String url, String cedula) {
        // Builds the form body: a screen name and a token both derived from the session user's id
        // with the "P" marker, the current timestamp, the cedula, an empty carnet and the register
        // id.
        HashMap<String, String> dataToSend = new HashMap<>();
        dataToSend.put("screenname", "P" + ve.jmtsolutiontechnologyca.veqr.services.AppSession.getInstance().user.id);
        dataToSend.put("token", AppUtils.generateToken(this, ve.jmtsolutiontechnologyca.veqr.services.AppSession.getInstance().user.id, "P"));
        dataToSend.put("current_timestamp", AppUtils.getCurrentTimestamp());
        dataToSend.put("cedula", cedula);
        dataToSend.put("carnet", "");
        dataToSend.put("rid", registerInfo.id);
        // Runs from NameLookupTask.doInBackground, off the UI thread.
        return new HttpClient().post(url, dataToSend);
    }

    /**
     * Lee API para obtener el nombre de acuerdo a la cédula
     *
     * @param cedula: String
     */
    private void lookupName(String cedula) {
        // The local name cache is checked with the same key that NameLookupTask stores under.
        ve.jmtsolutiontechnologyca.veqr.model.NameRecord name = ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        // Non-cedula codes skip name handling entirely and go straight to confirmation.
        if (registerInfo.config.regexManualModel != null && registerInfo.config.regexManualModel.isCedula != 1) {
            showConfirmDialog(0);
            return;
        }
        // The network is queried only when no non-empty cached name exists and a connection is
        // available; offline with no cache, the dialog shows no name.
        if ((name == null || name.name.isEmpty()) && AppUtils.isNetworkAvailable(this)) {
            // The non-cancelable progress dialog blocks further input until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title), getString(R.string.checking_data), true);
            progressDialog.setCancelable(false);
            // NameLookupTask.doInBackground reads params[0] as the URL and params[1] as the
            // cedula; the request key is "obtenerName" followed by the cedula.
            ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest nameRequest = new ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest(new NameLookupTask(), "obtenerName" + cedula, ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", cedula);
            ve.jmtsolutiontechnologyca.veqr.services.RequestManager.getInstance().enqueue(nameRequest);
        } else {
            // A cached record whose name is empty is not copied, so personName keeps its earlier
            // value.
            if (name != null) personName = name.name;
            showConfirmDialog(0);
        }
    }

    /**
     * Finaliza y retorna el resultado a la aplicación principal.
     */
    private void finishWithResult() {
        // Called from the dialog's accept button.
        returnResult();
    }

    /**
     * Envía el valor ingresado para validación.
     */
    private void submitInput() {
        // The order matters: validateInput may rewrite inputValue, so the lookup key must be built
        // after it runs.
        readInputValue();
        if (validateInput()) {
            // The key has the same form NameLookupTask uses for name.cedula, so a name fetched
            // once is found in the cache on later submissions.
            if (registerInfo.config.regexManualModel == null) {
                lookupName(cedulaPrefix + inputValue);
            } else {
                lookupName(inputValue);
            }
        }
    }

    /**
     * Task for name lookup server connections.
     */
    private class NameLookupTask extends ServiceTask {
        /**
         * Stays false unless the server answers op 1, and then decides whether personName is
         * cleared.
         */
        boolean found = false;

        @Override
        protected HttpResponse doInBackground(String... params) {
            // The URL and cedula come from the ServiceRequest built in lookupName.
            return postNameRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            super.finishTask();
            // A non-200 status, a malformed body, a missing field or any op other than 1 leaves
            // found false.
            if (httpResponse.statusCode == 200) {
                try {
                    JSONObject jsonObj = new JSONObject(httpResponse.body);
                    switch (jsonObj.getInt("op")) {
                        case 1: // Name found
                            personName = jsonObj.getString("nombres");
                            // Guarda el nombre encontrado en la base de datos
                            ve.jmtsolutiontechnologyca.veqr.model.NameRecord name = new ve.jmtsolutiontechnologyca.veqr.model.NameRecord();
                            // The cache key is built exactly as in submitInput, prefix included in
                            // cedula mode.
                            if (registerInfo.config.regexManualModel == null) {
                                name.cedula = cedulaPrefix + inputValue;
                            } else {
                                name.cedula = inputValue;
                            }
                            name.name = personName;
                            // The record is stamped with the current date when it is stored.
                            name.date = AppUtils.getCurrentDate();
                            ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider.getInstance(ScannerManualElectrodomesticosActivity.this).getDao().insertNameRecord(name);
                            found = true;
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
            if (!found) {
                // Clears any name left from an earlier entry so the dialog does not show a stale
                // person.
                personName = "";
            }
            // The progress dialog is closed before the confirmation appears, with failures
            // ignored.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // Confirmation is shown whether or not a name was found, so a failed lookup never
            // blocks returning the value.
            showConfirmDialog(0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setupViews, which reads registerInfo and the cedula lists.
        loadRegistration();
        // A register that cannot be loaded shows the expired message and closes without setting up
        // any view.
        if (registerInfo == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog if a lookup is still running when the activity goes away.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reinicia el timer de detección de inactividad.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The framework calls this on each key, touch or trackball event sent to the activity.
        ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer.getInstance().reset();
    }

}
