/*
 * Opens a single-choice dialog for one survey question, with its options shown as text rows, and
 * passes the tap to ListPickerSelect, which records the answer in the activity's radioAnswers map.
 * Before building the dialog it fills the shared activity.titleColor once. The state, municipality
 * and city pickers only read that field and never fill it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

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

class ListPickerClick extends SafeClickListener {
    /**
     * Option labels as strings; position i must match question.options.get(i), since the selection
     * handler uses the same index for both.
     */
    final List items;
    final TextInputLayout layout;      // <— Layout para limpiar el error de este mismo campo
    final EditText input;
    final Question2 question;
    final ExtraInfoCCQActivity activity;

    ListPickerClick(ExtraInfoCCQActivity activity, List items, TextInputLayout layout, EditText input, Question2 question) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.input = input;
        this.question = question;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        // items.get(0) is passed as the adapter's last argument, so an empty items list throws
        // IndexOutOfBoundsException before the dialog is shown.
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, (String) items.get(0));

        // Computed only while titleColor is null and then kept on the activity.
        // Integer.toHexString gives the ARGB value with alpha first; for example, opaque white
        // 0xFFFFFFFF becomes "#ffffffff". If the colour lookup throws, a fixed literal is used
        // instead.
        try {
            if (activity.titleColor == null)
                activity.titleColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
        } catch (Exception ignored) {
            activity.titleColor = "#e12907";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.select) + "</font>"));

        builder.setAdapter(adapter, new ListPickerSelect(this));
        builder.create().show();
    }
}
