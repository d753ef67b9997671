/*
 * Collects a cedula type and number, name, sex, birth date and child number for one person, then
 * returns them to the calling activity as a result. onCreate loads resource arrays and a
 * RegisterModel from the database, and setupViews wires the form. The toolbar check and the
 * floating button both run attemptSubmit, which pads the number, validates, builds the extraInfo
 * JSON and shows a confirmation dialog. Accepting either launches ExtraInfoAnidadoActivity, whose
 * result is merged into extraInfo before finishWithResult, or finishes at once. A QR scan through
 * QrScannerExtraInfoActivity can fill the cedula fields, and all steps share the activity's
 * fields.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.DatePickerFragment;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

public class AddNoCeduladoAnidado extends AppCompatActivity {

    /**
     * All six fields are assigned in setupViews. The type, sex and birth date fields are filled
     * only by pickers, and every field except cedulaEdit consumes long presses.
     */
    private EditText cedulaTypeEdit,
            cedulaEdit,
            birthDateEdit,
            sexEdit,
            nameEdit,
            childNumberEdit;

    /**
     * Labels shown in the cedula type picker. The picker's selected index is used to read
     * cedulaTypeValues, so both resource arrays must have the same length and order.
     */
    private List<String> cedulaTypeLabels;
    /**
     * Values written into cedulaTypeEdit and cedulaPrefix. The same index as the chosen label in
     * cedulaTypeLabels selects the value.
     */
    private List<String> cedulaTypeValues;
    /**
     * Sex labels. The chosen label itself goes into sexEdit, and validateForm later keeps only its
     * first character.
     */
    private List<String> sexLabels;

    /**
     * cedulaPrefix is set by the type picker, by the number watcher and by a QR scan, and it feeds
     * the confirm message and the "cedula2" extra. cedulaNumber is the zero-padded number.
     * birthDateMillis holds epoch seconds as a string and stays empty until a date is picked.
     * extraInfo holds the JSON built by validateForm. parentCedula comes from the "cedula_padre"
     * extra.
     */
    private String cedulaPrefix,
            cedulaNumber,
            birthDateMillis,
            extraInfo,
            parentCedula;

    /**
     * Loaded in loadInitialData and may be null there. Its type picks the default colour,
     * config.cp optionally overrides that colour, and questions and config.e decide whether the
     * extra-info step runs.
     */
    private RegisterModel registerModel;

    /**
     * Checks fields in a fixed order, and the first failure shows a message and returns false.
     * After all checks pass, it writes the JSON to extraInfo with keys "na" (name), "nh" (child
     * number), "cr" (composite id), "fn" (birth seconds) and "s" (sex initial). For example, type
     * "V", number "00012345" and child 2 give "cr" = "V00012345_2". It relies on attemptSubmit
     * having padded cedulaNumber first.
     */
    private boolean validateForm() {
        if (!AppUtils.isValidCedula(cedulaPrefix, cedulaNumber)) {
            AppUtils.showMessage(this, getString(R.string.validate_cedula));
            cedulaEdit.requestFocus();
            return false;
        }
        if (nameEdit.getText().toString().isEmpty()) {
            nameEdit.requestFocus();
            AppUtils.showMessage(this, getString(R.string.campos_empty_nombre));
            return false;
        }
        if (sexEdit.getText().toString().isEmpty()) {
            AppUtils.showMessage(this, getString(R.string.select_sexo));
            return false;
        }
        if (birthDateEdit.getText().toString().isEmpty()) {
            AppUtils.showMessage(this, getString(R.string.select_fecha_menor_error));
            return false;
        }
        // Only the exact texts "", "0" and "00" are rejected here, and any other text continues to
        // the JSON step.
        if (childNumberEdit.getText().toString().isEmpty() ||
                childNumberEdit.getText().toString().contentEquals("0") ||
                childNumberEdit.getText().toString().contentEquals("00")) {
            AppUtils.showMessage(this, getString(R.string.campos_empty_numeroHijo));
            childNumberEdit.requestFocus();
            return false;
        } else {
            final JSONObject jsonRespuesta = new JSONObject();
            try {
                jsonRespuesta.put("na", nameEdit.getText().toString());
            } catch (JSONException e) {
                return true;
            }

            try {
                // If the text does not parse as an int, the catch stores "nh" as the string "1"
                // and uses suffix "_1". On success "nh" is stored as an int.
                final int numeroHijo = Integer.parseInt(childNumberEdit.getText().toString());
                jsonRespuesta.put("nh", numeroHijo);
                jsonRespuesta.put("cr", cedulaTypeEdit.getText().toString() + cedulaNumber + "_" + numeroHijo);
            } catch (Exception e) {
                try {
                    jsonRespuesta.put("nh", "1");
                    jsonRespuesta.put("cr", cedulaTypeEdit.getText().toString() + cedulaNumber + "_1");
                } catch (JSONException e3) {
                    return true;
                }
            }

            try {
                jsonRespuesta.put("fn", birthDateMillis);
                // The sex field is known to be non-empty from the check above, so taking the first
                // character cannot fail.
                jsonRespuesta.put("s", sexEdit.getText().toString().substring(0, 1));
                extraInfo = jsonRespuesta.toString();
            } catch (JSONException e) {
            }
        }
        return true;
    }

    /**
     * Puts the result extras on the intent that started this activity and returns it with
     * RESULT_OK. The "cedula" extra uses the text of cedulaTypeEdit plus the padded number and
     * child number, falling back to 1 as validateForm does. "extra_info" is whatever validateForm
     * and onActivityResult left in extraInfo.
     */
    private void finishWithResult() {
        int numeroHijo;
        try {
            numeroHijo = Integer.parseInt(childNumberEdit.getText().toString());
        } catch (Exception e) {
            numeroHijo = 1;
        }
        getIntent().putExtra("cedula", cedulaTypeEdit.getText().toString() + cedulaNumber + "_" + numeroHijo);
        getIntent().putExtra("name", nameEdit.getText().toString());
        getIntent().putExtra("extra_info", extraInfo);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Must run after loadInitialData, because it reads cedulaTypeValues, sexLabels and
     * registerModel.
     */
    private void setupViews() {
        setContentView(R.layout.add_menor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        final ImageView backImg = findViewById(R.id.toolbar_back);
        IconDrawable backDrawable = new IconDrawable(this);
        backDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        backDrawable.setColor(getResources().getColor(R.color.textColor));
        backDrawable.setSizeDp(28);
        backImg.setImageDrawable(backDrawable);
        backImg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish();
            }
        });

        final ImageView acceptImg = findViewById(R.id.toolbar_accept);
        IconDrawable acceptDrawable = new IconDrawable(this);
        acceptDrawable.setIcon(IconResources.Icon.ic_check);
        acceptDrawable.setColor(getResources().getColor(R.color.textColor));
        acceptDrawable.setSizeDp(28);
        acceptImg.setImageDrawable(acceptDrawable);
        acceptImg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                attemptSubmit();
            }
        });

        ImageView qrcode = findViewById(R.id.imageView_qr);
        qrcode.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                //abrir escanner extra info
                Intent qrIntent = new Intent(AddNoCeduladoAnidado.this, QrScannerExtraInfoActivity.class);
                // The scanner receives the same register id, and its barcode comes back to
                // onActivityResult under request code 123.
                qrIntent.putExtra("registerModelId", registerModel.id);
                startActivityForResult(qrIntent, 123);
            }
        });

        FloatingActionButton fab = findViewById(R.id.floatingAddButton);
        IconDrawable fabDrawable = new IconDrawable(this);
        fabDrawable.setIcon(IconResources.Icon.ic_check);
        fabDrawable.setColor(getResources().getColor(R.color.white));
        fabDrawable.setSizeDp(28);
        fab.setImageDrawable(fabDrawable);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                attemptSubmit();
            }
        });

        cedulaTypeEdit = findViewById(R.id.cedulaType_edit);
        // Returning true consumes the long press, so the EditText's own long-press handling does
        // not run.
        cedulaTypeEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        cedulaTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddNoCeduladoAnidado.this);
                // Builds a list dialog of the labels and passes the first label to the adapter as
                // an extra argument.
                SpinnerAdapter _adapter = new SpinnerAdapter(AddNoCeduladoAnidado.this, R.layout.adapter_spinner_row, cedulaTypeLabels, cedulaTypeLabels.get(0));
                AlertDialog.Builder _builder = new AlertDialog.Builder(AddNoCeduladoAnidado.this);
                _builder.setTitle(Html.fromHtml("<font color='" + registerModel.config.cp + "'>" + getString(R.string.cedulatype_default) + "</font>"));
                _builder.setAdapter(_adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cedulaTypeEdit.setText(cedulaTypeValues.get(which));
                        cedulaPrefix = cedulaTypeValues.get(which);
                        dialog.dismiss();
                    }
                });
                AlertDialog _dialog = _builder.create();
                _dialog.show();
            }
        });
        // The field initially shows the first value, while cedulaPrefix starts as "V" from
        // loadInitialData until the user picks a type, types a large number or scans a code.
        cedulaTypeEdit.setText(cedulaTypeValues.get(0));

        birthDateEdit = findViewById(R.id.edtFechaNacimiento);
        sexEdit = findViewById(R.id.edtSexo);
        // Focuses the field and calls performClick on finger-up, which lets the click listener
        // below open the sex picker. Returning false lets the EditText handle the touch as usual.
        sexEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sexEdit.requestFocus();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;
            }
        });
        birthDateEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        sexEdit.setOnLongClickListener(new View.OnLongClickListener() {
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
        childNumberEdit = findViewById(R.id.edtNumeroHijo);
        childNumberEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Same dialog pattern as the type picker, but it stores the label text itself rather than
        // a parallel value.
        sexEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddNoCeduladoAnidado.this);
                SpinnerAdapter _adapter = new SpinnerAdapter(AddNoCeduladoAnidado.this, R.layout.adapter_spinner_row, sexLabels, sexLabels.get(0));
                AlertDialog.Builder _builder = new AlertDialog.Builder(AddNoCeduladoAnidado.this);
                _builder.setTitle(Html.fromHtml("<font color='" + registerModel.config.cp + "'>" + getString(R.string.select_sexo_no_cedulado) + "</font>"));
                _builder.setAdapter(_adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexEdit.setText(sexLabels.get(which));
                        dialog.dismiss();
                    }
                });
                AlertDialog _dialog = _builder.create();
                _dialog.show();
            }
        });

        cedulaEdit = findViewById(R.id.editText_cedula);
        cedulaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String texto = s.toString();
                if (!texto.isEmpty()) {
                    int numero = Integer.parseInt(texto);
                    // numbers from 80000000 up switch the cedula type to "E"
                    if (numero >= 80000000) {
                        int indexE = cedulaTypeValues.indexOf("E");
                        if (indexE != -1) {
                            cedulaTypeEdit.setText(cedulaTypeValues.get(indexE));
                            cedulaPrefix = cedulaTypeValues.get(indexE);
                        }
                    }

                }
            }
        });

        final TextView textViewTitle = findViewById(R.id.textView_header_title);

        // The calendar row and the birth date field both open the same date picker.
        LinearLayout llyCalendar = findViewById(R.id.llyCalendar);
        llyCalendar.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showDatePicker();
            }
        });
        birthDateEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showDatePicker();
            }
        });

        int color;
        ImageView imgvCalendar;
        IconDrawable calendarDrawable;
        // Chooses the colour for the floating button, title, QR icon and calendar icon. Types 0, 1
        // and 2 use global, personal and special, and every other type uses special_grupo. A
        // non-empty config.cp, parsed by Color.parseColor, replaces that default in every case.
        // Each branch assigns imgvCalendar, calendarDrawable and color, which the lines after the
        // switch need.
        switch (registerModel.type) {
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    textViewTitle.setTextColor(getResources().getColor(R.color.global));
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(getResources().getColor(R.color.global));
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = getResources().getColor(R.color.global);
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fab.setBackgroundTintList(defaultStateList);
                    textViewTitle.setTextColor(defaultStateList.getDefaultColor());
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(defaultStateList.getDefaultColor());
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = defaultStateList.getDefaultColor();
                }
                break;
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    textViewTitle.setTextColor(getResources().getColor(R.color.personal));
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(getResources().getColor(R.color.personal));
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = getResources().getColor(R.color.personal);
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fab.setBackgroundTintList(defaultStateList);
                    textViewTitle.setTextColor(defaultStateList.getDefaultColor());
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(defaultStateList.getDefaultColor());
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = defaultStateList.getDefaultColor();
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    textViewTitle.setTextColor(getResources().getColor(R.color.special));
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(getResources().getColor(R.color.special));
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = getResources().getColor(R.color.special);
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fab.setBackgroundTintList(defaultStateList);
                    textViewTitle.setTextColor(defaultStateList.getDefaultColor());
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(defaultStateList.getDefaultColor());
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = defaultStateList.getDefaultColor();
                }
                break;
            default:
                if (registerModel.config.cp.isEmpty()) {
                    fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    textViewTitle.setTextColor(getResources().getColor(R.color.special_grupo));
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(getResources().getColor(R.color.special_grupo));
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = getResources().getColor(R.color.special_grupo);
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fab.setBackgroundTintList(defaultStateList);
                    textViewTitle.setTextColor(defaultStateList.getDefaultColor());
                    IconDrawable qrCodeDrawable = new IconDrawable(this);
                    qrCodeDrawable.setIcon(IconResources.Icon.ic_scaner_lite);
                    qrCodeDrawable.setColor(defaultStateList.getDefaultColor());
                    qrCodeDrawable.setSizeDp(28);
                    qrcode.setImageDrawable(qrCodeDrawable);
                    imgvCalendar = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(IconResources.Icon.ic_calendar);
                    color = defaultStateList.getDefaultColor();
                }
                break;
        }
        // Applied once after the switch, using whichever colour the branch chose.
        calendarDrawable.setColor(color);
        calendarDrawable.setSizeDp(26);
        imgvCalendar.setImageDrawable(calendarDrawable);

    }

    /**
     * Shows a custom two-button dialog asking the user to confirm the name and composite id before
     * continuing.
     */
    private void showConfirmDialog() {

        // Skips showing a dialog over an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.dialog_layout, null);
        // The shared dialog layout has image and text areas, and only the text area is used here.
        alertLayout.findViewById(R.id.lay_img).setVisibility(View.GONE);
        alertLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        LinearLayout editButton = alertLayout.findViewById(R.id.button_accept_t);
        LinearLayout deleteButton = alertLayout.findViewById(R.id.button_cancel_t);
        deleteButton.setVisibility(View.VISIBLE);
        String message,
                typeAlert;

        // The child number parsed here falls back to 1 when it does not parse, as validateForm
        // does.
        final int numeroHijo = parseChildNumber();

        // Builds the message from cedulaPrefix, not from the type field's text. For example, name
        // "ANA PEREZ", prefix "V", number "00012345" and child 2 give "<confirm text> Ana Perez
        // (V00012345_2) ?". The message is later passed through Html.fromHtml.
        message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(nameEdit.getText().toString()) + " (" + cedulaPrefix + cedulaNumber + "_" + numeroHijo + ") ?";
        typeAlert = getString(R.string.confirm);
        TextView title = alertLayout.findViewById(R.id.textView_title);
        title.setText(typeAlert);
        // Uses the same colour rules as setupViews, applied to the accept button background and
        // the title.
        switch (registerModel.type) {
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    editButton.setBackgroundColor(getResources().getColor(R.color.global));
                    title.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    editButton.setBackgroundColor(defaultStateList.getDefaultColor());
                    title.setTextColor(defaultStateList);
                }
                break;
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    editButton.setBackgroundColor(getResources().getColor(R.color.personal));
                    title.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    editButton.setBackgroundColor(defaultStateList.getDefaultColor());
                    title.setTextColor(defaultStateList);
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    editButton.setBackgroundColor(getResources().getColor(R.color.special));
                    title.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    editButton.setBackgroundColor(defaultStateList.getDefaultColor());
                    title.setTextColor(defaultStateList);
                }
                break;
            default:
                if (registerModel.config.cp.isEmpty()) {
                    editButton.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    title.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList defaultStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    editButton.setBackgroundColor(defaultStateList.getDefaultColor());
                    title.setTextColor(defaultStateList);
                }
                break;
        }
        TextView textViewMessage = alertLayout.findViewById(R.id.textView_message);
        textViewMessage.setText(Html.fromHtml(message));
        ImageView imgInfo = alertLayout.findViewById(R.id.imageView_img);
        imgInfo.setImageResource(R.drawable.info_ico);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(alertLayout);
        // Not cancelable, so only the two buttons close the dialog.
        alert.setCancelable(false);

        final AlertDialog dialog = alert.create();
        // A transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        editButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                dialog.hide();
                // Accept continues to the extra-info step. Cancel only dismisses the dialog and leaves
                // the form as it is for editing.
                openExtraInfo();
            }
        });

        deleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens DatePickerFragment, and the callback stores the date in two forms.
     */
    private void showDatePicker() {
        DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int anio, int mes, int dia) {

                final Calendar c = Calendar.getInstance();
                // Calendar.set keeps the current time of day, so the stored seconds include it.
                c.set(anio, mes, dia);
                // Divides milliseconds by 1000, so the field holds epoch seconds despite its name.
                birthDateMillis = String.valueOf((c.getTimeInMillis() / 1000));
                // The month is zero-based in the callback. Picking 5 March 2010 gives mes = 2 and
                // the text "5 / 3 / 2010".
                String date = dia + " / " + (mes + 1) + " / " + anio;
                birthDateEdit.setText(date);
            }
        }).show(getSupportFragmentManager(), "");
    }

    /**
     * Only delegates to showConfirmDialog.
     */
    private void confirmAndSubmit() {
        showConfirmDialog();
    }

    /**
     * The extra-info step runs when either registerModel.questions or config.e is non-empty and
     * not "[]". Otherwise the result is returned immediately. The child number uses the same
     * fallback to 1 as the other steps.
     */
    private void openExtraInfo() {
        if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")) || (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))) {
            final int numeroHijo = parseChildNumber();
            Intent extraIntent = new Intent(AddNoCeduladoAnidado.this, ExtraInfoAnidadoActivity.class);
            int isQuestions = 0;
            //si las preguntas principales son vacías usar las del register model.
            if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")){
                extraIntent.putExtra("questions", registerModel.config.e);
            } else {
                extraIntent.putExtra("questions", registerModel.questions);
                isQuestions = 1;
            }
            extraIntent.putExtra("is_questions", isQuestions);
            // "cedula2" carries this person's composite id built from cedulaPrefix, and "cedula"
            // carries the parent id from the launching intent.
            extraIntent.putExtra("cedula2", cedulaPrefix + cedulaNumber + "_" + numeroHijo);
            extraIntent.putExtra("cedula", parentCedula);
            extraIntent.putExtra("type", registerModel.type);
            extraIntent.putExtra("register_id", registerModel.id);
            // The colour extra is sent only when config.cp is set, and the result comes back under
            // request code 8924.
            if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty()) {
                extraIntent.putExtra("color", registerModel.config.cp);
            }
            startActivityForResult(extraIntent, 8924);
        } else {
            finishWithResult();
        }
    }

    /**
     * Padding must run before validateForm, because both the cedula check and the "cr" key read
     * the padded cedulaNumber.
     */
    private void attemptSubmit() {
        updateCedulaNumber();

        if (!validateForm()) {
            return;
        }

        confirmAndSubmit();
    }

    /**
     * Left-pads with zeros to 8 characters. "12345" becomes "00012345", an empty string becomes
     * "00000000", and strings of 8 or more characters are returned unchanged.
     */
    private String padCedula(String cedula) {
        StringBuilder resp = new StringBuilder(cedula);
        while (resp.length() < 8) {
            resp.insert(0, "0");
        }
        return resp.toString();
    }

    private void updateCedulaNumber() {
        cedulaNumber = padCedula(cedulaEdit.getText().toString());
    }

    /**
     * Returns 1 when the text is empty, non-numeric or out of int range. validateForm has already
     * rejected "0" and "00" before this is used on the submit path.
     */
    private int parseChildNumber() {
        try {
            return Integer.parseInt(childNumberEdit.getText().toString());
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Loads the three resource arrays, sets defaults and reads the register model by the
     * "registerModelId" extra. extraInfo and birthDateMillis start empty, and cedulaPrefix starts
     * as "V".
     */
    private void loadInitialData() {
        String[] cedulaTypeArray = this.getResources().getStringArray(R.array.cedula_type_array);
        cedulaTypeLabels = new ArrayList<>(Arrays.asList(cedulaTypeArray));
        String[] sexoArray = this.getResources().getStringArray(R.array.sexo_array);
        sexLabels = new ArrayList<>(Arrays.asList(sexoArray));
        String[] cedulaTypeVale = this.getResources().getStringArray(R.array.cedula_type_array_value);
        cedulaTypeValues = new ArrayList<>(Arrays.asList(cedulaTypeVale));

        cedulaPrefix = "V";
        extraInfo = "";
        birthDateMillis = "";

        // May return null, and onCreate checks for that before any view code dereferences
        // registerModel.
        registerModel = DatabaseProvider
                .getInstance(this)
                .getDao()
                .getRegisterModel(getIntent().getStringExtra("registerModelId"));
        parentCedula = getIntent().getStringExtra("cedula_padre");
    }

    /**
     * Handles the scanner (123) and extra-info (8924) results, then shows at most one message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int codeMessage = 0;
        switch (requestCode) {
            case 123:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String barcode = bundle.getString("barcode");
                    // The first character of the extracted cedula is the type and the rest is the
                    // number. For example, "V12345678" gives type "V" and number "12345678".
                    if (AppUtils.isValidBarcode(barcode, registerModel.config)) {
                        String cedula = AppUtils.extractCedula(barcode, registerModel.config);
                        int longitudCedula = cedula.length();
                        cedulaEdit.setText("");
                        // Setting the number text fires the watcher, which may switch the type to
                        // "E". The two lines after it run later and overwrite that with the
                        // scanned prefix. The empty setText before it is ignored by the watcher.
                        cedulaEdit.setText(cedula.substring(1, longitudCedula));
                        cedulaTypeEdit.setText(cedula.substring(0, 1));
                        cedulaPrefix = cedula.substring(0, 1);
                    } else {
                        codeMessage = R.string.not_valid_barcode;
                    }
                }
                break;
            case 8924:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // This local shadows the field, and the field is reached through
                    // this.extraInfo.
                    String extraInfo = bundle.getString("extra_info");
                    try {
                        JSONObject jsonToAdd = new JSONObject(extraInfo);
                        JSONObject json = new JSONObject(this.extraInfo);
                        // Only the "r" array from the returned JSON is merged into this activity's
                        // JSON, and all other keys returned are dropped.
                        if (jsonToAdd.has("r")) {
                            json.put("r", jsonToAdd.getJSONArray("r"));
                        }

                        this.extraInfo = json.toString();
                    } catch (JSONException e) {
                    }
                    // Reached even when the JSON merge throws, so extraInfo is then returned
                    // without "r".
                    finishWithResult();
                } else if (resultCode == RESULT_CANCELED) {
                    // On cancel the activity stays open and shows this message, so the user can
                    // submit again.
                    codeMessage = R.string.extra_info_need;
                }
                break;
        }
        // Zero means no case chose a message.
        if (codeMessage != 0) {
            AppUtils.showMessage(this, getString(codeMessage));
        }
    }

    /**
     * Order matters here: data loads first, and a null register model shows a toast and finishes
     * before setupViews, which would dereference it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInitialData();

        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
