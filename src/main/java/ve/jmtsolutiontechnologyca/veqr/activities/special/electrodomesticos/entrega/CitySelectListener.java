/*
 * Records the city picked in CityClickListener's dialog. It clears the field's error, stores the
 * Region id in the shared LocationSelection, shows the city name and closes the dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

class CitySelectListener implements DialogInterface.OnClickListener {
    final CityClickListener owner;

    CitySelectListener(CityClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        owner.layout.setErrorEnabled(false);
        owner.layout.setError(null);

        // which is the adapter row, so cities must be in the same order as the names shown. An
        // element that is not a Region throws ClassCastException.
        Region region = (Region) owner.cities.get(which);
        owner.location.cityId = region.id;
        owner.cityField.setText(region.name);

        dialogo.dismiss();
    }
}
