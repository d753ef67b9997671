package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

class MultiChoiceCancelListener implements DialogInterface.OnClickListener {
    final MultiChoiceClickListener owner;

    MultiChoiceCancelListener(MultiChoiceClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        // Restore the last confirmed check state
        for (int i = 0; i < owner.committedChecked.length; i++)
            owner.checkedItems[i] = owner.committedChecked[i];
    }
}
