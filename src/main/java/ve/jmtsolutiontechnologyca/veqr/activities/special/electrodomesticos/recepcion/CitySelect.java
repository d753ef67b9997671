/*
 * Handles a tap on a row of the city dialog. The row position picks the Region from the picker's
 * cities list. Its id goes into the shared selection and its name goes into the city field.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

class CitySelect implements DialogInterface.OnClickListener {
    final CityPickerClick picker;

    CitySelect(CityPickerClick picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        picker.inputLayout.setErrorEnabled(false);
        picker.inputLayout.setError(null);
        Region city = (Region) picker.cities.get(item);
        picker.selection.cityId = city.id;
        picker.cityField.setText(city.name);
        dialog.dismiss();
    }
}
