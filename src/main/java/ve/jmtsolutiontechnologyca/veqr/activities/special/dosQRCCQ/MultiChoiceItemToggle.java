/*
 * Keeps question.selectedIndexes in step with each box the user ticks or unticks in the
 * multi-choice dialog, and clears the field's error on every toggle.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

import java.util.List;

class MultiChoiceItemToggle implements DialogInterface.OnMultiChoiceClickListener {
    final MultiChoicePickerClick picker;

    MultiChoiceItemToggle(MultiChoicePickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // 1) Limpiar error del TextInputLayout correspondiente a este multichoice
        picker.layout.setErrorEnabled(false);
        picker.layout.setError(null);

        List<Integer> selectedItems = picker.question.selectedIndexes;
        // Adding only when the index is absent keeps the list free of duplicates.
        if (isChecked) {
            if (!selectedItems.contains(which)) {
                selectedItems.add(which);
            }
        } else if (selectedItems.contains(which)) {
            // The Integer cast makes this remove by value: for which = 2 it removes the element 2,
            // whereas remove(2) with an int would drop the third element.
            selectedItems.remove((Integer) which);
        }
    }
}
