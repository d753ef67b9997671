/*
 * Opens a single-choice list dialog for one Question2 when its field is clicked, and passes taps
 * to ParentChoiceClick. The labels in items are shown through a SpinnerAdapter, and the tap
 * handler maps the tapped position back to an option of the question. Before building the dialog
 * it resolves the title color once and caches it on the activity, falling back to a fixed value if
 * the lookup throws.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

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

class ParentChoiceListener extends SafeClickListener {
    final ExtraInfoAnidadoActivity activity;
    /**
     * Labels of the options, each at the same position as its option in question.options.
     */
    final List items;
    final TextInputLayout layout;
    final EditText text;
    final Question2 question;

    ParentChoiceListener(ExtraInfoAnidadoActivity activity, List items, TextInputLayout layout,
            EditText text, Question2 question) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.text = text;
        this.question = question;
    }

    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        // The first label is passed as the adapter's fourth argument, so an empty items list
        // throws here before any dialog appears, and that first entry must be a String.
        SpinnerAdapter listAdapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, (String) items.get(0));
        try {
            // Only the first opening resolves the color; later ones reuse the cached value on the
            // activity.
            if (activity.titleColor == null) {
                activity.titleColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
            }
        } catch (Exception e) {
            // Fixed fallback when the theme color cannot be resolved
            activity.titleColor = "#e12907";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.select) + "</font>"));
        builder.setAdapter(listAdapter, new ParentChoiceClick(this));
        builder.create().show();
    }
}
