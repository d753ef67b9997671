/*
 * Shows a single-choice dialog of a question's option labels. It passes the picked row to
 * OptionSelectListener, which writes the label into the text field and records the option id in
 * the activity's radioSelections. options holds the labels and must line up by position with
 * question.options, because the label and the id are both taken at the same index.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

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

class OptionClickListener extends SafeClickListener {
    final ExtraInfoEntregaActivity activity;
    final List options;
    final TextInputLayout layout;
    final EditText textField;
    final Question2 question;

    OptionClickListener(ExtraInfoEntregaActivity activity, List options, TextInputLayout layout, EditText textField, Question2 question) {
        this.activity = activity;
        this.options = options;
        this.layout = layout;
        this.textField = textField;
        this.question = question;
    }

    @Override
    public void onSafeClick(View view) {

        AppUtils.hideKeyboard(activity);
        // The first label goes in as the adapter's last argument, so options must not be empty;
        // get(0) on an empty list throws IndexOutOfBoundsException.
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, options, (String) options.get(0));

        // Same fallback as in the multi-choice listener: the resource color is computed only while
        // themeColor is null, and any failure sets the fixed fallback string.
        try {
            if (activity.themeColor == null)
                activity.themeColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
        }
        catch (Exception ex)
        { activity.themeColor = "#e12907"; }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='"+ activity.themeColor + "'>"+ activity.getString(R.string.select) +"</font>"));
        builder.setAdapter(adapter, new OptionSelectListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
