/*
 * Records the chosen municipality and resets the city level: it clears the stored city id and
 * text, enables the city field, and reloads cities for the current state and this municipality
 * from the database.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class MunicipalitySelectItemListener implements DialogInterface.OnClickListener{

    final MunicipalityClickListener outer;

    MunicipalitySelectItemListener(MunicipalityClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        outer.layout.setErrorEnabled(false);
        outer.layout.setError(null);

        Region r = (Region) outer.municipalities.get(item);
        outer.selection.municipalityId = r.id;
        outer.municipalityField.setText(r.name);

        // Resetting to 0 drops a city picked under the previous municipality.
        outer.selection.cityId = 0;
        outer.cityField.setEnabled(true);
        outer.cityField.setText("");
        outer.cities.clear();
        // The query uses selection.stateId, so the state must already have been chosen.
        outer.cities.addAll(DatabaseHelper.getInstance(outer.activity).getDao().getCities(outer.selection.stateId, r.id, false));
        outer.cityNames.clear();
        // cityNames is rebuilt in the same order as cities, so city dialog positions map back to
        // the right Region.
        for (int i = 0; i < outer.cities.size(); i++) {
            outer.cityNames.add(((Region) outer.cities.get(i)).name);
        }

        dialog.dismiss();
    }
}
