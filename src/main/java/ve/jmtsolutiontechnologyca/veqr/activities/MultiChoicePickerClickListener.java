/*
 * Opens a multi-select dialog over a question's option labels and wires up three listeners that
 * share this object's fields. MultiChoiceItemListener keeps selectedIndices in step with the
 * toggles, MultiChoiceConfirmListener turns them into the answer, and MultiChoiceCancelListener
 * puts the boxes and indices back. Before each show, checkedItems is copied into savedChecked, and
 * that same checkedItems array is handed to the builder as the checked state, so a cancel can roll
 * back to how the boxes looked when the dialog opened.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

class MultiChoicePickerClickListener extends SafeClickListener {
    final NotificationQuestionActivity activity;
    final Question2 question;
    /**
     * This snapshot is rewritten on each open. Its length drives both the copy loop and the
     * restore loop, so checkedItems must be at least this long.
     */
    final boolean[] savedChecked;
    final boolean[] checkedItems;
    final TextInputLayout layout;
    final List<Integer> selectedIndices;
    final EditText field;

    MultiChoicePickerClickListener(NotificationQuestionActivity activity, Question2 question, boolean[] savedChecked, boolean[] checkedItems, TextInputLayout layout, List<Integer> selectedIndices, EditText field) {
        this.activity = activity;
        this.question = question;
        this.savedChecked = savedChecked;
        this.checkedItems = checkedItems;
        this.layout = layout;
        this.selectedIndices = selectedIndices;
        this.field = field;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(this.activity);
        // Labels follow the order of options, so dialog position i is option i for every listener.
        CharSequence[] labels = new CharSequence[this.question.options.size()];
        for (int i = 0; i < this.question.options.size(); i++) {
            labels[i] = this.question.options.get(i).label;
        }
        // Save the current checked state so that cancelling can restore it
        int i2 = 0;
        while (true) {
            boolean[] saved = this.savedChecked;
            if (i2 < saved.length) {
                saved[i2] = this.checkedItems[i2];
                i2++;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMultiChoiceItems(labels, this.checkedItems, new MultiChoiceItemListener(this));
                builder.setTitle(Html.fromHtml("<font color='#808080'>" + this.activity.getString(R.string.select) + "</font>"));
                builder.setPositiveButton(this.activity.getString(R.string.select_action), new MultiChoiceConfirmListener(this));
                builder.setNegativeButton(this.activity.getString(R.string.cancel), new MultiChoiceCancelListener(this));
                builder.show();
                return;
            }
        }
    }
}
