/*
 * Mirrors each checkbox tap in the multi-choice dialog into question.selectedIndexes, keeping each
 * position at most once, and clears any error on the input layout.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

import java.util.List;

class MultiChoiceItemClick implements DialogInterface.OnMultiChoiceClickListener {
    final MultiChoiceClick picker;

    MultiChoiceItemClick(MultiChoiceClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        picker.layout.setErrorEnabled(false);
        picker.layout.setError(null);
        List selected = picker.question.selectedIndexes;
        if (isChecked) {
            if (!selected.contains(Integer.valueOf(which))) {
                picker.question.selectedIndexes.add(Integer.valueOf(which));
            }
            return;
        }
        if (selected.contains(Integer.valueOf(which))) {
            // Boxing with Integer.valueOf makes this remove(Object), which deletes the position by
            // value. An int argument would remove by list index instead.
            picker.question.selectedIndexes.remove(Integer.valueOf(which));
        }
    }
}
