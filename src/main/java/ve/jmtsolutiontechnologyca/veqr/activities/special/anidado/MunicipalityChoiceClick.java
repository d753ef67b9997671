/*
 * Handles a tap in the municipality list dialog by storing the municipality choice and rebuilding
 * the city step beneath it. It clears the city choice and field, enables the city field, and
 * reloads the city Regions for the chosen state and municipality from the database, together with
 * their names.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class MunicipalityChoiceClick implements DialogInterface.OnClickListener {
    final MunicipalityChoiceListener listener;

    MunicipalityChoiceClick(MunicipalityChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.layout.setErrorEnabled(false);
        listener.layout.setError(null);
        // which is a position in the shown labels, so regions must match them in order.
        Region selectedRegion = (Region) listener.regions.get(which);
        listener.selection.municipalityId = selectedRegion.id;
        listener.municipalityField.setText(selectedRegion.name);
        // A city chosen for the previous municipality no longer applies, so the city id is reset
        // to 0.
        listener.selection.cityId = 0;
        listener.cityField.setEnabled(true);
        listener.cityField.setText("");
        // Both city lists are cleared and refilled in place, because the fields are final and the
        // same list objects stay in use.
        listener.cities.clear();
        // The query uses the stateId already stored in the shared selection by the state step.
        listener.cities.addAll(DatabaseHelper.getInstance(listener.activity).getDao().getCities(listener.selection.stateId, selectedRegion.id, false));
        listener.cityNames.clear();
        // cityNames is rebuilt in the same order as cities, so a later city tap can read both by
        // the same position.
        for (int i = 0; i < listener.cities.size(); i++) {
            listener.cityNames.add(((Region) listener.cities.get(i)).name);
        }
        dialog.dismiss();
    }
}
