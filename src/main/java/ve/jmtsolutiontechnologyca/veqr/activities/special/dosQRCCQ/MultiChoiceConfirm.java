/*
 * Commits the multi-choice dialog on the positive button. It turns question.selectedIndexes into
 * option ids and a comma-separated label string, realigns the checked and pending arrays with that
 * list, shows the text and stores the ids under the question id in activity.checkBoxAnswers.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

class MultiChoiceConfirm implements DialogInterface.OnClickListener {
    final MultiChoicePickerClick picker;

    MultiChoiceConfirm(MultiChoicePickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        List<Integer> s = new ArrayList<>();
        String sText = "";
        // Follows the order indexes were added to the list. With labels A, B, C ticked C then A,
        // selectedIndexes is [2, 0] and the text is "C, A". An empty selection gives an empty
        // string and an empty id list.
        for (Integer t : picker.question.selectedIndexes) {
            s.add(picker.question.options.get(t).id);

            if (!sText.isEmpty())
                sText += ", ";
            sText += picker.question.options.get(t).label;
        }

        // Rebuilds both arrays from the list so the next opening starts from the confirmed ticks;
        // each index is checked by a linear scan of selectedIndexes.
        for (int i = 0; i < picker.checked.length; i++) {
            boolean t = false;
            for (Integer k : picker.question.selectedIndexes) {
                if (i == k) {
                    t = true;
                    break;
                }
            }
            picker.checked[i] = t;
            picker.pending[i] = picker.checked[i];
        }

        picker.field.setText(sText);
        picker.activity.checkBoxAnswers.put(picker.question.id, s);
    }
}
