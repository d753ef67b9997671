/*
 * Mirrors each checkbox toggle into question.selectedIndexes while the dialog is open, adds no
 * duplicates, and clears the field error.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

import java.util.List;

class MultiSelectItemListener implements DialogInterface.OnMultiChoiceClickListener{

    final MultiSelectClickListener outer;

    MultiSelectItemListener(MultiSelectClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        outer.layout.setErrorEnabled(false);
        outer.layout.setError(null);
        List<Integer> indexs = outer.question.selectedIndexes;
        if (isChecked) {
            if (!indexs.contains(which)) {
                outer.question.selectedIndexes.add(which);
            }
        } else if (indexs.contains(which)) {
            // Integer.valueOf makes remove match by value. remove(int) would remove by position
            // instead.
            outer.question.selectedIndexes.remove(Integer.valueOf(which));
        }
    }
}
