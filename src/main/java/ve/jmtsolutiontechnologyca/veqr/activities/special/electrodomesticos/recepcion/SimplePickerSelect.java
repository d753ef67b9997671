/*
 * Handles a row tap in the single-choice dialog. The position picks both the label shown in the
 * field and the option id stored in activity.selectedOptions under the question id, replacing any
 * earlier answer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

class SimplePickerSelect implements DialogInterface.OnClickListener {
    final SimplePickerClick picker;

    SimplePickerSelect(SimplePickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        picker.inputLayout.setErrorEnabled(false);
        picker.inputLayout.setError(null);
        picker.inputField.setText((CharSequence) picker.items.get(item));
        picker.activity.selectedOptions.put(picker.question.id, picker.question.options.get(item).id);
        dialog.dismiss();
    }
}
