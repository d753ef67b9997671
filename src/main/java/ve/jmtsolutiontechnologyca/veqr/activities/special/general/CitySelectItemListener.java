/*
 * Handles a tap in the city dialog: it clears the field error, stores the chosen Region id in the
 * shared LocationSelection and shows the city name.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

class CitySelectItemListener implements DialogInterface.OnClickListener{

    final CityClickListener outer;

    CitySelectItemListener(CityClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        outer.layout.setErrorEnabled(false);
        outer.layout.setError(null);

        // The dialog position indexes cities directly, so items and cities must share order and
        // length.
        Region r = (Region) outer.cities.get(item);
        outer.selection.cityId = r.id;
        outer.cityField.setText(r.name);

        dialog.dismiss();
    }
}
