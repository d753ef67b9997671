/*
 * Mirrors each checkbox toggle into the parent's selectedIndices, adding a position only once when
 * it is checked and dropping it when it is unchecked, and clears the layout error on every toggle.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import java.util.List;

class MultiChoiceItemListener implements DialogInterface.OnMultiChoiceClickListener {
    final MultiChoicePickerClickListener parent;

    MultiChoiceItemListener(MultiChoicePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i, boolean isChecked) {
        this.parent.layout.setErrorEnabled(false);
        this.parent.layout.setError(null);
        List<Integer> list = this.parent.selectedIndices;
        if (isChecked) {
            if (!list.contains(i)) {
                this.parent.selectedIndices.add(i);
            }
        } else if (list.contains(i)) {
            // Integer.valueOf makes remove delete the value i; remove(int) would instead delete
            // the element at position i.
            this.parent.selectedIndices.remove(Integer.valueOf(i));
        }
    }
}
