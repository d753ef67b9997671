/*
 * Applies a chosen state and resets everything below it in the chain. The municipality id goes to
 * 0, and its field is enabled, cleared and given the state's municipalities from the database,
 * with municipalityNames rebuilt in matching order. The city id goes to 0, and the city field is
 * disabled and emptied along with its lists, since no municipality is chosen yet.
 * MunicipalitySelect enables and fills it later.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Region;

class StateSelect implements DialogInterface.OnClickListener {
    final StatePickerClick picker;

    StateSelect(StatePickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        picker.inputLayout.setErrorEnabled(false);
        picker.inputLayout.setError(null);
        Region state = (Region) picker.states.get(item);
        picker.selection.stateId = state.id;
        picker.stateField.setText(state.name);
        picker.selection.municipalityId = 0;
        picker.municipalityField.setEnabled(true);
        picker.municipalityField.setText("");
        picker.municipalities.clear();
        picker.municipalities.addAll(DatabaseHelper.getInstance(picker.activity).getDao().getMunicipalities(state.id, false));
        picker.municipalityNames.clear();
        for (int i = 0; i < picker.municipalities.size(); i++)
            picker.municipalityNames.add(((Region) picker.municipalities.get(i)).name);
        picker.selection.cityId = 0;
        picker.cityField.setEnabled(false);
        picker.cityField.setText("");
        picker.cityNames.clear();
        picker.cities.clear();
        dialog.dismiss();
    }
}
