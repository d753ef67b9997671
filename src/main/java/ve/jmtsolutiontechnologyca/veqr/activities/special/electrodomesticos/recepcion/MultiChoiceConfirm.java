/*
 * Commits the multi-choice answer when confirm is pressed. It turns question.selectedIndexes into
 * a comma-joined label text for the field and a list of option ids, stored in
 * activity.multiSelections under the question id. Then it rewrites checked and saved to match.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MultiChoiceConfirm implements DialogInterface.OnClickListener {
    final MultiChoiceClick picker;

    MultiChoiceConfirm(MultiChoiceClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        List ids = new ArrayList();
        String text = "";
        // Order follows selectedIndexes, which is tap order. With positions [2, 0] and labels A,
        // B, C, the text is "C, A" and ids holds the ids of C then A. No selection gives empty
        // text and an empty list.
        Iterator it = picker.question.selectedIndexes.iterator();
        while (it.hasNext()) {
            int index = ((Integer) it.next()).intValue();
            ids.add(Integer.valueOf(picker.question.options.get(index).id));
            if (!text.isEmpty()) {
                text = text.concat(", ");
            }
            text = text.concat(picker.question.options.get(index).label);
        }
        for (int i = 0; i < picker.checked.length; i++) {
            boolean isChecked = false;
            Iterator<Integer> it2 = picker.question.selectedIndexes.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                if (i == it2.next().intValue()) {
                    isChecked = true;
                    break;
                }
            }
            picker.checked[i] = isChecked;
            picker.saved[i] = picker.checked[i];
        }
        picker.selectionField.setText(text);
        picker.activity.multiSelections.put(picker.question.id, ids);
    }
}
