/*
 * Commits the multi-choice selection. It builds a comma-separated label string and an id list from
 * question.selectedIndexes in list order. It then sets both check arrays to match, shows the text,
 * and stores the ids in checkBoxSelections under the question id.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

class MultiChoiceConfirmListener implements DialogInterface.OnClickListener {
    final MultiChoiceClickListener owner;

    MultiChoiceConfirmListener(MultiChoiceClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        String txtSelection = "";
        List<Integer> idsSelection = new ArrayList<>();
        // The order follows selectedIndexes, which is the order in which boxes were checked.
        // Ticking option 2 and then option 0 gives the labels of 2 and 0, joined by ", ", and the
        // ids [id2, id0].
        for (Integer option : owner.question.selectedIndexes) {
                idsSelection.add(owner.question.options.get(option).id);
            if (!txtSelection.isEmpty())
                txtSelection += ", ";
            txtSelection += owner.question.options.get(option).label;

        }

        // Both check arrays now mirror the confirmed selection
        for (int i = 0; i < owner.checkedItems.length; i++) {
            boolean checked = false;
            for (int option : owner.question.selectedIndexes) {
                if (i == option) {
                    checked = true;
                    break;
                }
            }
            // Each flag comes from a linear scan of selectedIndexes, so an empty selection clears
            // every box.
            owner.checkedItems[i] = checked;
            owner.committedChecked[i] = checked;
        }

        owner.selectionField.setText(txtSelection);

        // An empty selection still stores an empty list, which replaces any earlier entry for this
        // question.
        owner.activity.checkBoxSelections.put(owner.question.id, idsSelection);
    }
}
