/*
 * Opens a multi-choice dialog over a question's option labels. checks holds the live check state
 * and tempChecks holds a snapshot taken on open. While the dialog is open, MultiSelectItemListener
 * updates question.selectedIndexes on each toggle. The confirm listener turns those indexes into
 * option ids and joined text, and the cancel listener restores checks from tempChecks. Both arrays
 * are passed in by the caller, reused across openings and indexed by option position.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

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

class MultiSelectClickListener extends SafeClickListener {
    final ExtraInfoGeneralActivity activity;
    final Question2 question;
    /**
     * Snapshot of checks, taken each time the dialog opens. Cancel copies it back.
     */
    final boolean[] tempChecks;
    /**
     * Given to setMultiChoiceItems, so the dialog flips these entries in place as boxes are
     * ticked.
     */
    final boolean[] checks;
    final TextInputLayout layout;
    final EditText field;
    MultiSelectClickListener(ExtraInfoGeneralActivity activity, Question2 question, boolean[] tempChecks, boolean[] checks,
                             TextInputLayout layout, EditText field) {
        this.activity = activity;
        this.question = question;
        this.tempChecks = tempChecks;
        this.checks = checks;
        this.layout = layout;
        this.field = field;
    }
    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        CharSequence[] options = new CharSequence[question.options.size()];
        for (int i = 0; i < question.options.size(); i++) options[i] = question.options.get(i).label;
        List<Integer> selectedOptions = question.selectedIndexes;

        // With no stored selection, both arrays are cleared so stale ticks are dropped. For
        // example, selectedIndexes empty and checks {true, false} gives {false, false} in both
        // arrays.
        if (selectedOptions == null || selectedOptions.size() == 0) {
            for (int i = 0; i < tempChecks.length; i++) {
                checks[i] = false;
                tempChecks[i] = checks[i];
            }
        } else {
            // Otherwise the current checks are saved so that a cancel can restore them.
            for (int i = 0; i < tempChecks.length; i++) {
                tempChecks[i] = checks[i];
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Fall back to a fixed title color if the theme color cannot be resolved
        try {
            if (activity.colorCode == null) activity.colorCode = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
        } catch (Exception r){
            activity.colorCode = "#e12907";
        }
        // setCancelable(false) stops back press or an outside tap from closing the dialog, so it
        // closes through confirm or cancel, and each of those reconciles checks with
        // selectedIndexes.
        builder.setMultiChoiceItems(options, checks, new MultiSelectItemListener(this))
                .setTitle(Html.fromHtml("<font color=\'" + activity.colorCode + "\'>" + activity.getString(R.string.select) + "</font>"))
                .setPositiveButton(activity.getString(R.string.select_action), new MultiSelectConfirmListener(this))
                .setNegativeButton(activity.getString(R.string.cancel), new MultiSelectCancelListener(this))
                .setCancelable(false)
                .show();
    }
}
