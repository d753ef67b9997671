/*
 * Handles a tap in the single-choice dialog: it clears the error, shows the tapped label and
 * records the matching option id for the question in activity.radioSelections.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

class CountrySelectItemListener implements DialogInterface.OnClickListener{

    final CountrySelectClickListener outer;

    CountrySelectItemListener(CountrySelectClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        outer.layout.setErrorEnabled(false);
        outer.layout.setError(null);
        outer.field.setText((CharSequence) outer.items.get(item));
        // The same position selects both the shown label and the stored option id, so items and
        // question.options must stay aligned.
        outer.activity.radioSelections.put(outer.question.id, outer.question.options.get(item).id);
        dialog.dismiss();
    }
}
