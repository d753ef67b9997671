/*
 * Keeps the question's selectedIndexes in step with each tick or untick in the open multi-choice
 * dialog, and clears the field error on every change.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

import java.util.List;

class MultiChoiceItemClick implements DialogInterface.OnMultiChoiceClickListener {
    final MultiChoiceListener listener;

    MultiChoiceItemClick(MultiChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        listener.layout.setErrorEnabled(false);
        listener.layout.setError(null);
        List<Integer> selectedItems = listener.question.selectedIndexes;
        if (isChecked) {
            // The contains check keeps an index from being added twice.
            if (!selectedItems.contains(which)) {
                listener.question.selectedIndexes.add(which);
            }
        } else if (selectedItems.contains(which)) {
            // The cast makes this remove(Object), deleting the value which; with a list [3, 1] and
            // which 1 it removes the 1, not the element at position 1.
            listener.question.selectedIndexes.remove((Integer) which);
        }
    }
}
