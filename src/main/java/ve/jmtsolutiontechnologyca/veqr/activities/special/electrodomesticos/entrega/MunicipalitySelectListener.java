/*
 * Handles a pick in the municipality dialog. It stores the Region id and name, then resets the
 * city choice and reloads the city lists for the current state and the new municipality.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class MunicipalitySelectListener implements DialogInterface.OnClickListener {
    final MunicipalityClickListener owner;

    MunicipalitySelectListener(MunicipalityClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        owner.layout.setErrorEnabled(false);
        owner.layout.setError(null);

        // which is the adapter row, so municipalities must keep the same order as the names shown.
        Region region = (Region) owner.municipalities.get(which);
        owner.location.municipalityId = region.id;
        owner.municipalityField.setText(region.name);

        // A new municipality resets the city and reloads its options
        owner.location.cityId = 0;
        owner.cityField.setEnabled(true);
        owner.cityField.setText("");
        owner.cities.clear();
        // Cities are queried by location.stateId together with the municipality id, so this relies
        // on the state already stored by StateSelectListener.
        owner.cities.addAll(DatabaseHelper.getInstance(owner.activity).getDao().getCities(owner.location.stateId, region.id, false));
        owner.cityNames.clear();
        // cityNames is rebuilt from cities in the same order, which keeps the two lists
        // index-aligned for CitySelectListener.
        for (int i = 0; i < owner.cities.size(); i++)
            owner.cityNames.add(((Region) owner.cities.get(i)).name);

        dialogo.dismiss();
    }
}
