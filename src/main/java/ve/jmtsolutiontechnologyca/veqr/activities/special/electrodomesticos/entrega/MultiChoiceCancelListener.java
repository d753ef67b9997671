/*
 * Runs on the negative button of the multi-choice dialog and drops every toggle made since the
 * dialog opened.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

class MultiChoiceCancelListener implements DialogInterface.OnClickListener {
    final MultiChoiceClickListener owner;

    MultiChoiceCancelListener(MultiChoiceClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        // Restore the last confirmed check state, and the selection with it
        owner.question.selectedIndexes.clear();
        // Rebuilds selectedIndexes in ascending order from the snapshot. For example, committed
        // {false, true, true} gives checkedItems {false, true, true} and indexes [1, 2].
        for (int i = 0; i < owner.committedChecked.length; i++) {
            owner.checkedItems[i] = owner.committedChecked[i];
            if (owner.committedChecked[i])
                owner.question.selectedIndexes.add(i);
        }
    }
}
