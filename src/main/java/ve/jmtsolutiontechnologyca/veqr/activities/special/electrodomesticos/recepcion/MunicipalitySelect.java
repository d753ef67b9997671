/*
 * Applies a chosen municipality by recording its id and name, then resets the dependent city
 * choice, since a city from the previous municipality would no longer fit. Cities for the current
 * state and the new municipality are loaded from the database DAO. cityNames is rebuilt from them
 * in the same order, so CitySelect can map a row position to its Region.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Region;

class MunicipalitySelect implements DialogInterface.OnClickListener {
    final MunicipalityPickerClick picker;

    MunicipalitySelect(MunicipalityPickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        picker.inputLayout.setErrorEnabled(false);
        picker.inputLayout.setError(null);
        Region municipality = (Region) picker.municipalities.get(item);
        picker.selection.municipalityId = municipality.id;
        picker.municipalityField.setText(municipality.name);
        picker.selection.cityId = 0;
        picker.cityField.setEnabled(true);
        picker.cityField.setText("");
        picker.cities.clear();
        picker.cities.addAll(DatabaseHelper.getInstance(picker.activity).getDao().getCities(picker.selection.stateId, municipality.id, false));
        picker.cityNames.clear();
        for (int i = 0; i < picker.cities.size(); i++)
            picker.cityNames.add(((Region) picker.cities.get(i)).name);
        dialog.dismiss();
    }
}
