/*
 * On confirm, maps the picked positions to option ids and a comma-joined label text, shows the
 * text and stores the ids under the question id.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

class MultiChoiceConfirmListener implements DialogInterface.OnClickListener {
    final MultiChoicePickerClickListener parent;

    MultiChoiceConfirmListener(MultiChoicePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        List selectedIds = new ArrayList();
        String text = "";
        // Order follows selectedIndices, which appends newly checked positions at the end:
        // checking 2 and then 0 of labels A, B, C gives "C, A". With nothing picked, the field is
        // emptied and an empty list is stored.
        for (Integer index : this.parent.selectedIndices) {
            selectedIds.add(Integer.valueOf(this.parent.question.options.get(index).id));
            if (!text.isEmpty()) {
                text = text.concat(", ");
            }
            text = text.concat(this.parent.question.options.get(index).label);
        }
        this.parent.field.setText(text);
        this.parent.activity.multiSelectAnswers.put(this.parent.question.id, selectedIds);

    }
}
