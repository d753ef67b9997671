/*
 * Applies a state pick. It stores the state's id and name, reloads the municipalities for it, and
 * clears the city choice. This way a municipality or city chosen under the previous state cannot
 * stay paired with the new one.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class StateSelectListener implements DialogInterface.OnClickListener {
    final StateClickListener owner;

    StateSelectListener(StateClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogo, int which) {
        owner.layout.setErrorEnabled(false);
        owner.layout.setError(null);

        // which is the adapter row, so states must keep the same order as stateNames.
        Region region = (Region) owner.states.get(which);
        owner.location.stateId = region.id;
        owner.stateField.setText(region.name);

        // A new state resets the municipality and reloads its options
        owner.location.municipalityId = 0;
        owner.municipalityField.setEnabled(true);
        owner.municipalityField.setText("");
        owner.municipalities.clear();
        // Municipalities are queried by the state id alone. The names are rebuilt in the same
        // order so both lists stay index-aligned.
        owner.municipalities.addAll(DatabaseHelper.getInstance(owner.activity).getDao().getMunicipalities(region.id, false));
        owner.municipalityNames.clear();
        for (int i = 0; i < owner.municipalities.size(); i++)
            owner.municipalityNames.add(((Region) owner.municipalities.get(i)).name);

        // The city stays disabled until a municipality is chosen
        owner.location.cityId = 0;
        owner.cityField.setEnabled(false);
        owner.cityField.setText("");
        // The city lists are emptied in place, so a city dialog that shares these list objects
        // shows no rows until a municipality is picked.
        owner.cities.clear();
        owner.cityNames.clear();

        dialogo.dismiss();
    }
}
