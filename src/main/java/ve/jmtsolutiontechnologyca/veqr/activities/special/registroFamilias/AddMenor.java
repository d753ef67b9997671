/*
 * Runs a form screen that collects one child's identity card (prefix letter and number), name,
 * gender, birth date and child number, and hands the child back to the calling screen as the
 * activity result. onCreate loads the register record named by the "registerModelId" extra and
 * closes at once if it is missing; otherwise initViews builds the form, tinted by the register's
 * type or its own colour. Submitting pads the card number, validates the fields in order while
 * building the JSON kept in extraInfo, and asks for confirmation. After that the result is
 * returned directly, or only after a questions screen (request 8924) whose answers are merged into
 * extraInfo under "r". A barcode scan (request 123) can fill the card fields instead of typing
 * them.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

import static ve.jmtsolutiontechnologyca.veqr.utilities.IconResources.Icon.ic_arrow_left;
import static ve.jmtsolutiontechnologyca.veqr.utilities.IconResources.Icon.ic_calendar;
import static ve.jmtsolutiontechnologyca.veqr.utilities.IconResources.Icon.ic_check;
import static ve.jmtsolutiontechnologyca.veqr.utilities.IconResources.Icon.ic_scaner_lite;

public class AddMenor extends AppCompatActivity {
    /**
     * The form's input fields, bound in initViews; cedulaTypeEdit shows the card prefix letter and
     * is also the prefix source for the returned "cedula" and the "cr" key.
     */
    private EditText cedulaEdit, nameEdit, genderEdit, cedulaTypeEdit, childNumberEdit;
    /**
     * Card prefix letter, "V" from loadInitialData until the type dialog, a scan or the 80000000
     * rule changes it; the confirm dialog and the questions screen use it, while the returned ids
     * use cedulaTypeEdit's text.
     */
    private String cedulaPrefix;
    /**
     * cedulaTypes holds the labels shown in the type dialog and mCedulaTypes the values stored, so
     * the two resource arrays must match position by position, because the dialog's index is read
     * from mCedulaTypes; genderOptions feeds the gender dialog.
     */
    private List<String> cedulaTypes, mCedulaTypes, genderOptions;
    /**
     * Zero-padded card number, written only by readCedulaNumber at submit time, so it is stale
     * until the next submit.
     */
    private String cedulaNumber;
    /**
     * extraInfo is the JSON text returned under "extra_info" ("" until validation succeeds);
     * birthTimestamp is the chosen birth date in epoch seconds as text, "" until a date is picked.
     */
    private String extraInfo, birthTimestamp;

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its message and
     * returning false; the card, name and child-number failures also move focus to that field. On
     * success it writes the child's JSON into extraInfo as a side effect, so it must run before
     * finishWithResult or proceedToNextStep read that field.
     */
    private boolean validateInput() {
        {
            // Relies on readCedulaNumber having run just before, as submitForm does; cedulaPrefix,
            // not the prefix field's text, is what is checked here.
            if (!AppUtils.isValidCedula(cedulaPrefix, cedulaNumber)) {
                AppUtils.showMessage(this, getString(R.string.validate_cedula));
                cedulaEdit.requestFocus();
                return false;
            } else if (nameEdit.getText().toString().isEmpty()) {
                nameEdit.requestFocus();
                AppUtils.showMessage(this, getString(R.string.campos_empty_nombre));
                return false;
            } else if (genderEdit.getText().toString().isEmpty()) {
                AppUtils.showMessage(this, getString(R.string.select_sexo));
                return false;
            } else if (birthDateField.getText().toString().isEmpty()) {
                AppUtils.showMessage(this, getString(R.string.select_fecha_menor_error));
                return false;
            } else if (childNumberEdit.getText().toString().isEmpty() || childNumberEdit.getText().toString().contentEquals("0") || childNumberEdit.getText().toString().contentEquals("00")) {
                AppUtils.showMessage(this, getString(R.string.campos_empty_numeroHijo));
                childNumberEdit.requestFocus();
                return false;
            } else {
                // Builds keys na (name), nh (child number), cr (prefix + padded number + "_" +
                // child number), fn (birth timestamp) and s (gender initial); e.g. prefix field
                // "V", card "1234567", child "2" gives cr "V01234567_2" and nh 2.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("na", nameEdit.getText().toString());
                    try {
                        int number = Integer.parseInt(childNumberEdit.getText().toString());
                        jsonObject.put("nh", number);
                        jsonObject.put("cr", cedulaTypeEdit.getText().toString() + cedulaNumber + "_" + number);
                    } catch (Exception ex) {
                        jsonObject.put("nh", "1");
                        jsonObject.put("cr", cedulaTypeEdit.getText().toString() + cedulaNumber + "_1");
                    }
                    jsonObject.put("fn", birthTimestamp);
                    // Only the first character of the gender text is kept; the earlier empty check
                    // guarantees there is at least one.
                    jsonObject.put("s", genderEdit.getText().toString().substring(0, 1));
                    extraInfo = jsonObject.toString();
                } catch (JSONException e) {
                    return true;
                }
                return true;
            }
        }
    }

    /**
     * Reuses the intent that started this activity as the result intent, adding "cedula", "name"
     * and "extra_info", then closes; it is reached either straight from proceedToNextStep or after
     * the questions screen returns.
     */
    private void finishWithResult() {
        // Same rule as in validateInput: unparsable child number becomes 1, so "cedula" here
        // matches the "cr" key, e.g. "V01234567_1".
        int number = 1;
        try {
            number = Integer.parseInt(childNumberEdit.getText().toString());
        } catch (Exception ex) {
        }
        getIntent().putExtra("cedula", cedulaTypeEdit.getText().toString() + cedulaNumber + "_" + number);
        getIntent().putExtra("name", nameEdit.getText().toString());
        getIntent().putExtra("extra_info", extraInfo);

        // RESULT_OK is only set here; leaving by the back button or an expired register gives the
        // caller the default cancelled result.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Register record loaded in loadInitialData; supplies the id passed to the scanner and
     * questions screens, the type and colour (config.cp) used for tinting, and the questions and
     * config fields that decide proceedToNextStep.
     */
    private RegisterModel registerModel;

    /**
     * Must run after loadInitialData, because it reads mCedulaTypes and registerModel; it inflates
     * the layout, wires every click path and tints icons by register type.
     */
    private void initViews() {
        setContentView(R.layout.add_menor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView buttonBack = findViewById(R.id.toolbar_back);
        IconDrawable backDrawable = new IconDrawable(this);
        backDrawable.setIcon(ic_arrow_left);
        backDrawable.setColor(getResources().getColor(R.color.textColor));
        backDrawable.setSizeDp(28);
        buttonBack.setImageDrawable(backDrawable);
        // Back closes without setResult, so the caller sees a cancelled result.
        buttonBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        ImageView buttonAccept = findViewById(R.id.toolbar_accept);
        IconDrawable acceptDrawable = new IconDrawable(this);
        acceptDrawable.setIcon(ic_check);
        acceptDrawable.setColor(getResources().getColor(R.color.textColor));
        acceptDrawable.setSizeDp(28);
        buttonAccept.setImageDrawable(acceptDrawable);
        // The toolbar tick and the floating button below both start the same submit path.
        buttonAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submitForm();
            }
        });
        ImageView buttonScanner = findViewById(R.id.imageView_qr);
        // Opens the scanner with the register id; its answer arrives in onActivityResult under
        // request code 123.
        buttonScanner.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                final Intent gintent = new Intent(AddMenor.this, QrScannerExtraInfoActivity.class);
                gintent.putExtra("registerModelId", registerModel.id);
                AddMenor.this.startActivityForResult(gintent, 123);
            }
        });

        FloatingActionButton fabaddButton = findViewById(R.id.floatingAddButton);

        IconDrawable fabaddDrawable = new IconDrawable(this);
        fabaddDrawable.setIcon(ic_check);
        fabaddDrawable.setColor(getResources().getColor(R.color.white));
        fabaddDrawable.setSizeDp(28);
        fabaddButton.setImageDrawable(fabaddDrawable);
        fabaddButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
              submitForm();
            }
        });

        cedulaTypeEdit = findViewById(R.id.cedulaType_edit);
        // Returning true consumes the long press, so the field's default long-press handling does
        // not start; the same is done for the birth date, name and child number fields.
        cedulaTypeEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        cedulaTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddMenor.this);
                // The dialog lists the labels with the first one as the adapter's default, but a
                // tap stores the value at the same index from mCedulaTypes.
                SpinnerAdapter adapter = new SpinnerAdapter(AddMenor.this, R.layout.adapter_spinner_row, cedulaTypes, cedulaTypes.get(0));
                AlertDialog.Builder builder = new AlertDialog.Builder(AddMenor.this);
                // The title is coloured through an HTML font tag with config.cp; when cp is empty
                // the colour attribute is empty too.
                builder.setTitle(Html.fromHtml("<font color='" + registerModel.config.cp + "'>" + getString(R.string.cedulatype_default) + "</font>"));
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cedulaTypeEdit.setText(mCedulaTypes.get(which));
                        cedulaPrefix = mCedulaTypes.get(which);
                        dialog.dismiss();
                    }
                };
                builder.setAdapter(adapter, action);
                builder.create().show();
            }
        });
        // Shows the first stored value at start, while cedulaPrefix starts as "V" from
        // loadInitialData.
        cedulaTypeEdit.setText(mCedulaTypes.get(0));
        EditText birthDateEdit = findViewById(R.id.edtFechaNacimiento);
        // Kept in a field so validateInput and the date picker callback can reach the birth date
        // view.
        birthDateField = birthDateEdit;
        genderEdit = findViewById(R.id.edtSexo);
        birthDateField.setOnLongClickListener(new View.OnLongClickListener() {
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
        genderEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddMenor.this);
                // The gender dialog stores the tapped option's text as is; validateInput later
                // keeps only its first letter.
                SpinnerAdapter adapter = new SpinnerAdapter(AddMenor.this, R.layout.adapter_spinner_row, genderOptions, getString(R.string.gender_default));
                AlertDialog.Builder builder = new AlertDialog.Builder(AddMenor.this);
                builder.setTitle(Html.fromHtml("<font color='" + registerModel.config.cp + "'>" + getString(R.string.selectSexo) + "</font>"));
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        genderEdit.setText(genderOptions.get(which));
                        dialog.dismiss();
                    }
                };
                builder.setAdapter(adapter, action);
                builder.create().show();
            }
        });

        cedulaEdit = (EditText) findViewById(R.id.editText_cedula);
        // Only afterTextChanged acts; it runs on typing and also when onActivityResult sets a
        // scanned number.
        cedulaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (!value.isEmpty()) {
                    // Numbers from 80000000 up switch the cedula type to "E"
                    if (Integer.parseInt(value) >= 80000000) {
                        int index = mCedulaTypes.indexOf("E");
                        // When the value list has no "E" entry, indexOf returns -1 and nothing
                        // changes.
                        if (index != -1) {
                            cedulaTypeEdit.setText(mCedulaTypes.get(index));
                            cedulaPrefix = mCedulaTypes.get(index);
                        }
                    }
                }
            }
        });

        final TextView title = findViewById(R.id.textView_header_title);

        ImageView calendarImage;
        IconDrawable calendarDrawable;
        LinearLayout calendario = (LinearLayout) findViewById(R.id.llyCalendar);
        // The calendar row and the birth date field (the same view as birthDateField) both open
        // the date picker.
        calendario.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                showDatePicker();
            }
        });

        EditText birthDayDate = findViewById(R.id.edtFechaNacimiento);
        birthDayDate.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                showDatePicker();
            }
        });

        // Type 0 uses the global colour, 1 personal, 2 special and any other value special_grupo;
        // a non-empty config.cp replaces that colour, parsed with Color.parseColor (such as
        // "#RRGGBB"). Every branch assigns calendarImage and calendarDrawable, which the two lines
        // after the switch depend on.
        switch (registerModel.type) {
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    fabaddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    title.setTextColor(getResources().getColor(R.color.global));

                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(getResources().getColor(R.color.global));
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fabaddButton.setBackgroundTintList(colorStateList2);
                    title.setTextColor(colorStateList2.getDefaultColor());

                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(colorStateList2.getDefaultColor());
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(colorStateList2.getDefaultColor());
                }
                break;
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    fabaddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    title.setTextColor(getResources().getColor(R.color.personal));

                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(getResources().getColor(R.color.personal));
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fabaddButton.setBackgroundTintList(colorStateList2);
                    title.setTextColor(colorStateList2.getDefaultColor());

                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(colorStateList2.getDefaultColor());
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(colorStateList2.getDefaultColor());
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    fabaddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    title.setTextColor(getResources().getColor(R.color.special));
                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(getResources().getColor(R.color.special));
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fabaddButton.setBackgroundTintList(colorStateList2);
                    title.setTextColor(colorStateList2.getDefaultColor());

                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(colorStateList2.getDefaultColor());
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(colorStateList2.getDefaultColor());
                }
                break;
            default:
                if (registerModel.config.cp.isEmpty()) {
                    fabaddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    title.setTextColor(getResources().getColor(R.color.special_grupo));
                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(getResources().getColor(R.color.special_grupo));
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);

                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    fabaddButton.setBackgroundTintList(colorStateList2);
                    title.setTextColor(colorStateList2.getDefaultColor());
                    IconDrawable scanDrawable = new IconDrawable(this);
                    scanDrawable.setIcon(ic_scaner_lite);
                    scanDrawable.setColor(colorStateList2.getDefaultColor());
                    scanDrawable.setSizeDp(28);
                    buttonScanner.setImageDrawable(scanDrawable);
                    calendarImage = findViewById(R.id.imgvCalendar);
                    calendarDrawable = new IconDrawable(this);
                    calendarDrawable.setIcon(ic_calendar);
                    calendarDrawable.setColor(colorStateList2.getDefaultColor());
                }
        }
        // Applied once after the switch, because each branch only chose the calendar icon's
        // colour.
        calendarDrawable.setSizeDp(26);
        calendarImage.setImageDrawable(calendarDrawable);
    }

    /**
     * Shows a non-cancelable confirmation built from a custom layout; accepting leads to
     * proceedToNextStep, cancelling only closes it and leaves the form as filled.
     */
    private void showConfirmDialog() {
        // Avoids showing a dialog on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_layout, null);
        view.findViewById(R.id.lay_img).setVisibility(View.GONE);
        view.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        LinearLayout mButtonAccept = (LinearLayout) view.findViewById(R.id.button_accept_t);
        LinearLayout mButtonCancel = (LinearLayout) view.findViewById(R.id.button_cancel_t);
        mButtonCancel.setVisibility(View.VISIBLE);
        // The name is title-cased and HTML-escaped before going through Html.fromHtml; e.g. "ana
        // perez" with prefix "V" and card "01234567" reads "... Ana Perez (V01234567) ?".
        String text = this.getString(R.string.manual_confirm) + " " + TextUtils.htmlEncode(WordUtils.capitalizeFully(nameEdit.getText().toString()))+" (" + TextUtils.htmlEncode(cedulaPrefix + cedulaNumber) + ") ?";
        String title = this.getString(R.string.confirm);
        TextView edTitle = view.findViewById(R.id.textView_title);
        edTitle.setText(title);
        // Unlike initViews, types other than 0, 1 and 2 fall through to an empty default, so those
        // dialogs keep the layout's own colours.
        switch (registerModel.type) {
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    mButtonAccept.setBackgroundColor(getResources().getColor(R.color.global));
                    edTitle.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    mButtonAccept.setBackgroundColor(colorStateList2.getDefaultColor());
                    edTitle.setTextColor(colorStateList2);
                }
                break;
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    mButtonAccept.setBackgroundColor(getResources().getColor(R.color.personal));
                    edTitle.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    mButtonAccept.setBackgroundColor(colorStateList2.getDefaultColor());
                    edTitle.setTextColor(colorStateList2);
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    mButtonAccept.setBackgroundColor(getResources().getColor(R.color.special));
                    edTitle.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList colorStateList2 = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    mButtonAccept.setBackgroundColor(colorStateList2.getDefaultColor());
                    edTitle.setTextColor(colorStateList2);
                }
                break;
            default:
        }
        TextView edMessage = view.findViewById(R.id.textView_message);
        edMessage.setText(Html.fromHtml(text));
        ImageView alertImg = view.findViewById(R.id.imageView_img);
        alertImg.setImageResource(R.drawable.info_ico);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.AddMenor.this);
        builder.setView(view);
        // Not cancelable, so only the two buttons can close it.
        builder.setCancelable(false);
        alertDialog = builder.create();
        // A transparent window background lets the custom layout's own background be the visible
        // shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final AlertDialog finalAlertDialog = alertDialog;
        alertDialog.show();
        // Listeners are attached after show(); they belong to views inside the dialog and act on
        // the finalAlertDialog reference.
        mButtonAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finalAlertDialog.dismiss();
                finalAlertDialog.hide();
                proceedToNextStep();
            }
        });
        mButtonCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finalAlertDialog.dismiss();
            }
        });
    }

    /**
     * Opens the picker fragment; on a pick it stores the date as epoch seconds and shows it as
     * "day / month / year".
     */
    private void showDatePicker() {
        DialogFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                // Only year, month and day are set, so the time of day comes from the moment of
                // picking and the timestamp carries it too.
                calendar.set(year, month, day);
                birthTimestamp = String.valueOf(calendar.getTimeInMillis() / 1000L);
                // The picker's month is zero-based, so 1 is added for display, e.g. month 0 shows
                // as 1.
                String date = day + " / " + (month + 1) + " / " + year;
                birthDateField.setText(date.toString());
            }
        });
        newFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Single indirection between a passed validation and the confirmation dialog.
     */
    private void confirmData() {
        showConfirmDialog();
    }

    /**
     * Assigned in initViews; read by validateInput and written by the date picker callback.
     */
    private EditText birthDateField;


    /**
     * Decides whether the child can be returned now or needs the questions screen first.
     */
    private void proceedToNextStep() {
        // Finishes directly when there are no questions (empty or "[]") and config.e is empty,
        // "[]" or ccq is non-zero; e.g. questions "[]", e non-empty and ccq 0 goes on to the
        // questions screen, while the same with ccq 1 finishes now.
        if ((registerModel.questions.isEmpty() || registerModel.questions.contentEquals("[]")) && (registerModel.config.e.isEmpty() || registerModel.config.e.contentEquals("[]") || registerModel.config.ccq != 0)) {
            finishWithResult();
        } else {

            final Intent intent1 = new Intent(this, ExtraInfoActivity.class);
            int isQuestions = 1;
            // A non-empty config.e takes priority over the register's questions and is flagged
            // with is_questions 0; otherwise the questions are sent with is_questions 1.
            if (registerModel.config.e.isEmpty() || registerModel.config.e.contentEquals("[]")) {
                intent1.putExtra("questions", registerModel.questions);
            } else {
                intent1.putExtra("questions", registerModel.config.e);
                isQuestions = 0;
            }
            intent1.putExtra("is_questions", isQuestions);
            // This card id has no "_n" child-number suffix and uses cedulaPrefix rather than the
            // prefix field's text.
            intent1.putExtra("cedula", cedulaPrefix + cedulaNumber);
            intent1.putExtra("type", registerModel.type);
            intent1.putExtra("register_id", registerModel.id);
            // The colour extra is only added when config.cp has a value, so the questions screen
            // can fall back to its own colours.
            if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty()) {
                intent1.putExtra("color", registerModel.config.cp);
            }
            // The answers return in onActivityResult under request code 8924.
            startActivityForResult(intent1, 8924);
        }
    }


    /**
     * Entry point for both accept buttons; readCedulaNumber must run first because validateInput
     * checks cedulaNumber.
     */
    private void submitForm() {
        readCedulaNumber();
        if (validateInput()) {
            confirmData();
        }
    }

    /**
     * Left-pads with zeros to eight characters; "123456" becomes "00123456", an empty string
     * becomes "00000000", and longer text is returned unchanged.
     */
    private String padCedula(String cedula) {
        StringBuilder stringBuilder = new StringBuilder(cedula);
        while (stringBuilder.length() < 8) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }

    private void readCedulaNumber() {
        cedulaNumber = padCedula(cedulaEdit.getText().toString());
    }

    /**
     * Loads the dialog lists and defaults, then the register record by the "registerModelId"
     * extra; onCreate treats a null record as an expired register.
     */
    private void loadInitialData() {
        String[] values = getResources().getStringArray(R.array.cedula_type_array);
        cedulaTypes = new ArrayList<>(Arrays.asList(values));

        String[] array = getResources().getStringArray(R.array.sexo_array);
        genderOptions = new ArrayList<>(Arrays.asList(array));

        String[] keys = getResources().getStringArray(R.array.cedula_type_array_value);
        mCedulaTypes = new ArrayList<>(Arrays.asList(keys));
        // Default prefix before any selection, scan or automatic switch.
        this.cedulaPrefix = "V";
        extraInfo = "";
        birthTimestamp = "";

        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 123) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The scanned text is checked against the register's config before a card is
                // extracted from it.
                String info = data.getExtras().getString("barcode");
                if (AppUtils.isValidBarcode(info, registerModel.config)) {
                    // The extracted value's first character is the prefix and the rest the number,
                    // e.g. "V12345678" gives number "12345678" and prefix "V".
                    String value = AppUtils.extractCedula(info, registerModel.config);
                    int size = value.length();
                    cedulaEdit.setText("");
                    // Setting the number fires the text watcher, which may switch the prefix to
                    // "E"; the two lines after it then overwrite both prefix values with the
                    // scanned one, so the scan wins.
                    cedulaEdit.setText(value.substring(1, size));
                    cedulaTypeEdit.setText(value.substring(0, 1));
                    cedulaPrefix = value.substring(0, 1);
                } else {
                    AppUtils.showMessage(this, getString(R.string.carnet_data_error));
                }
            }
        } else if (requestCode == 8924) {
            // The answers to the register's questions come back here and go with the child's
            // data under "r"; the child is then handed back to the family screen.
            if (resultCode == RESULT_OK) {
                // Answers missing from the extras default to "", which fails to parse and so
                // leaves extraInfo unchanged.
                String answers = data.getExtras().getString("extra_info", "");
                try {
                    JSONObject merged = new JSONObject(extraInfo);
                    // Any JSON value is accepted; an object that has an "r" key is unwrapped, so
                    // '{"r":[...]}' and '[...]' both store the same array under "r".
                    Object value = new JSONTokener(answers).nextValue();
                    if (value instanceof JSONObject && ((JSONObject) value).has("r")) {
                        value = ((JSONObject) value).get("r");
                    }
                    merged.put("r", value);
                    extraInfo = merged.toString();
                } catch (JSONException e) {
                    // Answers that are not JSON are left out; the child's own data still goes.
                }
                // Only a RESULT_OK from the questions screen returns the child; any other result
                // leaves this form open so it can be submitted again.
                finishWithResult();
            }
        }
    }

    /**
     * Loads data before building views, and leaves before initViews when the register is missing,
     * because initViews reads registerModel.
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
        initViews();
    }

    /**
     * Each touch or key press on this screen restarts the shared inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
