/*
 * Applies a tapped option: clears the layout error, shows choices.get(i) and stores
 * options.get(i).id in choiceAnswers under the question id, replacing any earlier answer to that
 * question.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

class ItemPickerSelectListener implements DialogInterface.OnClickListener {
    final ItemPickerClickListener parent;

    ItemPickerSelectListener(ItemPickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.parent.layout.setErrorEnabled(false);
        this.parent.layout.setError(null);
        this.parent.field.setText(this.parent.choices.get(i));
        this.parent.activity.choiceAnswers.put(this.parent.question.id, this.parent.question.options.get(i).id);
        dialog.dismiss();
    }
}
