/*
 * Runs when the multi-choice dialog is confirmed and turns the ticked indexes of the question into
 * the stored answer and the field text. It walks selectedIndexes in the order they were ticked to
 * collect option ids and a comma-joined label string. It then rewrites both check arrays from that
 * list so the next opening starts from the confirmed state.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MultiChoiceConfirmClick implements DialogInterface.OnClickListener {
    final MultiChoiceListener listener;

    MultiChoiceConfirmClick(MultiChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        List<Integer> selectedIds = new ArrayList<>();
        String selectedLabels = "";
        // Labels follow tick order, not option order: selectedIndexes [2, 0] with labels A, B, C
        // gives "C, A".
        for (Integer index : listener.question.selectedIndexes) {
            selectedIds.add(listener.question.options.get(index).id);
            if (!selectedLabels.isEmpty()) {
                selectedLabels = selectedLabels.concat(", ");
            }
            selectedLabels = selectedLabels.concat(listener.question.options.get(index).label);
        }
        // An index is marked true only if selectedIndexes contains it, so stale checks left in the
        // arrays are cleared.
        for (int i = 0; i < listener.checkedItems.length; i++) {
            boolean selected = false;
            Iterator<Integer> it = listener.question.selectedIndexes.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (i == it.next()) {
                    selected = true;
                    break;
                }
            }
            listener.checkedItems[i] = selected;
            listener.savedChecked[i] = selected;
        }
        listener.text.setText(selectedLabels);
        // The id list is stored under the question id, replacing any earlier answer to that
        // question.
        listener.activity.checkBoxSelections.put(listener.question.id, selectedIds);
    }
}
