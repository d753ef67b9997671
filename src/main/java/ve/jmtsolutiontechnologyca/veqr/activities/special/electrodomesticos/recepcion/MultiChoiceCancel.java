package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

class MultiChoiceCancel implements DialogInterface.OnClickListener {
    final MultiChoiceClick picker;

    MultiChoiceCancel(MultiChoiceClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Copies the snapshot back so the next opening shows the checks from before this run, and
        // rebuilds the live selection from it so the cancelled taps are dropped.
        picker.question.selectedIndexes.clear();
        for (int i = 0; i < picker.saved.length; i++) {
            picker.checked[i] = picker.saved[i];
            if (picker.saved[i])
                picker.question.selectedIndexes.add(i);
        }
    }
}
