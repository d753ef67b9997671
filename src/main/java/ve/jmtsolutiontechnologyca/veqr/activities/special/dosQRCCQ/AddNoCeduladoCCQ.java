/*
 * Collects a document prefix and number, a name, a sex, a birth date and a child number for a
 * person registered under another's record, then returns them to the caller as a result intent.
 * onCreate must run loadIntentData before setupViews, because the views read the string arrays and
 * the RegisterModel that it loads. submit pads the number, validates the form and builds
 * extraInfoJson, then shows a confirmation dialog. On accept, openExtraInfoOrFinish either returns
 * at once or first starts ExtraInfoCCQActivity (request 8924), whose "r" answers are merged into
 * the JSON before returning. A QR scan (request 123) can fill the prefix and number. Accent colors
 * come from registerModel.type unless config.cp holds a color string.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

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
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

/**
 * Activity state is spread over the fields below, so the order of user steps matters: cedulaNumber
 * and extraInfoJson are only filled once submit runs, and onActivityResult relies on both.
 */
public class AddNoCeduladoCCQ extends AppCompatActivity {

    private EditText cedulaEdit;
    private EditText cedulaTypeEdit;
    private EditText sexEdit;
    private EditText nameEdit;
    private EditText birthDateEdit;
    private EditText childNumberEdit;

    /**
     * Starts as "V" in loadIntentData. The type picker, the text watcher on the number and a valid
     * QR scan change it. The confirmation message and the ExtraInfoCCQActivity key use it.
     */
    private String cedulaPrefix;
    /**
     * Zero-padded to eight characters by updateCedulaFromInput, which only runs from submit, so it
     * is null until the first submit.
     */
    private String cedulaNumber;
    /**
     * Unix seconds as a decimal string, set by the date picker and "" until a date is picked;
     * stored under "fn" in the extra info JSON.
     */
    private String birthTimestamp;
    /**
     * Read from the "cedula_padre" extra and forwarded unchanged as "cedula" to
     * ExtraInfoCCQActivity.
     */
    private String parentCedula;

    private RegisterModel registerModel;
    /**
     * Parallel to cedulaTypeValues: the picker shows a label, and the same index selects the value
     * written to the field and to cedulaPrefix.
     */
    private List<String> cedulaTypeLabels;
    private List<String> sexLabels;
    private List<String> cedulaTypeValues;

    /**
     * Holds the JSON built by validateForm, with keys "na", "nh", "cr", "fn" and "s".
     * onActivityResult may add an "r" array, and the string is returned as the "extra_info" extra.
     */
    private String extraInfoJson;

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its message and,
     * for the number, name and child fields, moving focus there. Only when every check passes does
     * it rebuild extraInfoJson, so a failed call leaves the earlier JSON in place.
     */
    private boolean validateForm() {
        // Uses cedulaNumber after padding, so submit must call updateCedulaFromInput first.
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

        // Rejects an empty field and the exact texts "0" and "00". Other text that parses to zero
        // is not caught by this check.
        if (childNumberEdit.getText().toString().isEmpty() || childNumberEdit.getText().toString().contentEquals("0") || childNumberEdit.getText().toString().contentEquals("00")) {
            AppUtils.showMessage(this, getString(R.string.campos_empty_numeroHijo));
            childNumberEdit.requestFocus();
            return false;
        }

        JSONObject eextra_info = new JSONObject();
        try {
            eextra_info.put("na", nameEdit.getText().toString());
        } catch (JSONException e) {
            return true;
        }
        // The key joins the type field's text, the padded number and the child number. For example
        // "V", "01234567" and 2 give "V01234567_2".
        try {
            int numeroChild = Integer.parseInt(childNumberEdit.getText().toString());
            eextra_info.put("nh", numeroChild);
            eextra_info.put("cr", cedulaTypeEdit.getText().toString() + cedulaNumber + "_" + numeroChild);
        } catch (Exception ex) {
            try {
                eextra_info.put("nh", "1");
                eextra_info.put("cr", cedulaTypeEdit.getText().toString() + cedulaNumber + "_1");
            } catch (JSONException e) {
                return true;
            }
        }
        try {
            eextra_info.put("fn", birthTimestamp);
            // Only the first character of the chosen sex label is stored. The non-empty check
            // above ensures substring(0, 1) has a character to take.
            eextra_info.put("s", sexEdit.getText().toString().substring(0, 1));
        } catch (JSONException e) {
            return true;
        }

        extraInfoJson = eextra_info.toString();

        return true;
    }

    /**
     * Asks the user to confirm the name and key before anything is returned. Only the accept
     * button moves on, to openExtraInfoOrFinish.
     */
    private void showConfirmDialog() {
        // Skips building a dialog once the activity is finishing, since showing one then would
        // attach to a window that is going away.
        if (isFinishing()) return;
        final View dialogLayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_layout, null);
        dialogLayout.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        final LinearLayout buttonAccept = dialogLayout.findViewById(R.id.button_accept_t);
        final LinearLayout buttonCancel = dialogLayout.findViewById(R.id.button_cancel_t);
        buttonCancel.setVisibility(View.VISIBLE);

        // Falls back to 1 when the child field does not parse, matching the fallback in
        // validateForm so the shown key agrees with the stored "cr".
        int numeroChild = 1;
        try {
            numeroChild = Integer.parseInt(childNumberEdit.getText().toString());
        } catch (NumberFormatException ex) {
        }

        // The name is shown with each word capitalized and the rest lower-cased. The text is later
        // passed through Html.fromHtml, so markup characters in the name are read as HTML.
        String message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(nameEdit.getText().toString()) + " (" + cedulaPrefix + cedulaNumber + "_" + numeroChild + ") ?";
        String confirmTitle = getString(R.string.confirm);

        TextView title = dialogLayout.findViewById(R.id.textView_title);
        title.setText(confirmTitle);
        // Type 1 uses the personal color, 0 global, 2 special and any other value special_grupo. A
        // non-empty config.cp overrides all of them and must be a string Color.parseColor accepts,
        // or it throws IllegalArgumentException.
        switch (registerModel.type) {
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    buttonAccept.setBackgroundColor(getResources().getColor(R.color.personal));
                    title.setTextColor(getResources().getColor(R.color.personal));
                } else {
                    ColorStateList csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    buttonAccept.setBackgroundColor(csl.getDefaultColor());
                    title.setTextColor(csl);
                }
                break;
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    buttonAccept.setBackgroundColor(getResources().getColor(R.color.global));
                    title.setTextColor(getResources().getColor(R.color.global));
                } else {
                    ColorStateList csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    buttonAccept.setBackgroundColor(csl.getDefaultColor());
                    title.setTextColor(csl);
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    buttonAccept.setBackgroundColor(getResources().getColor(R.color.special));
                    title.setTextColor(getResources().getColor(R.color.special));
                } else {
                    ColorStateList csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    buttonAccept.setBackgroundColor(csl.getDefaultColor());
                    title.setTextColor(csl);
                }
                break;
            default:
                if (registerModel.config.cp.isEmpty()) {
                    buttonAccept.setBackgroundColor(getResources().getColor(R.color.special_grupo));
                    title.setTextColor(getResources().getColor(R.color.special_grupo));
                } else {
                    ColorStateList csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    buttonAccept.setBackgroundColor(csl.getDefaultColor());
                    title.setTextColor(csl);
                }
                break;
        }
        TextView text = dialogLayout.findViewById(R.id.textView_message);
        text.setText(Html.fromHtml(message));
        ImageView img = dialogLayout.findViewById(R.id.imageView_img);
        img.setImageResource(R.drawable.info_ico);

        AlertDialog.Builder d = new AlertDialog.Builder(AddNoCeduladoCCQ.this);
        d.setView(dialogLayout);
        // Not cancelable, so back or an outside touch does not close it; only the two buttons do.
        d.setCancelable(false);
        final AlertDialog dialog = d.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        buttonAccept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                dialog.hide();
                // Runs after the dialog is closed, so it never sits behind the next screen.
                openExtraInfoOrFinish();
            }
        });

        buttonCancel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dismissing keeps the user on the form with all values kept.
                dialog.dismiss();
            }
        });
    }

    /**
     * Writes the result extras into this activity's own launching intent and hands that intent
     * back with RESULT_OK. The caller therefore also receives whatever extras it sent in.
     */
    private void returnResult() {
        int numeroChild = 1;
        try {
            // Same fallback to 1 as validateForm, so "cedula" matches the "_N" suffix of "cr" in
            // the extra info.
            numeroChild = Integer.parseInt(childNumberEdit.getText().toString());
        } catch (Exception ex) {

        }
        // Built from the type field's text rather than cedulaPrefix. The picker, the text watcher
        // and a QR scan update both together.
        getIntent().putExtra("cedula", cedulaTypeEdit.getText().toString() + cedulaNumber + "_" + numeroChild);
        getIntent().putExtra("name", nameEdit.getText().toString());
        getIntent().putExtra("extra_info", extraInfoJson);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Inflates the form, wires the toolbar, floating button, pickers, date selector and QR button,
     * then tints them by registerModel.type. It reads registerModel and the value lists, so
     * loadIntentData must have run.
     */
    private void setupViews() {
        setContentView(R.layout.add_menor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView back = findViewById(R.id.toolbar_back);

        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(28);
        back.setImageDrawable(backIcon);

        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        ImageView accept = findViewById(R.id.toolbar_accept);

        IconDrawable acceptIcon = new IconDrawable(this);
        acceptIcon.setIcon(IconResources.Icon.ic_check);
        acceptIcon.setColor(getResources().getColor(R.color.textColor));
        acceptIcon.setSizeDp(28);
        accept.setImageDrawable(acceptIcon);

        // The toolbar check and the floating button both go through submit, so both follow the
        // same validation path.
        accept.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });

        ImageView btQr = findViewById(R.id.imageView_qr);
        btQr.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent i = new Intent(AddNoCeduladoCCQ.this, QrScannerExtraInfoActivity.class);
                i.putExtra("registerModelId", registerModel.id);
                // Request code 123 is handled in onActivityResult, where a valid barcode fills the
                // prefix and number.
                startActivityForResult(i, 123);
            }
        });

        FloatingActionButton floatingAction = findViewById(R.id.floatingAddButton);

        IconDrawable accept2 = new IconDrawable(this);
        accept2.setIcon(IconResources.Icon.ic_check);
        accept2.setColor(getResources().getColor(R.color.white));
        accept2.setSizeDp(28);
        floatingAction.setImageDrawable(accept2);

        floatingAction.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });

        cedulaTypeEdit = findViewById(R.id.cedulaType_edit);

        // Returning true consumes the long press, so no text selection or paste menu opens on this
        // field; the same is done for the other fields below.
        cedulaTypeEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        cedulaTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddNoCeduladoCCQ.this);
                // The keyboard is hidden first so the list dialog is not covered. The first label
                // is passed to the adapter along with the full list.
                SpinnerAdapter sva = new SpinnerAdapter(AddNoCeduladoCCQ.this, R.layout.adapter_spinner_row, cedulaTypeLabels, cedulaTypeLabels.get(0));

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(AddNoCeduladoCCQ.this);

                // The title color is put straight from config.cp into a font tag. With an empty cp
                // the attribute is empty.
                builder.setTitle(Html.fromHtml("<font color='" + registerModel.config.cp + "'>" + getString(R.string.cedulatype_default) + "</font>"));

                builder.setAdapter(sva, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The chosen index is looked up in cedulaTypeValues, not in the labels, so
                        // both arrays must have the same order and length.
                        cedulaTypeEdit.setText(cedulaTypeValues.get(which));
                        cedulaPrefix = cedulaTypeValues.get(which);
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();
            }
        });

        // The field starts with the first value, while cedulaPrefix starts as "V" from
        // loadIntentData.
        cedulaTypeEdit.setText(cedulaTypeValues.get(0));

        birthDateEdit = findViewById(R.id.edtFechaNacimiento);
        sexEdit = findViewById(R.id.edtSexo);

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

        sexEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(AddNoCeduladoCCQ.this);
                SpinnerAdapter sva = new SpinnerAdapter(AddNoCeduladoCCQ.this, R.layout.adapter_spinner_row, sexLabels, sexLabels.get(0));

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(AddNoCeduladoCCQ.this);

                builder.setTitle(Html.fromHtml("<font color='" + registerModel.config.cp + "'>" + getString(R.string.select_sexo_no_cedulado) + "</font>"));

                builder.setAdapter(sva, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The label itself is stored, and validateForm later keeps only its first
                        // character.
                        sexEdit.setText(sexLabels.get(which));
                        dialog.dismiss();
                    }
                });
                AlertDialog d = builder.create();
                d.show();
            }
        });

        cedulaEdit = findViewById(R.id.editText_cedula);

        cedulaEdit.addTextChangedListener(new TextWatcher() {
            // Checks the whole text after each edit. A number of 80000000 or more switches the
            // prefix to "E" when the value list contains "E". For example, typing "85000000"
            // parses to 85000000 and selects "E". Non-digit text, or text too large for an int
            // such as "9999999999", throws NumberFormatException and leaves the prefix alone.
            // Lower numbers never switch the prefix back.
            public void afterTextChanged(Editable s) {
                String compareValue = s.toString();
                if (!compareValue.isEmpty()) {
                    int cc;
                    try {
                        cc = Integer.parseInt(compareValue);
                    } catch (NumberFormatException ex) {
                        return;
                    }

                    // numbers from 80000000 up switch the prefix to "E"
                    if (cc >= 80000000) {
                        int e = cedulaTypeValues.indexOf("E");
                        if (e != -1) {
                            cedulaTypeEdit.setText(cedulaTypeValues.get(e));
                            cedulaPrefix = cedulaTypeValues.get(e);
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        TextView header = findViewById(R.id.textView_header_title);

        // Both the calendar row and the date field open the same picker.
        LinearLayout lt = findViewById(R.id.llyCalendar);
        lt.setOnClickListener(new SafeClickListener() {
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

        // These red defaults are replaced only in the branches where config.cp is set.
        ColorStateList csl = ColorStateList.valueOf(Color.RED);
        int iconColor = Color.RED;

        // Same type-to-color mapping as the confirmation dialog. The default label comes before
        // case 2 here, but Java still matches type 2 to its own case; only unlisted types reach
        // default. Each branch tints the floating button, header, QR icon and calendar icon.
        switch (registerModel.type) {
            case 1:
                if (registerModel.config.cp.isEmpty()) {
                    floatingAction.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    header.setTextColor(getResources().getColor(R.color.personal));
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(getResources().getColor(R.color.personal));
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(getResources().getColor(R.color.personal));
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                } else {
                    csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    iconColor = csl.getDefaultColor();

                    floatingAction.setBackgroundTintList(csl);
                    header.setTextColor(iconColor);
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(iconColor);
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(iconColor);
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                }
                break;
            case 0:
                if (registerModel.config.cp.isEmpty()) {
                    floatingAction.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    header.setTextColor(getResources().getColor(R.color.global));
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(getResources().getColor(R.color.global));
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(getResources().getColor(R.color.global));
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                } else {
                    csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    iconColor = csl.getDefaultColor();

                    floatingAction.setBackgroundTintList(csl);
                    header.setTextColor(iconColor);
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(iconColor);
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(iconColor);
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                }
                break;
            default:
                if (registerModel.config.cp.isEmpty()) {
                    floatingAction.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                    header.setTextColor(getResources().getColor(R.color.special_grupo));
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(getResources().getColor(R.color.special_grupo));
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(getResources().getColor(R.color.special_grupo));
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                } else {
                    csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    iconColor = csl.getDefaultColor();

                    floatingAction.setBackgroundTintList(csl);
                    header.setTextColor(iconColor);
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(iconColor);
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(iconColor);
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                }
                break;
            case 2:
                if (registerModel.config.cp.isEmpty()) {
                    floatingAction.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                    header.setTextColor(getResources().getColor(R.color.special));
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(getResources().getColor(R.color.special));
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(getResources().getColor(R.color.special));
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                } else {
                    csl = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                    iconColor = csl.getDefaultColor();

                    floatingAction.setBackgroundTintList(csl);
                    header.setTextColor(iconColor);
                    IconDrawable qr = new IconDrawable(this);
                    qr.setIcon(IconResources.Icon.ic_scaner_lite);
                    qr.setColor(iconColor);
                    qr.setSizeDp(28);
                    btQr.setImageDrawable(qr);

                    ImageView ivScheduler = findViewById(R.id.imgvCalendar);

                    IconDrawable icon = new IconDrawable(this);
                    icon.setIcon(IconResources.Icon.ic_calendar);
                    icon.setColor(iconColor);
                    icon.setSizeDp(26);

                    ivScheduler.setImageDrawable(icon);
                }
                break;
        }
    }

    /**
     * Opens the shared date picker fragment; the callback fills both the shown text and
     * birthTimestamp.
     */
    private void showBirthDatePicker() {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {


                Calendar c = Calendar.getInstance();
                // Only the date is set, so the hour, minute and second are those at the moment of
                // picking, in the device time zone.
                c.set(year, month, day);

                // Milliseconds are divided by 1000 to get whole seconds since the epoch.
                long timeStamp = (long) (c.getTimeInMillis() / 1000);

                birthTimestamp = String.valueOf(timeStamp);
                // The shown date is day / month / year, with the zero-based month raised by one.
                // For example, year 2015, month 2 and day 7 give "7 / 3 / 2015".
                String birthDate = "" + day + " / " + (month + 1) + " / " + year;

                birthDateEdit.setText(birthDate);
            }
        });

        newFragment.show(getSupportFragmentManager(), "");
    }

    private void confirmAndSubmit() {
        showConfirmDialog();
    }

    /**
     * Decides whether more answers are needed before returning. When both registerModel.questions
     * and config.e are empty or "[]", it returns at once. Otherwise it prefers config.e, with
     * is_questions 0, over questions, with is_questions 1, and starts ExtraInfoCCQActivity only
     * when the chosen JSON has a non-empty "h" that is not "[]". Any exception, such as bad JSON
     * or a child number that does not parse, ends in returnResult, so a confirmed entry is always
     * returned.
     */
    private void openExtraInfoOrFinish() {

        if ((registerModel.questions.isEmpty() || registerModel.questions.contentEquals("[]")) &&
                (registerModel.config.e.isEmpty() || registerModel.config.e.contentEquals("[]"))) {
            returnResult();
        } else {
            try {
                Intent i = new Intent(this, ExtraInfoCCQActivity.class);

                JSONObject eextra_info;
                if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                    eextra_info = new JSONObject(registerModel.config.e);
                    i.putExtra("is_questions", 0);
                } else {
                    eextra_info = new JSONObject(registerModel.questions);
                    i.putExtra("is_questions", 1);
                }
                if (eextra_info.has("h") && !eextra_info.getString("h").isEmpty() && !eextra_info.getString("h").contentEquals("[]")) {
                    int numeroChild = Integer.parseInt(childNumberEdit.getText().toString());
                    i.putExtra("questions", eextra_info.getString("h"));
                    // The screen gets two keys: this person's key under "cedula2" and the
                    // "cedula_padre" value under "cedula".
                    i.putExtra("cedula2", cedulaPrefix + cedulaNumber + "_" + numeroChild);
                    i.putExtra("cedula", parentCedula);
                    i.putExtra("type", registerModel.type);
                    i.putExtra("h", 1);
                    i.putExtra("register_id", registerModel.id);


                    if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty()) {
                        i.putExtra("color", registerModel.config.cp);
                    }
                    // Request code 8924 is handled in onActivityResult, which merges the answers
                    // and then returns the result.
                    startActivityForResult(i, 8924);
                } else {
                    returnResult();
                }

            } catch (Exception ex) {
                returnResult();
            }
        }
    }

    /**
     * Padding must come before validation, because validateForm and the JSON key read the padded
     * cedulaNumber.
     */
    private void submit() {

        updateCedulaFromInput();

        if (validateForm()) {
            confirmAndSubmit();
        }
    }

    /**
     * Left-pads with zeros up to eight characters, so "1234567" becomes "01234567". Longer input
     * is kept as it is, and empty input becomes "00000000".
     */
    private String padWithZeros(String cedulaNumber) {
        StringBuilder buffer = new StringBuilder(cedulaNumber);
        while (buffer.length() < 8) {
            buffer.insert(0, "0");
        }
        return buffer.toString();
    }

    private void updateCedulaFromInput() {
        cedulaNumber = padWithZeros(cedulaEdit.getText().toString());
    }

    /**
     * Loads the label and value arrays and the default state, then fetches the RegisterModel whose
     * id came in the "registerModelId" extra. registerModel is null when the dao finds nothing,
     * and onCreate checks that.
     */
    private void loadIntentData() {
        String[] cedula_type_array = getResources().getStringArray(R.array.cedula_type_array);
        cedulaTypeLabels = new ArrayList<>(Arrays.asList(cedula_type_array));

        String[] sexo_array = getResources().getStringArray(R.array.sexo_array);
        sexLabels = new ArrayList<>(Arrays.asList(sexo_array));

        String[] cedula_type_array_value = getResources().getStringArray(R.array.cedula_type_array_value);
        cedulaTypeValues = new ArrayList<>(Arrays.asList(cedula_type_array_value));

        cedulaPrefix = "V";
        extraInfoJson = "";
        birthTimestamp = "";

        String registerModelId = getIntent().getStringExtra("registerModelId");

        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);

        parentCedula = getIntent().getStringExtra("cedula_padre");
    }

    /**
     * Request 123 brings back a scanned barcode, and request 8924 brings back the answers from
     * ExtraInfoCCQActivity. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 123:
                if (resultCode == RESULT_OK) {
                    String stringExtra = data.getExtras().getString("barcode");
                    // Only barcodes accepted by AppUtils.isValidBarcode for this config are used.
                    // Others show an error and leave the fields unchanged.
                    if (AppUtils.isValidBarcode(stringExtra, registerModel.config)) {
                        String qrCode = AppUtils.extractCedula(stringExtra, registerModel.config);
                        int location = qrCode.length();
                        cedulaEdit.setText("");
                        // The extracted value's first character is the prefix and the rest is the
                        // number. For example "V12345678" gives type "V" and number "12345678".
                        // Setting the text also runs the watcher, which may switch the prefix to
                        // "E" before the prefix is set from the code on the next lines.
                        cedulaEdit.setText(qrCode.substring(1, location));
                        cedulaTypeEdit.setText(qrCode.substring(0, 1));
                        cedulaPrefix = qrCode.substring(0, 1);
                    } else {
                        AppUtils.showMessage(this, getString(R.string.carnet_data_error));
                    }
                }
                break;
            case 8924:
                switch (resultCode) {
                    case RESULT_OK:
                        String stringExtra = data.getExtras().getString("extra_info");
                        try {
                            // Only the "r" array is copied from the returned answers into the JSON
                            // built by validateForm. If either string fails to parse, the
                            // exception is swallowed and the earlier JSON is returned unchanged.
                            JSONObject extraReq = new JSONObject(stringExtra);
                            JSONObject eextra_info = new JSONObject(extraInfoJson);

                            if (extraReq.has("r")) {
                                eextra_info.put("r", extraReq.getJSONArray("r"));
                            }

                            extraInfoJson = eextra_info.toString();
                        } catch (JSONException ex) {

                        }

                        returnResult();
                        break;
                    // A cancel shows a message and keeps the user on the form, so they must
                    // confirm again to return a result.
                    case RESULT_CANCELED:
                        AppUtils.showMessage(this, getString(R.string.extra_info_need));
                        break;
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadIntentData();

        // With no RegisterModel, the activity shows a message and closes before setupViews, which
        // would otherwise read its type and config.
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
        InactivityTimer.getInstance().reset();
    }
}
