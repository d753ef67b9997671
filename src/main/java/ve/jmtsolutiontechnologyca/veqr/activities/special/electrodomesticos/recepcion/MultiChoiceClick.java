/*
 * Opens a multi-choice dialog for one question and wires three listeners that share this object's
 * state. saved and checked hold one flag per option: saved is the snapshot taken on opening, and
 * checked is what the dialog shows. question.selectedIndexes holds the chosen positions.
 * MultiChoiceItemClick updates that list on each tap, MultiChoiceConfirm commits it, and
 * MultiChoiceCancel rolls back to the snapshot.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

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

class MultiChoiceClick extends SafeClickListener {
    final ExtraInfoRecepcionActivity activity;
    final Question2 question;
    final boolean[] saved;
    final boolean[] checked;
    final TextInputLayout layout;
    final EditText selectionField;

    MultiChoiceClick(ExtraInfoRecepcionActivity activity,
                     Question2 question,
                     boolean[] saved,
                     boolean[] checked,
                     TextInputLayout layout,
                     EditText selectionField) {
        this.activity = activity;
        this.question = question;
        this.saved = saved;
        this.checked = checked;
        this.layout = layout;
        this.selectionField = selectionField;
    }

    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        CharSequence[] items = new CharSequence[question.options.size()];
        for (int i = 0; i < question.options.size(); i++)
            items[i] = question.options.get(i).label;
        // Remember the current checks so that cancelling can restore them
        if (question.selectedIndexes == null || question.selectedIndexes.size() == 0) {
            // With no selection recorded, every flag is reset, so a stale check cannot show for an
            // empty answer.
            for (int i = 0; i < saved.length; i++) {
                checked[i] = false;
                saved[i] = checked[i];
            }
        } else {
            for (int i = 0; i < saved.length; i++) {
                saved[i] = checked[i];
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        try {
            // Fills the title colour once from R.color.global. toHexString of an opaque colour
            // such as 0xFF336699 gives "ff336699", so the title uses "#ff336699". Any failure
            // falls back to the fixed colour.
            if (activity.colorHex == null)
                activity.colorHex = "#".concat(Integer.toHexString(ContextCompat.getColor(activity, R.color.global)));
        } catch (Exception e) { activity.colorHex = "#e12907"; }
        dialog.setMultiChoiceItems(items, checked, new MultiChoiceItemClick(this));
        dialog.setTitle(Html.fromHtml("<font color='" + activity.colorHex + "'>" + activity.getString(R.string.select) + "</font>"));
        dialog.setPositiveButton(activity.getString(R.string.select_action), new MultiChoiceConfirm(this));
        dialog.setNegativeButton(activity.getString(R.string.cancel), new MultiChoiceCancel(this));
        // Back presses and outside taps cannot close the dialog, so it ends through the confirm or
        // cancel button, and that button's listener reconciles the flags.
        dialog.setCancelable(false);
        dialog.show();
    }
}
