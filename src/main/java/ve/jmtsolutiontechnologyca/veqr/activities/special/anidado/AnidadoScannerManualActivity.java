/*
 * Lets the user type an identifier by hand instead of scanning it, and hands it back to the
 * calling screen through the activity result. onCreate loads the register, and an optional report,
 * from the local database using intent extras. setupViews then tints the screen and picks which
 * input row is visible: the EAN code row when opened from a report or for the register whose id
 * equals R.string.mercado, the free code row when the register config carries a regexManualModel,
 * and the cedula row otherwise. Accepting an EAN code checks its digits and returns it at once. A
 * cedula or code goes through readCedulaInput, validateInput and fetchName, then a confirmation
 * dialog whose accept button calls returnResult, with the fields cedula, cedulaPrefix and name
 * carrying state between those steps.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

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
import java.util.regex.Pattern;

import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;
import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.RegexScannerManualModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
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
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

/**
 * Activity result contract: RESULT_CANCELED from the back arrow, result code 3 from the QR icon,
 * and RESULT_OK with either an "eanCode" extra or the "cedula", "name" and "extra_info" extras.
 */
public class AnidadoScannerManualActivity extends AppCompatActivity {

    /**
     * Looked up by the "registerModelId" extra; when no record is found, onCreate finishes before
     * any view is built.
     */
    private RegisterModel register;
    private ProgressDialog progressDialog;
    /**
     * Display labels for the cedula type picker; cedulaTypeValues holds the matching values at the
     * same indexes, so both resource arrays must stay in the same order.
     */
    private List<String> cedulaTypes;
    private List<String> cedulaTypeValues;
    private EditText cedulaTypeEdit;
    private EditText codeEdit;
    private EditText cedulaEdit;
    /**
     * Person name shown in the confirmation and returned to the caller; it stays empty when
     * nothing was found, and returnResult then omits the "name" extra.
     */
    private String name;
    /**
     * Set to an empty string in loadArguments and passed back unchanged as the "extra_info" extra.
     */
    private String extraInfo;
    /**
     * Without a regexManualModel this holds only the zero-padded digits, and the prefix is kept
     * apart in cedulaPrefix; with one it holds the whole typed code, possibly rewritten by
     * validateInput.
     */
    private String cedula;
    /**
     * Starts as "V" and changes when the user picks a type or types a number of 80000000 or more.
     */
    private String cedulaPrefix;
    private String codeEan;
    /**
     * Loaded only when the "idreporte" extra is present, so it can stay null even when
     * fromQrReport is true.
     */
    private Report report;
    /**
     * Read from the "from_qr_reporte" extra with a default of false; when true, the screen works
     * in EAN code mode regardless of the register.
     */
    private Boolean fromQrReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadArguments must run first because the null check below and every branch of setupViews
        // dereference register.
        loadArguments();

        if (register == null) {
            Toast.makeText(
                    this,
                    getString(R.string.register_expired),
                    Toast.LENGTH_SHORT
            ).show();

            // Returning right after finish skips setContentView, so no layout is inflated for a
            // missing register.
            finish();
            return;
        }

        setupViews();
    }

    private void loadArguments() {
        String[] array_c = getResources().getStringArray(R.array.cedula_type_array);
        cedulaTypes = new ArrayList<>(Arrays.asList(array_c));
        String[] array_v = getResources().getStringArray(R.array.cedula_type_array_value);
        cedulaTypeValues = new ArrayList<>(Arrays.asList(array_v));
        fromQrReport = getIntent().getBooleanExtra("from_qr_reporte", false);
        cedulaPrefix = "V";
        extraInfo = "";
        name = "";

        // The DAO is queried directly from onCreate, so this lookup runs on the calling thread.
        register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        codeEan = "";

        String idReport = getIntent().getStringExtra("idreporte");
        if (idReport != null){
            report = DatabaseProvider.getInstance(this).getDao().getReport(idReport);
        }
    }

    private void setupViews() {
        setContentView(R.layout.scanner_manual_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");

        ImageView backImage = findViewById(R.id.toolbar_back);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_arrow_left);
        icon.setColor(getResources().getColor(R.color.textColor));
        icon.setSizeDp(36);
        backImage.setImageDrawable(icon);
        // The back arrow reports RESULT_CANCELED explicitly, so the caller can tell a deliberate
        // exit apart from a completed entry.
        backImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Initial tint for the QR icon: the report color or the global color in report mode,
        // otherwise register.config.cp parsed as a color string, or the global color when cp is
        // empty. The header block further down may replace this drawable depending on
        // register.type; when it does not, the tint set here stays.
        final ImageView qrImage = findViewById(R.id.imageView_qr);
        if (fromQrReport) {
            if (report != null && report.color != null && !report.color.isEmpty()) {
                IconDrawable qr = new IconDrawable(this);
                qr.setIcon(IconResources.Icon.ic_scaner_lite);
                qr.setColor(ColorStateList.valueOf(Color.parseColor(report.color)).getDefaultColor());
                qr.setSizeDp(36);
                qrImage.setImageDrawable(qr);
            } else {
                IconDrawable qr = new IconDrawable(this);
                qr.setIcon(IconResources.Icon.ic_scaner_lite);
                qr.setColor(getResources().getColor(R.color.global));
                qr.setSizeDp(36);
                qrImage.setImageDrawable(qr);
            }
        }else{
            if (register.config.cp.isEmpty()) {
                IconDrawable qr = new IconDrawable(this);
                qr.setIcon(IconResources.Icon.ic_scaner_lite);
                qr.setColor(getResources().getColor(R.color.global));
                qr.setSizeDp(36);
                qrImage.setImageDrawable(qr);
            }else{
                IconDrawable qr = new IconDrawable(this);
                qr.setIcon(IconResources.Icon.ic_scaner_lite);
                qr.setColor(ColorStateList.valueOf(Color.parseColor(register.config.cp)).getDefaultColor());
                qr.setSizeDp(36);
                qrImage.setImageDrawable(qr);
            }
        }
        // Result code 3 tells the caller the user wants to go back to camera scanning rather than
        // cancel.
        qrImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(3);
                finish();
            }
        });

        ImageView acceptImage = findViewById(R.id.toolbar_accept);
        icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_check);
        icon.setColor(getResources().getColor(R.color.textColor));
        icon.setSizeDp(36);
        acceptImage.setImageDrawable(icon);
        // The accept icon and the floating add button run the same dispatch: EAN mode returns the
        // typed code directly, while every other register goes through validation and name lookup.
        acceptImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (fromQrReport){
                    EditText editTextCode_ean = findViewById(R.id.editText_codeEan);
                    codeEan = editTextCode_ean.getText().toString();
                    returnEanCode(codeEan);
                }else {
                    if (register.id.contentEquals(getString(R.string.mercado))) {
                        EditText editTextCode_ean = findViewById(R.id.editText_codeEan);
                        codeEan = editTextCode_ean.getText().toString();
                        returnEanCode(codeEan);
                    } else {
                        validateAndLookup();
                    }
                }
            }
        });

        FloatingActionButton addButton = findViewById(R.id.floatingAddButton);
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (fromQrReport){
                    EditText editTextCode_ean = findViewById(R.id.editText_codeEan);
                    codeEan = editTextCode_ean.getText().toString();
                    returnEanCode(codeEan);
                }else {
                    if (register.id.contentEquals(getString(R.string.mercado))) {
                        EditText editTextCode_ean = findViewById(R.id.editText_codeEan);
                        codeEan = editTextCode_ean.getText().toString();
                        returnEanCode(codeEan);
                    } else {
                        validateAndLookup();
                    }
                }
            }
        });

        cedulaTypeEdit = findViewById(R.id.cedulaType_edit);
        // Returning false leaves the touch unconsumed, so the click listener below still fires
        // after focus moves to the field.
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
                AppUtils.hideKeyboard(AnidadoScannerManualActivity.this);

                String title = getString(R.string.cedulatype_default);
                // The picker lists the labels from cedulaTypes, but a tap stores the entry from
                // cedulaTypeValues at the same index.
                final SpinnerAdapter adapter = new SpinnerAdapter(AnidadoScannerManualActivity.this, R.layout.adapter_spinner_row, cedulaTypes, cedulaTypes.get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(AnidadoScannerManualActivity.this);
                // The title color is given as HTML markup and rendered by Html.fromHtml.
                builder.setTitle(Html.fromHtml("<font color='#70d1c5'>" + title + "</font>"));

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(which));//cedula type
                        // cedulaPrefix must follow the picker because it, not the field text, is
                        // what gets joined to the cedula for lookup and for the result.
                        cedulaPrefix = cedulaTypeValues.get(which);
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        // Only the field text is set here; cedulaPrefix keeps the "V" from loadArguments, so
        // values array entry 0 is expected to match it.
        cedulaTypeEdit.setText(cedulaTypeValues.get(0));//cedula type default

        cedulaEdit = findViewById(R.id.editText_cedula);
        codeEdit = findViewById(R.id.editText_code);

        cedulaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String sString = s.toString();

                // Numbers of 80000000 or more switch the type to "E" when that value exists in the
                // values array. For example, typing 84123456 selects E, while going back to
                // 12345678 leaves E selected, because nothing here switches the type back.
                if (!sString.isEmpty() && Integer.parseInt(sString) >= 80000000) {
                    int index = cedulaTypeValues.indexOf("E");

                    if (index != -1) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(index));//cedula type
                        cedulaPrefix = cedulaTypeValues.get(index);
                    }
                }
            }
        });

        TextView titleTextView = findViewById(R.id.textView_header_title);
        TextView dateTextView = findViewById(R.id.textView_header_description);

        // Header colors in report mode come from the report color when present, otherwise from the
        // global color resource.
        if (fromQrReport) {
            if (report != null && report.color != null && !report.color.isEmpty()) {
                final ColorStateList mColorStateList = ColorStateList.valueOf(Color.parseColor(report.color));
                final int mColor = mColorStateList.getDefaultColor();
                addButton.setBackgroundTintList(mColorStateList);
                titleTextView.setTextColor(mColor);
                IconDrawable icon2 = new IconDrawable(this);
                icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                icon2.setColor(mColor);
                icon2.setSizeDp(36);
                qrImage.setImageDrawable(icon2);
            } else {
                addButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                titleTextView.setTextColor(getResources().getColor(R.color.global));
                IconDrawable icon2 = new IconDrawable(this);
                icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                icon2.setColor(getResources().getColor(R.color.global));
                icon2.setSizeDp(36);
                qrImage.setImageDrawable(icon2);
            }
        } else {
            // register type: 0 global, 1 personal, 2 special, any other value group
            if (register.type == 0) {
                // For global registers, cp tints the button and title, but the QR icon is always
                // redrawn in the global color.
                if (!register.config.cp.isEmpty()) {
                    final ColorStateList mColorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int mColor = mColorStateList.getDefaultColor();
                    addButton.setBackgroundTintList(mColorStateList);
                    titleTextView.setTextColor(mColor);
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                    icon2.setColor(getResources().getColor(R.color.global));
                    icon2.setSizeDp(36);
                    qrImage.setImageDrawable(icon2);
                } else {
                    addButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    titleTextView.setTextColor(getResources().getColor(R.color.global));
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                    icon2.setColor(getResources().getColor(R.color.global));
                    icon2.setSizeDp(36);
                    qrImage.setImageDrawable(icon2);
                }
                titleTextView.setText(R.string.main_global);
            } else if (register.type == 1) {
                // For personal registers, the QR icon always uses the personal color, even when cp
                // overrides the button and title.
                if (!register.config.cp.isEmpty()) {
                    final ColorStateList mColorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int mColor = mColorStateList.getDefaultColor();
                    addButton.setBackgroundTintList(mColorStateList);
                    titleTextView.setTextColor(mColor);
                } else {
                    addButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    titleTextView.setTextColor(getResources().getColor(R.color.personal));
                }
                IconDrawable icon2 = new IconDrawable(this);
                icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                icon2.setColor(getResources().getColor(R.color.personal));
                icon2.setSizeDp(36);
                qrImage.setImageDrawable(icon2);
                titleTextView.setText(R.string.main_personal);
            } else if (register.type == 2) {
                // With cp set, the QR icon is not redrawn here, so it keeps the cp tint chosen
                // earlier. The familia branch changes only the title text and icon, leaving the
                // button and title colors at their layout defaults.
                if (!register.config.cp.isEmpty()) {
                    final ColorStateList mColorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int mColor = mColorStateList.getDefaultColor();
                    addButton.setBackgroundTintList(mColorStateList);
                    titleTextView.setTextColor(mColor);
                    titleTextView.setText(R.string.main_global);
                } else if (register.id.contentEquals(getString(R.string.familia))) {
                    titleTextView.setText(R.string.main_global);
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                    icon2.setColor(getResources().getColor(R.color.special_familia));
                    icon2.setSizeDp(36);
                    qrImage.setImageDrawable(icon2);
                } else {
                    addButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    titleTextView.setTextColor(getResources().getColor(R.color.special));
                    titleTextView.setText(R.string.main_global);
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                    icon2.setColor(getResources().getColor(R.color.special));
                    icon2.setSizeDp(36);
                    qrImage.setImageDrawable(icon2);
                }
            } else {
                // Any other register type uses cp or the special_grupo color; this branch never
                // sets the title text.
                if (!register.config.cp.isEmpty()) {
                    final ColorStateList mColorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int mColor = mColorStateList.getDefaultColor();
                    addButton.setBackgroundTintList(mColorStateList);
                    titleTextView.setTextColor(mColor);
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                    icon2.setColor(mColor);
                    icon2.setSizeDp(36);
                    qrImage.setImageDrawable(icon2);
                } else {
                    addButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    titleTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(IconResources.Icon.ic_scaner_lite);
                    icon2.setColor(getResources().getColor(R.color.special_grupo));
                    icon2.setSizeDp(36);
                    qrImage.setImageDrawable(icon2);
                }
            }
        }
        if (fromQrReport){
            if (report != null) {
                // The report description is treated as HTML and reduced to its plain text; a null
                // report leaves the layout's description text.
                dateTextView.setText(HtmlParser.parse(report.description).text());
            }
            titleTextView.setText(getString(R.string.reportes));
            findViewById(R.id.ll_code_ean).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_cedula).setVisibility(View.GONE);
        }else {
            // The mercado register gets the same EAN layout as report mode, but without the report
            // colors.
            if (register.id.contentEquals(getString(R.string.mercado))) {
                titleTextView.setText(getString(R.string.reportes));
                findViewById(R.id.ll_code_ean).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_cedula).setVisibility(View.GONE);
            }
            // A regexManualModel replaces the cedula row with a free code field whose hint,
            // keyboard and length come from the register config. Because this check runs after the
            // mercado branch, it hides the EAN row even for that register.
            if (register.config.regexManualModel != null) {
                TextInputLayout txtLay = findViewById(R.id.til_code);
                txtLay.setHint(register.config.regexManualModel.text);

                // Keyboard codes 0 to 5 map to text, number, phone, email, password and signed
                // decimal; any other code keeps the input type from the layout.
                switch (register.config.regexManualModel.typeKeyboard) {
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
                        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                }

                findViewById(R.id.ll_code_ean).setVisibility(View.GONE);
                findViewById(R.id.ll_cedula).setVisibility(View.GONE);
                findViewById(R.id.ll_code).setVisibility(View.VISIBLE);

                // A limit of 0 means no length cap. setFilters replaces any filters already on the
                // field, and does not add to them.
                if (register.config.regexManualModel.limitesCaracteres != 0) {
                    int maxLength = register.config.regexManualModel.limitesCaracteres;
                    codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
            }

            dateTextView.setText(HtmlParser.parse(register.description).text());
        }
    }

    /**
     * Fills the cedula field that validateInput and validateAndLookup read. Without a regex, the
     * digits are left-padded, for example "1234567" becomes "01234567".
     */
    private void readCedulaInput() {
        if (register.config.regexManualModel == null) {
            cedula = padCedula(cedulaEdit.getText().toString());
        } else {
            cedula = codeEdit.getText().toString();
        }
    }

    /**
     * The lint suppression covers String.format being called without an explicit Locale for the
     * zero padding.
     */
    @SuppressLint("DefaultLocale")
    private boolean validateInput() {
        if (register.config.regexManualModel != null) {
            // matches() requires the whole code to fit the expression, not just a part of it.
            if (Pattern.compile(register.config.regexManualModel.expression).matcher(cedula).matches()) {
                try {
                    // For regex registers flagged as cedulas, the code is normalised to a letter
                    // plus eight digits. For example, "123456" receives a prefix from
                    // AppUtils.getCedulaPrefix, and if the result is "V123456", which is 7
                    // characters, it becomes "V" + "00123456".
                    if (register.config.regexManualModel.isCedula == 1) {
                        if (cedula.charAt(0) != 'V' && cedula.charAt(0) != 'E') {
                            cedula = AppUtils.getCedulaPrefix(cedula).concat(cedula);
                        }
                        if (cedula.length() < 9) {
                            cedula = cedula.substring(0, 1).concat(String.format("%08d", Integer.valueOf(cedula.substring(1))));
                        }
                    }
                } catch (Exception ignored) {
                }
                return true;
            } else {
                AppUtils.showMessage(this, getString(R.string.validate_general));
                codeEdit.requestFocus();
                return false;
            }
        } else {
            // Without a regex, the prefix and the padded digits are checked separately by
            // AppUtils.isValidCedula; a failure shows a message and moves focus back to the cedula
            // field.
            if (AppUtils.isValidCedula(cedulaPrefix, cedula)) {
                return true;
            } else {
                AppUtils.showMessage(this, getString(R.string.validate_cedula));
                cedulaEdit.requestFocus();
                return false;
            }
        }
    }

    /**
     * Left-pads with zeros up to 8 characters; longer input is returned unchanged, and an empty
     * string becomes eight zeros.
     */
    private String padCedula(String cedula) {
        while (cedula.length() < 8) {
            cedula = "0" + cedula;
        }

        return cedula;
    }

    /**
     * The order matters: readCedulaInput sets cedula, and validateInput may rewrite it before it
     * is used as the lookup key.
     */
    private void validateAndLookup() {
        readCedulaInput();

        if (!validateInput()) {
            return;
        }
        if (register.config.regexManualModel == null) {
            // Without a regex, the lookup key and the returned value are the prefix plus the
            // padded digits, for example "V" + "01234567".
            fetchName(cedulaPrefix.concat(cedula));
        } else {
            fetchName(cedula);
        }
    }

    /**
     * Accepts only 5 to 15 ASCII digits: "12345" passes, while "1234" or "12A45" show the
     * code_fail message and keep the screen open.
     */
    private void returnEanCode(String code) {
        if (!code.matches("^[0-9]{5,15}$")) {
            AppUtils.showMessage(this, getString(R.string.code_fail));
            return;
        }

        // The extra is written into the intent that started this activity, and that same intent is
        // sent back as the result data.
        getIntent().putExtra("eanCode", code);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void returnResult() {
        // The returned "cedula" is built the same way as the lookup key in validateAndLookup, so
        // the caller receives exactly what was looked up.
        if (register.config.regexManualModel == null) {
            getIntent().putExtra("cedula", cedulaPrefix.concat(cedula));
        } else {
            getIntent().putExtra("cedula", cedula);
        }

        if (!name.isEmpty()) {
            getIntent().putExtra("name", name);
        }

        getIntent().putExtra("extra_info", extraInfo);

        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Builds a custom two-button confirmation; only type 0 is used. The isFinishing guard matters
     * because NameFetchTask.onPostExecute can call this after the activity has begun to close.
     */
    private void showConfirmDialog(final int type) {
        if (isFinishing()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        LinearLayout acceptButton = dialogView.findViewById(R.id.button_accept_t);
        LinearLayout cancelButton = dialogView.findViewById(R.id.button_cancel_t);
        cancelButton.setVisibility(View.VISIBLE);

        String message;
        String title;
        int res;

        switch (type) {
            case 0:
                // Regex registers that are not cedulas confirm only the code. Cedula flows also
                // show the name, converted from all caps to words with capitalised first letters,
                // and without a regex the prefix is joined back in front of the digits.
                if (register.config.regexManualModel != null && register.config.regexManualModel.isCedula != 1) {
                    message = getString(R.string.manual_confirm_general).concat(" (").concat(cedula).concat(") ?");
                    title = getString(R.string.confirm);
                    res = R.drawable.info_ico;
                } else {
                    if (register.config.regexManualModel != null) {
                        message = getString(R.string.manual_confirm)
                                .concat(" ")
                                .concat(WordUtils.capitalizeFully(name))
                                .concat(" (")
                                .concat(cedula)
                                .concat(") ?");
                        title = getString(R.string.confirm);
                        res = R.drawable.info_ico;
                    } else {
                        message = getString(R.string.manual_confirm)
                                .concat(" ")
                                .concat(WordUtils.capitalizeFully(name))
                                .concat(" (")
                                .concat(cedulaPrefix)
                                .concat(cedula)
                                .concat(") ?");
                        title = getString(R.string.confirm);
                        res = R.drawable.info_ico;
                    }
                }
                break;
            default:
                message = "";
                title = "";
                res = 0;
                break;
        }

        TextView titleTextView = dialogView.findViewById(R.id.textView_title);
        titleTextView.setText(title);

        // register type: 0 global, 1 personal, 2 special, any other value group
        switch (register.type) {
            case 2:
                if (register.config.cp.isEmpty()) {
                    acceptButton.setBackgroundColor(getResources().getColor(R.color.special));
                    titleTextView.setTextColor(getResources().getColor(R.color.special));
                } else {
                    final ColorStateList colorStates = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int colorDefault = colorStates.getDefaultColor();
                    acceptButton.setBackgroundColor(colorDefault);
                    titleTextView.setTextColor(colorStates);
                }
                break;
            case 1:
                if (register.config.cp.isEmpty()) {
                    acceptButton.setBackgroundColor(getResources().getColor(R.color.personal));
                    titleTextView.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    final ColorStateList colorStates = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int colorDefault = colorStates.getDefaultColor();
                    acceptButton.setBackgroundColor(colorDefault);
                    titleTextView.setTextColor(colorStates);
                }
                break;
            case 0:
                if (register.config.cp.isEmpty()) {
                    acceptButton.setBackgroundColor(getResources().getColor(R.color.global));
                    titleTextView.setTextColor(getResources().getColor(R.color.global));
                } else {
                    final ColorStateList colorStates = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int colorDefault = colorStates.getDefaultColor();
                    acceptButton.setBackgroundColor(colorDefault);
                    titleTextView.setTextColor(colorStates);
                }
                break;
            default:
                if (register.config.cp.isEmpty()) {
                    acceptButton.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    titleTextView.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    final ColorStateList colorStates = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    final int colorDefault = colorStates.getDefaultColor();
                    acceptButton.setBackgroundColor(colorDefault);
                    titleTextView.setTextColor(colorStates);
                }
                break;
        }

        TextView messageTextView = dialogView.findViewById(R.id.textView_message);
        // The message goes through Html.fromHtml, so any markup in the string resources or the
        // fetched name is rendered rather than shown literally.
        messageTextView.setText(Html.fromHtml(message));

        ImageView imageView = dialogView.findViewById(R.id.imageView_img);

        // A zero resource id hides the image; with type 0 the info icon is always shown.
        if (res != 0) {
            imageView.setImageResource(res);
        } else {
            imageView.setVisibility(View.GONE);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so only the accept or cancel button can close the dialog.
        dialogBuilder.setCancelable(false);

        final AlertDialog dialog = dialogBuilder.create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Accepting type 0 returns the result and finishes the activity.
        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();

                switch (type) {
                    case 0:
                        dialog.dismiss();
                        onConfirmed();
                        break;
                }
            }
        });

        // Cancel only closes the dialog, so the user can edit the input and accept again.
        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void onConfirmed() {
        returnResult();
    }

    /**
     * The parameter shadows the field and is the full lookup key, with the prefix already joined
     * in the non-regex flow. The local name cache is queried before any branch.
     */
    private void fetchName(String cedula) {
        NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);

        // Regex codes that are not cedulas need no name, so the lookup is skipped and the
        // confirmation follows straight away.
        if (register.config.regexManualModel != null && register.config.regexManualModel.isCedula != 1) {
            showConfirmDialog(0);
            return;
        }

        // A cached non-empty name, or having no network, goes straight to confirmation. Offline, a
        // missing record or an empty cached name leaves name empty, and the user confirms the
        // cedula alone.
        if ((nameRecord != null && !nameRecord.name.isEmpty()) || !AppUtils.isNetworkAvailable(this)) {
            if (nameRecord != null) {
                name = nameRecord.name;
            } else {
                name = "";
            }

            showConfirmDialog(0);
            return;
        }

        // The blocking progress dialog is dismissed in NameFetchTask.onPostExecute, or in
        // onDestroy if the activity goes away first.
        progressDialog = ProgressDialog.show(this, getString(R.string.load_data_prog_title),
                getString(R.string.checking_data), true);
        progressDialog.setCancelable(false);

        // NameFetchTask.doInBackground reads args[0] as the URL and args[1] as the cedula, which
        // relies on the last two constructor arguments here keeping that order.
        ServiceRequest request = new ServiceRequest(new NameFetchTask(),
                "obtenerName".concat(cedula),
                ServiceRequest.RequestPriority.MEDIUM,
                getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", cedula);

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Called from NameFetchTask.doInBackground. It posts the user id with a "P" prefix, a token
     * generated for the same id and prefix, the current timestamp, the cedula, an empty carnet and
     * the register id as form fields.
     */
    private HttpResponse sendNameRequest(String url, String cedula) {
        Map<String, String> arguments = new HashMap<>();
        String SCREENNAME_PREFIX = "P";
        arguments.put("screenname", SCREENNAME_PREFIX + AppSession.getInstance().user.id);
        arguments.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, SCREENNAME_PREFIX));
        arguments.put("current_timestamp", AppUtils.getCurrentTimestamp());
        arguments.put("cedula", cedula);
        arguments.put("carnet", "");
        arguments.put("rid", register.id);

        return new HttpClient().post(url, arguments);
    }

    /**
     * Finishes the name lookup: a found name is stored in name and cached locally, and then the
     * confirmation dialog opens whatever the outcome.
     */
    private class NameFetchTask extends ServiceTask {

        /**
         * Stays false unless the reply had status 200 and op 1, so any other status, op value or
         * JSON error ends with an empty name.
         */
        boolean success = false;

        @Override
        protected HttpResponse doInBackground(String... args) {
            return sendNameRequest(args[0], args[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            // finishTask is called before the response is handled.
            super.finishTask();
            if (httpResponse.statusCode == 200) {
                try {
                    JSONObject response = new JSONObject(httpResponse.body);
                    int op = response.getInt("op");

                    if (op == 1) {
                        name = response.getString("nombres");

                        NameRecord nameRecord = new NameRecord();
                        // The cache key is built the same way as the lookup key in
                        // validateAndLookup, so a later fetchName for the same cedula finds this
                        // record without a network call.
                        nameRecord.cedula = register.config.regexManualModel != null ? cedula : cedulaPrefix.concat(cedula);
                        nameRecord.name = name;
                        nameRecord.date = AppUtils.getCurrentDate();
                        DatabaseProvider.getInstance(AnidadoScannerManualActivity.this).getDao().insertNameRecord(nameRecord);

                        success = true;
                    }
                } catch (Exception ignored) {
                }
            }

            if (!success) {
                name = "";
            }

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }

            // Confirmation opens even after a failed lookup, so the user can still accept the
            // cedula without a name.
            showConfirmDialog(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
    }

    /**
     * Dismissing the progress dialog here keeps it from outliving its window when the activity is
     * destroyed mid-request; any exception from the dismissal is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every touch or key event on this screen resets the shared InactivityTimer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        InactivityTimer.getInstance().reset();
    }
}
