/*
 * Applies a state choice and cascades it down. It stores the state id and name, then resets the
 * municipality selection and reloads its lists for the new state. It also resets the city
 * selection and empties the city lists, since cities depend on a municipality that is not yet
 * chosen.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Region;

class StateSelect implements DialogInterface.OnClickListener {
    final StatePickerClick statePickerClick;

    StateSelect(StatePickerClick statePickerClick) {
        this.statePickerClick = statePickerClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 1) Limpiar error del TextInputLayout de “Estado”
        statePickerClick.layout.setErrorEnabled(false);
        statePickerClick.layout.setError(null);

        Region state = (Region) statePickerClick.states.get(which);
        statePickerClick.location.stateId = state.id;
        statePickerClick.stateField.setText(state.name);

        // The municipality id is reset to 0 for the new state, and the field is enabled and
        // emptied so the user can pick a municipality next.
        statePickerClick.location.municipalityId = 0;
        statePickerClick.municipalityField.setEnabled(true);
        statePickerClick.municipalityField.setText("");

        statePickerClick.municipalities.clear();
        // Municipalities come from the local database for this state id; names are then rebuilt in
        // the same order so dialog rows map back by index.
        statePickerClick.municipalities.addAll(DatabaseHelper.getInstance(statePickerClick.activity).getDao().getMunicipalities(state.id, false));

        statePickerClick.municipalityNames.clear();
        for (int i = 0; i < statePickerClick.municipalities.size(); i++) {
            statePickerClick.municipalityNames.add(((Region) statePickerClick.municipalities.get(i)).name);
        }

        statePickerClick.location.cityId = 0;
        // The city field stays disabled until MunicipalitySelect enables it again, so a city
        // cannot be chosen before a municipality.
        statePickerClick.cityField.setEnabled(false);
        statePickerClick.cityField.setText("");

        statePickerClick.cities.clear();
        statePickerClick.cityNames.clear();

        dialog.dismiss();
    }
}
