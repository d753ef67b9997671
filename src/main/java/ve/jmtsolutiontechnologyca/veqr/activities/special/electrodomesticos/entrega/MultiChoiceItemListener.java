/*
 * Keeps question.selectedIndexes in step with each box the user toggles in the multi-choice
 * dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

import java.util.List;

class MultiChoiceItemListener implements DialogInterface.OnMultiChoiceClickListener {
    final MultiChoiceClickListener owner;

    MultiChoiceItemListener(MultiChoiceClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which, boolean isChecked) {
        // Toggling any box clears the field's error, whether the box was checked or unchecked.
        owner.layout.setErrorEnabled(false);
        owner.layout.setError(null);

        List<Integer> selection = owner.question.selectedIndexes;
        if (isChecked) {
            // The contains checks keep the list free of duplicates. remove is given a boxed
            // Integer so that it deletes the value, not the element at position which.
            if (!selection.contains(which))
                owner.question.selectedIndexes.add(which);
        }
        else
        {
            if (selection.contains(which))
                owner.question.selectedIndexes.remove((Integer) which);
        }
    }
}
