/*
 * Opens a multi-choice dialog for a Question2's options and coordinates three handlers through
 * references to this object. On opening it snapshots checkedItems into savedChecked;
 * MultiChoiceItemClick then edits question.selectedIndexes as items are ticked, while the dialog
 * toggles checkedItems. The positive button runs MultiChoiceConfirmClick, which writes the text
 * and the activity's checkBoxSelections, and the negative button runs MultiChoiceRestoreClick,
 * which puts the snapshot back. The dialog cannot be cancelled, so one of those two buttons always
 * ends it.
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

class MultiChoiceListener extends SafeClickListener {
    final ExtraInfoAnidadoActivity activity;
    final Question2 question;
    /**
     * Copy of checkedItems taken at each opening, used to undo a cancelled session.
     */
    final boolean[] savedChecked;
    /**
     * Array the dialog shows and toggles in place; it must be at least as long as savedChecked,
     * since the loops index both by that length.
     */
    final boolean[] checkedItems;
    final TextInputLayout layout;
    final EditText text;

    MultiChoiceListener(ExtraInfoAnidadoActivity activity, Question2 question,
            boolean[] savedChecked, boolean[] checkedItems, TextInputLayout layout,
            EditText text) {
        this.activity = activity;
        this.question = question;
        this.savedChecked = savedChecked;
        this.checkedItems = checkedItems;
        this.layout = layout;
        this.text = text;
    }

    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        CharSequence[] items = new CharSequence[question.options.size()];
        for (int i = 0; i < question.options.size(); i++) {
            items[i] = question.options.get(i).label;
        }
        List<Integer> selectedItems = question.selectedIndexes;
        // With no stored selection, both arrays are cleared so old checks are not shown.
        if (selectedItems == null || selectedItems.size() == 0) {
            for (int i = 0; i < savedChecked.length; i++) {
                checkedItems[i] = false;
                savedChecked[i] = checkedItems[i];
            }
        } else {
            // Otherwise the current checks are kept and copied into the snapshot.
            for (int i = 0; i < savedChecked.length; i++) {
                savedChecked[i] = checkedItems[i];
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        try {
            // The color is resolved once and cached on the activity, where the other dialog
            // listeners also read it.
            if (activity.titleColor == null) {
                // toHexString keeps the alpha byte, so a color 0xFF112233 becomes "#ff112233".
                activity.titleColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
            }
        } catch (Exception e) {
            // Fixed fallback when the theme color cannot be resolved
            activity.titleColor = "#e12907";
        }
        builder.setMultiChoiceItems(items, checkedItems,
            new MultiChoiceItemClick(this));
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.select) + "</font>"));
        builder.setPositiveButton(activity.getString(R.string.select_action), new MultiChoiceConfirmClick(this));
        builder.setNegativeButton(activity.getString(R.string.cancel), new MultiChoiceRestoreClick(this));
        // Back and outside taps cannot close the dialog, so confirm or restore always runs.
        builder.setCancelable(false);
        builder.show();
    }
}
