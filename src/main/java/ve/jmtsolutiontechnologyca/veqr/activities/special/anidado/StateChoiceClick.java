/*
 * Handles a tap in the state list dialog by storing the state choice and resetting both lower
 * levels. The municipality choice is cleared and its field enabled, and the municipality Regions
 * for the new state are loaded from the database with their names. The city choice is cleared and
 * its field disabled with empty lists, so a city can only be picked after a municipality is chosen
 * again.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class StateChoiceClick implements DialogInterface.OnClickListener {
    final StateChoiceListener listener;

    StateChoiceClick(StateChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.layout.setErrorEnabled(false);
        listener.layout.setError(null);
        // which is a position in the shown labels, so regions must match them in order.
        Region selectedRegion = (Region) listener.regions.get(which);
        listener.selection.stateId = selectedRegion.id;
        listener.stateField.setText(selectedRegion.name);
        // A municipality from the previous state no longer applies, so its id is reset to 0.
        listener.selection.municipalityId = 0;
        listener.municipalityField.setEnabled(true);
        listener.municipalityField.setText("");
        // The lists are cleared and refilled in place, since the fields are final and the same
        // list objects stay in use.
        listener.municipalities.clear();
        listener.municipalities.addAll(DatabaseHelper.getInstance(listener.activity).getDao().getMunicipalities(selectedRegion.id, false));
        listener.municipalityNames.clear();
        for (int i = 0; i < listener.municipalities.size(); i++) {
            listener.municipalityNames.add(((Region) listener.municipalities.get(i)).name);
        }
        listener.selection.cityId = 0;
        // The city field stays disabled until a municipality is chosen, which re-enables it and
        // loads its cities.
        listener.cityField.setEnabled(false);
        listener.cityField.setText("");
        listener.cities.clear();
        listener.cityNames.clear();
        dialog.dismiss();
    }
}
