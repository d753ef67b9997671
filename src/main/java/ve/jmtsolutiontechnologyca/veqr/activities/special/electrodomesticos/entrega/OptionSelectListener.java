/*
 * Applies a row picked in OptionClickListener's dialog and closes the dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

class OptionSelectListener implements DialogInterface.OnClickListener {
    final OptionClickListener owner;

    OptionSelectListener(OptionClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        owner.layout.setErrorEnabled(false);
        owner.layout.setError(null);
        // which indexes both the label list and question.options. For example, row 1 shows
        // options[1] and stores question.options[1].id under question.id, replacing any earlier
        // pick.
        owner.textField.setText((CharSequence) owner.options.get(which));
        owner.activity.radioSelections.put(owner.question.id, owner.question.options.get(which).id);
        dialogo.dismiss();
    }
}
