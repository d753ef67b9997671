/*
 * Collects a minor's name, sex, birth date and child number against a cedula that comes from the
 * launching intent, then confirms the data and either returns it to the caller or records it as a
 * registration. onCreate runs loadIntentData, which loads the RegisterModel named by
 * "registerModelId" and reads the extras, and then initViews, which builds and colors the form.
 * Either check button calls submitForm, which pads the cedula and runs validateForm; validateForm
 * also stores the form JSON in extraInfoJson. The confirm dialog's accept then calls
 * goToExtraInfo, which returns at once with result 955 when no questions are configured, and
 * otherwise starts ExtraInfoActivity with request 8924. On a 8924 result, onActivityResult merges
 * extraInfoJson with the returned answers and then returns them with 955, hands them to
 * plusHelper.processScan, or saves them and starts the upload service.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.validation;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.DatePickerFragment;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Callers get result code 955 with "cedula", "name" and "extra_info" extras on the direct return
 * paths, RESULT_OK after a local save, and RESULT_CANCELED from the toolbar back arrow.
 */
public class AddMenorValidacion extends AppCompatActivity{

    /**
     * Loaded in loadIntentData; if no model matches the id, onCreate finishes before any view
     * reads it. Its type picks the fallback theme color, and its config supplies the questions,
     * color override and save path.
     */
    private RegisterModel register;
    /**
     * Bound in initViews; cedulaEdit is prefilled from the intent and disabled, so the other four
     * fields carry the user's input.
     */
    private EditText cedulaEdit, nameEdit,birthDateEdit, sexoEdit, childNumberEdit;
    /**
     * Entries of R.array.sexo_array; the picked entry is written into sexoEdit, and its first
     * character becomes the "s" value.
     */
    private List<String> sexoOptions;
    /**
     * Both come from the launching extras. initViews prefers carnet when filling cedulaEdit, while
     * onActivityResult prefers cedulaFromIntent when calling processScan.
     */
    private String carnet, cedulaFromIntent;

    /**
     * Built only in onActivityResult once ExtraInfoActivity returns, then returned, passed to the
     * plus helper or saved.
     */
    private RegisterItem2 pendingRegistration;

    /**
     * birthDateMillis holds the picked date as epoch seconds in text and is empty until a date is
     * picked; extraInfoJson is empty until validateForm succeeds; cedula holds the padded cedula
     * from readCedulaInput.
     */
    private String birthDateMillis, extraInfoJson, cedulaPrefix, cedula;
    /**
     * Read from the "lat" and "lon" extras, defaulting to 0; a location is attached only when both
     * are nonzero.
     */
    private double latitude, longitude;

    /**
     * Created only when the edition is PLUS and config.vhlf is nonzero, which is the same test
     * that guards the processScan call in onActivityResult.
     */
    private AppConfig plusHelper;

    /**
     * Builds a custom dialog from R.layout.dialog_layout. Only caseId 0 fills in content; its
     * accept button leads to goToExtraInfo, and cancel just closes the dialog and leaves the form
     * as it was.
     */
    private void showConfirmDialog(int caseId) {
        // Returns early so that no dialog is attached to a window that is closing.
        if (isFinishing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.dialog_layout, null);
        // Uses the text variant of the shared layout: the image section is hidden and the text
        // section is shown.
        promptView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        promptView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        LinearLayout button_accept = promptView.findViewById(R.id.button_accept_t);
        LinearLayout button_cancel = promptView.findViewById(R.id.button_cancel_t);

        button_cancel.setVisibility(View.VISIBLE);
        // For any caseId other than 0 these defaults remain, so the title is blank and the image
        // is hidden further down.
        String title = "", msg = "";
        int icon = 0;
        switch (caseId) {
            case 0: {
                title = getString(R.string.confirm);
                icon = R.drawable.info_ico;
                // capitalizeFully lowercases and then capitalizes each word. For example, name
                // "ana PEREZ", cedula "01234567" and child number 2 give the manual_confirm text
                // followed by " Ana Perez (01234567_2) ?".
                msg = getString(R.string.manual_confirm)
                        + " " + WordUtils.capitalizeFully(nameEdit.getText().toString())
                        + " ("
                        + cedula + "_"
                        + parseChildNumber()
                        + ") ?";
                break;
            }
        }
        TextView textView_title = promptView.findViewById(R.id.textView_title);
        textView_title.setText(title);
        // The four branches differ only in the fallback color resource: global for type 0,
        // personal for 1, special for 2 and special_grupo for any other type. A nonempty config.cp
        // such as "#FF0000" goes through Color.parseColor and replaces the fallback in every
        // branch.
        switch (register.type) {
            case 0: {
                if (register.config.cp.isEmpty()) {
                    button_accept.setBackgroundColor(getResources().getColor(R.color.global));
                    textView_title.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    button_accept.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
            }
            case 1: {
                if (register.config.cp.isEmpty()) {
                    button_accept.setBackgroundColor(getResources().getColor(R.color.personal));
                    textView_title.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    button_accept.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
            }
            case 2: {
                if (register.config.cp.isEmpty()) {
                    button_accept.setBackgroundColor(getResources().getColor(R.color.special));
                    textView_title.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    button_accept.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
                break;
            }
            default: {
                if (register.config.cp.isEmpty()) {
                    button_accept.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    textView_title.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList color = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    button_accept.setBackgroundColor(color.getDefaultColor());
                    textView_title.setTextColor(color);
                }
            }
        }
        TextView textView_msg = promptView.findViewById(R.id.textView_message);
        // The message goes through Html.fromHtml, so any markup in the string resource or the
        // typed name is rendered, not shown as text.
        textView_msg.setText(Html.fromHtml(msg));

        ImageView imageView_img = promptView.findViewById(R.id.imageView_img);
        // Stays hidden when no case set an icon.
        if (icon != 0) {
            imageView_img.setImageResource(icon);
        } else {
            imageView_img.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        // The dialog can't be cancelled, so only its two buttons close it.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        final int finalCase = caseId;
        // Accept closes the dialog first. For case 0 it then goes on to goToExtraInfo, which
        // either finishes the activity or starts ExtraInfoActivity.
        button_accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                if (finalCase == 0) {
                    dialog.hide();
                    goToExtraInfo();
                    return;
                }
            }
        });
        button_cancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows DatePickerFragment with a listener that fills both the visible text and
     * birthDateMillis. The picker's month is zero-based.
     */
    private void showBirthDatePicker() {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Calendar aux = Calendar.getInstance();
                // Calendar.set(year, month, day) keeps the current time of day and the local time
                // zone, so the stored seconds include the time at which the date was picked.
                aux.set(year, month, dayOfMonth);
                long milliSeconds = aux.getTimeInMillis();
                // Example: picking 9 March 2015 gives month 2, display "9 / 3 / 2015", and
                // milliseconds divided by 1000 as the "fn" value.
                birthDateMillis = String.valueOf(milliSeconds / 1000);
                final String selectedDate = dayOfMonth + " / " + (month + 1) + " / " + year;
                birthDateEdit.setText(selectedDate);
            }
        };
        DatePickerFragment newFragment = DatePickerFragment.newInstance(onDateSetListener);
        newFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Always shows the case-0 confirmation, whatever text is passed in.
     */
    private void confirmRegistration(String val) {
        showConfirmDialog(0);
    }

    /**
     * Chooses between returning at once and asking the configured questions. config.e takes
     * priority over register.questions, and "is_questions" tells ExtraInfoActivity which one it
     * got: 0 for config.e, 1 for register.questions.
     */
    private void goToExtraInfo() {
        // Example: questions "[]" and config.e "" lead to returnResult with result 955, and
        // ExtraInfoActivity is never started.
        if (register.questions.isEmpty() || register.questions.contentEquals("[]")) {
            if ((register.config.e.isEmpty() || register.config.e.contentEquals("[]"))) {
                returnResult();
                return;
            }
        }
        // At least one source is nonempty and not "[]" here.
        Intent intent = new Intent(this, ExtraInfoActivity.class);
        int isQuestions;
        if (!register.config.e.isEmpty() && !register.config.e.contentEquals("[]")) {
            intent.putExtra("questions", register.config.e);
            isQuestions = 0;
        } else {
            intent.putExtra("questions", register.questions);
            isQuestions = 1;
        }
        intent.putExtra("is_questions", isQuestions);
        intent.putExtra("cedula", cedula);
        intent.putExtra("type", register.type);
        intent.putExtra("register_id", register.id);
        // The "color" extra is left out when cp is empty.
        if (!register.config.cp.isEmpty()) {
            intent.putExtra("color", register.config.cp);
        }
        // "cth" falls back to 1 when the child number field isn't an integer.
        intent.putExtra("cth", parseChildNumber());
        // 8924 is the request code that onActivityResult matches for the answers.
        startActivityForResult(intent, 8924);
    }

    /**
     * Order matters: readCedulaInput sets cedula before the dialog message and goToExtraInfo read
     * it, and validateForm fills extraInfoJson, which returnResult and onActivityResult send on.
     */
    private void submitForm() {
        readCedulaInput();
        if (!validateForm()) {
            return;
        }
        confirmRegistration(cedulaPrefix + cedula);
    }

    /**
     * Left-pads with zeros to at least eight characters and leaves longer input unchanged.
     * Example: "1234567" becomes "01234567", and "" becomes "00000000".
     */
    private String padCedula(String rawV) {
        while (rawV.length() < 8) {
            rawV = "0" + rawV;
        }
        return rawV;
    }

    /**
     * Only the cedula field is padded; returnResult and onActivityResult build their "cedula"
     * values from cedulaEdit's raw text.
     */
    private void readCedulaInput() {
        cedula = padCedula(cedulaEdit.getText().toString());
    }

    /**
     * Example: "02" gives 2, while "" or "abc" makes Integer.parseInt throw, so 1 is returned.
     */
    private int parseChildNumber() {
        try {
            return Integer.parseInt(childNumberEdit.getText().toString());
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    /**
     * Must run before initViews, which reads sexoOptions, carnet, cedulaFromIntent and register.
     */
    private void loadIntentData() {
        String stringArray[] = getResources().getStringArray(R.array.sexo_array);
        sexoOptions = new ArrayList<>(Arrays.asList(stringArray));

        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lon", 0);

        // Fixed prefix, passed only to confirmRegistration.
        cedulaPrefix = "V";
        extraInfoJson = "";
        carnet = getIntent().getExtras().getString("carnet");
        cedulaFromIntent = getIntent().getExtras().getString("cedula");

        birthDateMillis = "";

        // Looked up by the "registerModelId" extra; a null result makes onCreate show
        // register_expired and finish.
        register = DatabaseProvider.getInstance(this)
                .getDao()
                .getRegisterModel(getIntent().getStringExtra("registerModelId"));

        // The helper is created only for the PLUS edition with a nonzero config.vhlf.
        if (register != null && AppConfig.edition == AppUtils.Edition.PLUS
                && register.config.vhlf != 0) {
            initPlusHelper();
        }
    }

    private void initPlusHelper() {
        PlusCallback callback = new PlusCallback() {};
        plusHelper = new AppConfig(callback, this);
    }

    /**
     * Checks name, sex, birth date and child number in that order and stops at the first failure
     * with a message; only the name and child number fields receive focus. On success it also
     * stores the form JSON in extraInfoJson.
     */
    private boolean validateForm() {
        if (nameEdit.getText().toString().isEmpty()) {
            nameEdit.requestFocus();
            AppUtils.showMessage(this, getString(R.string.campos_empty_nombre));
            return false;
        }
        if (sexoEdit.getText().toString().isEmpty()) {
            AppUtils.showMessage(this, getString(R.string.select_sexo));
            return false;
        }

        if (birthDateEdit.getText().toString().isEmpty()) {
            AppUtils.showMessage(this, getString(R.string.select_fecha_menor_error));
            return false;
        }
        // Rejects empty text, "0" and "00"; text that passes but isn't an integer is handled by
        // the fallback below.
        if (childNumberEdit.getText().toString().isEmpty() || childNumberEdit.getText().toString().contentEquals("0") || childNumberEdit.getText().toString().contentEquals("00")) {
            AppUtils.showMessage(this, getString(R.string.campos_empty_numeroHijo));
            childNumberEdit.requestFocus();
            return false;
        }
        // Keys: "na" name, "nh" child number, "cr" the raw cedula text plus "_" plus the number,
        // "fn" birth seconds, "s" the first letter of the sex. Example: cedula "1234567" and child
        // "2" give "cr" "1234567_2" and "nh" 2.
        final JSONObject obj = new JSONObject();
        try {
            obj.put("na", nameEdit.getText().toString());
            try {
                int cth = Integer.parseInt(childNumberEdit.getText().toString());
                obj.put("nh", cth);
                obj.put("cr", cedulaEdit.getText().toString() + "_" + cth);
            } catch (Exception ex) {
                obj.put("nh", "1");
                obj.put("cr", cedulaEdit.getText().toString() + "_1");
            }
            obj.put("fn", birthDateMillis);
            // Sex was checked nonempty above, so substring(0, 1) always has a character to take.
            obj.put("s", sexoEdit.getText().toString().substring(0, 1));
            // If a put throws JSONException, extraInfoJson keeps its previous value and the method
            // still returns true.
            extraInfoJson = obj.toString();
        } catch (JSONException ex) {}

        return true;
    }

    /**
     * Used when no questions are configured. The launching intent is reused as the result data,
     * with the cedula plus child suffix, the name and the form JSON added, under result code 955.
     */
    private void returnResult() {
        // Defaults to 1 when parsing fails, matching parseChildNumber.
        int cth = 1;
        try {
            cth = Integer.parseInt(childNumberEdit.getText().toString());
        } catch (Exception ex) {}

        getIntent().putExtra("cedula", cedulaEdit.getText().toString() + "_" + cth);
        getIntent().putExtra("name", nameEdit.getText().toString());
        getIntent().putExtra("extra_info", extraInfoJson);

        setResult(955, getIntent());
        finish();
    }

    /**
     * Needs loadIntentData to have run and register to be non-null.
     */
    private void initViews() {
        setContentView(R.layout.add_no_cedulado);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");

        ImageView btnBack = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(28);
        btnBack.setImageDrawable(backIcon);
        // The back arrow cancels without returning any data.
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ImageView btnAccept = findViewById(R.id.toolbar_accept);
        IconDrawable acceptIcon = new IconDrawable(this);
        acceptIcon.setIcon(IconResources.Icon.ic_check);
        acceptIcon.setColor(getResources().getColor(R.color.textColor));
        acceptIcon.setSizeDp(28);
        btnAccept.setImageDrawable(acceptIcon);
        btnAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitForm();
            }
        });
        // Hidden here; its listener uses request code 123, which onActivityResult handles by
        // refilling cedulaEdit from a valid barcode.
        ImageView btnScaner = findViewById(R.id.imageView_qr);
        btnScaner.setVisibility(View.GONE);

        btnScaner.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(AddMenorValidacion.this, QrScannerExtraInfoActivity.class);
                intent.putExtra("registerModelId", register.id);
                startActivityForResult(intent, 123);
            }
        });

        LinearLayout llSpace = findViewById(R.id.llSpaceTop);
        llSpace.setVisibility(View.VISIBLE);

        FloatingActionButton actionButton = findViewById(R.id.floatingAddButton);
        IconDrawable btnAddIcon = new IconDrawable(this);
        btnAddIcon.setIcon(IconResources.Icon.ic_check);
        btnAddIcon.setColor(getResources().getColor(R.color.white));
        btnAddIcon.setSizeDp(28);
        actionButton.setImageDrawable(btnAddIcon);
        actionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitForm();
            }
        });

        birthDateEdit = findViewById(R.id.edtFechaNacimiento);

        sexoEdit = findViewById(R.id.edtSexo);
        // Takes focus and returns false, so the touch carries on to normal handling, including the
        // click listener set below.
        sexoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                sexoEdit.requestFocus();
                return false;
            }
        });
        // Consuming the long press on the sex, name and child number fields stops the default text
        // selection and paste actions.
        sexoEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        nameEdit = findViewById(R.id.edt_nombre);
        nameEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        nameEdit.requestFocus();

        childNumberEdit = findViewById(R.id.edtNumeroHijo);
        childNumberEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Hides the keyboard and shows the sex options in a list dialog whose title is colored
        // with config.cp through a font tag; picking an item writes its text into the field.
        sexoEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddMenorValidacion.this);

                SpinnerAdapter adapter = new SpinnerAdapter(AddMenorValidacion.this,
                        R.layout.adapter_spinner_row, sexoOptions, sexoOptions.get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(AddMenorValidacion.this);
                builder.setTitle(Html.fromHtml("<font color='" + register.config.cp + "'>" + getString(R.string.selectSexo) + "</font>"));
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexoEdit.setText(sexoOptions.get(which));
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Hides the normal cedula section and shows the add-minor cedula input.
        findViewById(R.id.llCedula).setVisibility(View.GONE);
        findViewById(R.id.InpLayoutCedulaAddMenor).setVisibility(View.VISIBLE);
        cedulaEdit = findViewById(R.id.editText_cedula_AddMenor);
        // Prefers carnet, run through extractCedula with the register config. The field is then
        // disabled, so only the scanner result can change it.
        if (carnet != null) {
            String cedulain = AppUtils.extractCedula(carnet, register.config);
            cedulaEdit.setText(cedulain);
        } else if (cedulaFromIntent != null) {
            cedulaEdit.setText(cedulaFromIntent);
        }
        cedulaEdit.setEnabled(false);

        TextView textView = findViewById(R.id.textView_header_title);
        LinearLayout llyCalendar = findViewById(R.id.llyCalendar);
        llyCalendar.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showBirthDatePicker();
            }
        });
        
        birthDateEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showBirthDatePicker();
            }
        });

        findViewById(R.id.imgvCalendar).setVisibility(View.GONE);

        ImageView imgCalender = findViewById(R.id.imgvCalendar);
        IconDrawable calenderIcon = new IconDrawable(this);
        calenderIcon.setIcon(IconResources.Icon.ic_calendar);
        // Keeps the theme color chosen in the switch so that the calendar icon matches the button
        // and header.
        int color = 0;

        // Same branch scheme as the confirm dialog: the type picks the fallback resource and a
        // nonempty cp overrides it. Each branch tints the floating button, the header title and
        // the scanner icon, and records the color.
        switch (register.type) {
            case 0: {
                if (register.config.cp.isEmpty()) {
                    actionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    textView.setTextColor(getResources().getColor(R.color.global));

                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(getResources().getColor(R.color.global));
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = getResources().getColor(R.color.global);
                } else {
                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    actionButton.setBackgroundTintList(stateList);
                    textView.setTextColor(stateList.getDefaultColor());

                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(stateList.getDefaultColor());
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = stateList.getDefaultColor();
                }
                break;
            }
            case 1: {
                if (register.config.cp.isEmpty()) {
                    actionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    textView.setTextColor(getResources().getColor(R.color.personal));
                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(getResources().getColor(R.color.personal));
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = getResources().getColor(R.color.personal);
                } else {
                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    actionButton.setBackgroundTintList(stateList);
                    textView.setTextColor(stateList.getDefaultColor());
                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(stateList.getDefaultColor());
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = stateList.getDefaultColor();
                }
                break;
            }
            case 2: {
                if (register.config.cp.isEmpty()) {
                    actionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    textView.setTextColor(getResources().getColor(R.color.special));

                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(getResources().getColor(R.color.special));
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = getResources().getColor(R.color.special);
                } else {
                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    actionButton.setBackgroundTintList(stateList);
                    textView.setTextColor(stateList.getDefaultColor());
                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(stateList.getDefaultColor());
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = stateList.getDefaultColor();
                }
                break;
            }
            default: {
                if (register.config.cp.isEmpty()) {
                    actionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    textView.setTextColor(getResources().getColor(R.color.special_grupo));
                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(getResources().getColor(R.color.special_grupo));
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color=getResources().getColor(R.color.special_grupo);
                } else {
                    ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                    actionButton.setBackgroundTintList(stateList);
                    textView.setTextColor(stateList.getDefaultColor());
                    IconDrawable scanerIcon = new IconDrawable(this);
                    scanerIcon.setIcon(IconResources.Icon.ic_scaner_lite);
                    scanerIcon.setColor(stateList.getDefaultColor());
                    scanerIcon.setSizeDp(28);
                    btnScaner.setImageDrawable(scanerIcon);
                    color = stateList.getDefaultColor();
                }
                break;
            }
        }

        calenderIcon.setColor(color);
        calenderIcon.setSizeDp(26);
        imgCalender.setImageDrawable(calenderIcon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the scanner request from the hidden scan button.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                String result_qr = data.getExtras().getString("barcode");
                // The barcode is checked against the register config before a cedula is extracted;
                // an invalid one shows a message and leaves the field as it was.
                if (AppUtils.isValidBarcode(result_qr, register.config)) {
                    String cedulain = AppUtils.extractCedula(result_qr, register.config);
                    cedulaEdit.setText(cedulain);
                } else {
                    AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
                }
            }
        }

        // 8924 returns the answers from ExtraInfoActivity as a JSON array string in "extra_info".
        if (requestCode == 8924 && resultCode == RESULT_OK) {
            String additinalJson = data.getExtras().getString("extra_info");
            pendingRegistration = new RegisterItem2();
            pendingRegistration.registerId = register.id;
            // Built from the raw text of both fields. Example: cedula "1234567" with child "02"
            // gives "1234567_02", while validateForm's "cr" is "1234567_2".
            pendingRegistration.cedula = cedulaEdit.getText().toString() + "_" + childNumberEdit.getText().toString();
            pendingRegistration.date = AppUtils.getCurrentDate();
            pendingRegistration.type = register.type;
            if (carnet != null) {
                pendingRegistration.carnet = carnet;
            }
            try {
                // Location extras default to 0, so a location is attached only when both
                // coordinates were supplied as nonzero.
                if (latitude != 0 && longitude != 0) {
                    pendingRegistration.location = new LatLng(latitude, longitude);
                }
                JSONObject object = new JSONObject();
                // extraInfo becomes {"d": form object, "r": answers array}, and the name comes
                // from "na". If either string fails to parse, the catch leaves name and extraInfo
                // unset and the flow goes on.
                JSONObject userData = new JSONObject(extraInfoJson);
                JSONArray additinalData = new JSONArray(additinalJson);

                object.put("d", userData);

                pendingRegistration.name = userData.getString("na");

                object.put("r", additinalData);

                pendingRegistration.extraInfo = object.toString();
            } catch (JSONException ignored) {
            }

            // With validation 1 the item is returned to the caller with 955 instead of being
            // saved; the extras use the same keys as returnResult.
            if (register.config.validation == 1) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("cedula", pendingRegistration.cedula);
                returnIntent.putExtra("name", pendingRegistration.name);
                returnIntent.putExtra("extra_info", pendingRegistration.extraInfo);
                setResult(955,returnIntent);
                finish();
            } else {
                // Same test that created plusHelper in loadIntentData. This branch passes
                // register.id, the cedula, config.vhlf and 2 to processScan and doesn't save or
                // finish here.
                if (AppConfig.edition == AppUtils.Edition.PLUS
                        && register.config.vhlf != 0) {
                    // Prefers cedulaFromIntent here, the reverse of the prefill order in
                    // initViews.
                    if (cedulaFromIntent != null) {
                        plusHelper.processScan(register.id, cedulaFromIntent, register.config.vhlf, 2);
                    } else {
                        plusHelper.processScan(register.id, AppUtils.extractCedula(carnet, register.config), register.config.vhlf, 2);
                    }
                } else {
                    // Saves the item with flag 1, then starts uploadService unless UploadState
                    // reports that it is already running, and returns RESULT_OK.
                    DatabaseProvider.getInstance(this)
                            .getDao()
                            .saveRegisterItem(pendingRegistration, 1);
                    if (!UploadState.getInstance().running) {
                        startService(new Intent(this, uploadService.class));
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            }
            
        } else if (requestCode == 8924 && resultCode == RESULT_CANCELED) {
            // If the questions are cancelled, the form stays open with a message and nothing is
            // saved.
            AppUtils.showMessage(this, getString(R.string.extra_info_need));
        }
    }

    /**
     * Loads the data first, and builds the views only when the register model exists; otherwise it
     * shows a toast and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadIntentData();
        if (register == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();
    }

    /**
     * Every touch or key press resets the shared inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
