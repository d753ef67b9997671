/*
 * Shows a single-choice list dialog for one question's options when its field is tapped and passes
 * the chosen row to SimplePickerSelect. items holds the row labels and must line up position by
 * position with question.options, because SimplePickerSelect reads both with the same index. It
 * also sets the activity's title colour if none is set yet.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

class SimplePickerClick extends SafeClickListener {
    final ExtraInfoRecepcionActivity activity;
    final List items;
    final TextInputLayout inputLayout;
    final EditText inputField;
    final Question2 question;

    SimplePickerClick(ExtraInfoRecepcionActivity activity,
                      List items,
                      TextInputLayout inputLayout,
                      EditText inputField,
                      Question2 question) {
        this.activity = activity;
        this.items = items;
        this.inputLayout = inputLayout;
        this.inputField = inputField;
        this.question = question;
    }

    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        // The first label is passed as the adapter's last argument, so items needs at least one
        // entry or get(0) throws.
        SpinnerAdapter typeList = new SpinnerAdapter(activity,
                R.layout.adapter_spinner_row,
                items,
                (String) items.get(0));
        try {
            // Same one-time colour fallback as MultiChoiceClick: "#" plus the hex ARGB digits of
            // the global colour, or the fixed colour if reading it fails.
            if (activity.colorHex == null)
                activity.colorHex = "#".concat(Integer.toHexString(ContextCompat.getColor(activity, R.color.global)));
        } catch (Exception e) { activity.colorHex = "#e12907"; }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.colorHex + "'>" + activity.getString(R.string.select) + "</font>"));
        builder.setAdapter(typeList, new SimplePickerSelect(this));
        Dialog dialog = builder.create();
        dialog.show();
    }
}
