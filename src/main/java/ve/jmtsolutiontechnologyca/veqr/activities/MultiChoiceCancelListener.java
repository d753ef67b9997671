package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

class MultiChoiceCancelListener implements DialogInterface.OnClickListener {
    final MultiChoicePickerClickListener parent;

    MultiChoiceCancelListener(MultiChoicePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Restore the checked state saved before the dialog was opened
        int i2 = 0;
        // checkedItems is the array the dialog shows, so copying the snapshot back makes the next
        // opening show the state from before this one.
        while (true) {
            MultiChoicePickerClickListener multiChoicePickerClickListener = this.parent;
            if (i2 < multiChoicePickerClickListener.savedChecked.length) {
                multiChoicePickerClickListener.checkedItems[i2] = multiChoicePickerClickListener.savedChecked[i2];
                i2++;
            } else {
                // The positions toggled in the cancelled dialog are dropped too, so the next
                // confirm sends only what the boxes show.
                multiChoicePickerClickListener.selectedIndices.clear();
                for (int i3 = 0; i3 < multiChoicePickerClickListener.savedChecked.length; i3++) {
                    if (multiChoicePickerClickListener.savedChecked[i3]) {
                        multiChoicePickerClickListener.selectedIndices.add(i3);
                    }
                }
                return;
            }
        }
    }
}
