/*
 * Applies a municipality choice. It records the municipality's id and name, clears the dependent
 * city selection, enables the city field and reloads the city lists from the local database for
 * the current state and this municipality.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Region;

class MunicipalitySelect implements DialogInterface.OnClickListener {
    final MunicipalityPickerClick municipalityPickerClick;

    MunicipalitySelect(MunicipalityPickerClick municipalityPickerClick) {
        this.municipalityPickerClick = municipalityPickerClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        municipalityPickerClick.layout.setErrorEnabled(false);
        municipalityPickerClick.layout.setError(null);

        Region municipality = (Region) municipalityPickerClick.municipalities.get(which);
        municipalityPickerClick.location.municipalityId = municipality.id;
        municipalityPickerClick.municipalityField.setText(municipality.name);

        // A city from the previous municipality no longer applies, so its id is reset to 0 and the
        // field emptied before the new list is loaded.
        municipalityPickerClick.location.cityId = 0;
        municipalityPickerClick.cityField.setEnabled(true);
        municipalityPickerClick.cityField.setText("");

        municipalityPickerClick.cities.clear();
        // The query uses location.stateId, which StateSelect set earlier, together with the newly
        // chosen municipality id.
        municipalityPickerClick.cities.addAll(DatabaseHelper.getInstance(municipalityPickerClick.activity).getDao().getCities(municipalityPickerClick.location.stateId, municipality.id, false));

        municipalityPickerClick.cityNames.clear();
        // cityNames is rebuilt in the same order as cities so that a row index in the city dialog
        // maps back to the right Region.
        for (int i = 0; i < municipalityPickerClick.cities.size(); i++) {
            municipalityPickerClick.cityNames.add(((Region) municipalityPickerClick.cities.get(i)).name);
        }
        dialog.dismiss();
    }
}
