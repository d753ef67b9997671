/*
 * Opens a multi-choice dialog for one survey question and wires three handlers around two boolean
 * arrays, each with one slot per option. checked is handed to the dialog, which writes each toggle
 * into it, while pending keeps a copy from before the dialog opened. MultiChoiceItemToggle tracks
 * question.selectedIndexes as boxes change. MultiChoiceConfirm commits that list to the field and
 * to activity.checkBoxAnswers, and MultiChoiceCancel restores checked and the list from pending.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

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

class MultiChoicePickerClick extends SafeClickListener {
    final TextInputLayout layout;      // <— Layout correspondiente a este EditText

    /**
     * Snapshot of checked, taken on each click; only the Cancel handler reads it back.
     */
    final boolean[] pending;
    final boolean[] checked;
    final Question2 question;
    final EditText field;
    final ExtraInfoCCQActivity activity;

    MultiChoicePickerClick(ExtraInfoCCQActivity activity, Question2 question, boolean[] pending, boolean[] checked, TextInputLayout layout, EditText field) {
        this.activity = activity;
        this.question = question;
        this.pending = pending;
        this.checked = checked;
        this.layout = layout;
        this.field = field;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);

        int i;
        CharSequence[] list = new CharSequence[question.options.size()];
        for (i = 0; i < question.options.size(); i++) {
            list[i] = question.options.get(i).label;
        }
        // With no saved selection both arrays are cleared, so stale ticks do not reappear;
        // otherwise checked is kept and copied into pending. Both loops assume pending and checked
        // have the same length.
        if (question.selectedIndexes == null || question.selectedIndexes.size() == 0) {
            for (i = 0; i < pending.length; i++) {
                checked[i] = false;
                pending[i] = checked[i];
            }
        } else {
            for (i = 0; i < pending.length; i++) {
                pending[i] = checked[i];
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);

        // Same lazy titleColor setup as ListPickerClick: computed once while null, with a fixed
        // literal if the lookup throws.
        try {
            if (activity.titleColor == null)
                activity.titleColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
        } catch (Exception ignored) {
            activity.titleColor = "#e12907";
        }

        b.setMultiChoiceItems(list, checked, new MultiChoiceItemToggle(this));
        b.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.select) + "</font>"));
        b.setPositiveButton(activity.getString(R.string.select_action), new MultiChoiceConfirm(this));
        b.setNegativeButton(activity.getString(R.string.cancel), new MultiChoiceCancel(this));
        // Back presses and outside taps cannot close the dialog, so it ends through one of the two
        // buttons and the arrays and selectedIndexes are reconciled either way.
        b.setCancelable(false);
        b.show();
    }
}
