package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

/**
 * The dialog writes each toggle straight into checks, so cancelling must copy tempChecks back to
 * undo them.
 */
class MultiSelectCancelListener implements DialogInterface.OnClickListener{

    final MultiSelectClickListener outer;

    MultiSelectCancelListener(MultiSelectClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Restore the check states saved when the dialog was opened
        // and rebuild the selection from them, so a later confirm drops the cancelled toggles
        outer.question.selectedIndexes.clear();
        for (int i = 0; i < outer.tempChecks.length; i++) {
            outer.checks[i] = outer.tempChecks[i];
            if (outer.tempChecks[i]) {
                outer.question.selectedIndexes.add(i);
            }
        }
    }
}
