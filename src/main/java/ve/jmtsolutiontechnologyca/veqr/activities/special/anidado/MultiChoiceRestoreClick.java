package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

/**
 * Handler for the cancel button of the multi-choice dialog.
 */
class MultiChoiceRestoreClick implements DialogInterface.OnClickListener {
    final MultiChoiceListener listener;

    MultiChoiceRestoreClick(MultiChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Put back the check states saved when the dialog was opened
        // The selection is rebuilt from the same snapshot, so a later confirm drops the cancelled
        // toggles too.
        listener.question.selectedIndexes.clear();
        for (int i = 0; i < listener.savedChecked.length; i++) {
            // The dialog writes checks straight into `checkedItems`, so copying the snapshot back
            // undoes the toggles. `checkedItems` must be at least as long as `savedChecked`.
            listener.checkedItems[i] = listener.savedChecked[i];
            if (listener.savedChecked[i]) {
                listener.question.selectedIndexes.add(i);
            }
        }
    }
}
