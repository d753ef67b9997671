/*
 * Records the tapped option of a single-choice question: clears the field's error, shows the
 * label, stores the option id under the question id in activity.radioAnswers and closes the
 * dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

class ListPickerSelect implements DialogInterface.OnClickListener {
    final ListPickerClick listPickerClick;

    ListPickerSelect(ListPickerClick listPickerClick) {
        this.listPickerClick = listPickerClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 1) Limpiar error del TextInputLayout que corresponde a este select
        listPickerClick.layout.setErrorEnabled(false);
        listPickerClick.layout.setError(null);

        // The cast requires items to hold CharSequence values; the same index then picks the
        // option id on the next line.
        listPickerClick.input.setText((CharSequence) listPickerClick.items.get(which));
        listPickerClick.activity.radioAnswers.put(listPickerClick.question.id, listPickerClick.question.options.get(which).id);
        dialog.dismiss();
    }
}
