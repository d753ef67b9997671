/*
 * Applies a confirmed multi-choice. It builds option ids and comma-joined labels from
 * question.selectedIndexes, rewrites both check arrays to match, then stores the ids in
 * activity.checkboxSelections.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

class MultiSelectConfirmListener implements DialogInterface.OnClickListener{

    final MultiSelectClickListener outer;

    MultiSelectConfirmListener(MultiSelectClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        List<Integer> temp = new ArrayList<>();
        // Labels are joined in the order that selectedIndexes holds. The item listener appends to
        // it per tap, so with labels A, B, C, tapping option 2 then 0 gives "C, A".
        String output = "";
        for (Integer i : outer.question.selectedIndexes) {
            temp.add(outer.question.options.get(i).id);
            if (!output.isEmpty()) output = output.concat(", ");
            output = output.concat(outer.question.options.get(i).label);
        }

        // Rebuilds both arrays from the indexes so the next opening starts from the confirmed
        // state.
        for (int i = 0; i < outer.checks.length; i++) {
            boolean isChecked = false;
            for (Integer position : outer.question.selectedIndexes) {
                if (i == position) {
                    isChecked = true;
                    break;
                }
            }
            outer.checks[i] = isChecked;
            outer.tempChecks[i] = isChecked;
        }

        outer.field.setText(output);
        // An empty selection stores an empty list and leaves the field blank.
        outer.activity.checkboxSelections.put(outer.question.id, temp);
    }
}
