/*
 * Opens a multi-choice dialog over a question's option labels and wires three helpers that share
 * its state. MultiChoiceItemListener edits question.selectedIndexes as boxes are toggled.
 * MultiChoiceConfirmListener turns that list into the field text and the activity's
 * checkBoxSelections entry. MultiChoiceCancelListener rolls back to committedChecked. Both boolean
 * arrays are indexed by option position.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

class MultiChoiceClickListener extends SafeClickListener {
    final ExtraInfoEntregaActivity activity;
    final Question2 question;
    /**
     * Snapshot of the check state taken when the dialog opens; the cancel listener restores from
     * it.
     */
    final boolean[] committedChecked;
    /**
     * The array the dialog shows. AlertDialog updates it in place as boxes are toggled.
     */
    final boolean[] checkedItems;
    final TextInputLayout layout;
    final EditText selectionField;

    MultiChoiceClickListener(ExtraInfoEntregaActivity activity, Question2 question, boolean[] committedChecked, boolean[] checkedItems, TextInputLayout layout, EditText selectionField) {
        this.activity = activity;
        this.question = question;
        this.committedChecked = committedChecked;
        this.checkedItems = checkedItems;
        this.layout = layout;
        this.selectionField = selectionField;
    }

    @Override
    public void onSafeClick(View view) {

        AppUtils.hideKeyboard(activity);
        CharSequence[] options = new CharSequence[question.options.size()];
        for (int i = 0; i < question.options.size(); i++)
            options[i] = question.options.get(i).label;

        // With a selection present, checkedItems is taken as current and copied into the snapshot.
        // With a null or empty selection, both arrays are cleared so that no stale check remains.
        if (question.selectedIndexes != null && question.selectedIndexes.size() != 0) {
            for (int i = 0; i < committedChecked.length; i++)
                committedChecked[i] = checkedItems[i];
        }
        else {
            // Nothing selected yet: start with every option unchecked
            for (int i = 0; i < committedChecked.length; i++) {
                checkedItems[i] = false;
                committedChecked[i] = checkedItems[i];
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Fills activity.themeColor from the color resource only while it is still null. Any
        // exception while resolving it leaves the fixed fallback string instead.
        try {
            if (activity.themeColor == null)
                activity.themeColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
        }
        catch (Exception ex)
        { activity.themeColor = "#e12907"; }

        // Passing checkedItems lets the dialog open with the current check state.
        builder.setMultiChoiceItems(options, checkedItems, new MultiChoiceItemListener(this));
        builder.setTitle(Html.fromHtml("<font color='"+ activity.themeColor + "'>"+ activity.getString(R.string.select) +"</font>"));
        builder.setPositiveButton(activity.getString(R.string.select_action), new MultiChoiceConfirmListener(this));
        builder.setNegativeButton(activity.getString(R.string.cancel), new MultiChoiceCancelListener(this));
        // Back presses and outside taps do not close the dialog, so leaving it always goes through
        // the confirm or the cancel listener.
        builder.setCancelable(false);
        builder.show();
    }
}
