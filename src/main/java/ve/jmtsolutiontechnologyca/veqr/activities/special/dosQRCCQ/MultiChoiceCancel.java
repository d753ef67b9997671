/*
 * Runs when the multi-choice dialog's negative button is pressed and undoes the ticks made since
 * it opened.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

class MultiChoiceCancel implements DialogInterface.OnClickListener {
    final MultiChoicePickerClick picker;

    MultiChoiceCancel(MultiChoicePickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int i;
        // question.selectedIndexes is rebuilt from the same copy, so MultiChoiceConfirm drops the
        // cancelled ticks too.
        picker.question.selectedIndexes.clear();
        // pending holds the snapshot MultiChoicePickerClick took before showing the dialog.
        // Copying it back restores checked, which the dialog writes into as boxes are toggled, and
        // the loop re-adds each ticked index in ascending order.
        for (i = 0; i < picker.pending.length; i++) {
            picker.checked[i] = picker.pending[i];
            if (picker.pending[i]) {
                picker.question.selectedIndexes.add(i);
            }
        }
    }
}
