/*
 * Handles a tap in the city dialog: clears any error on the city field, copies the picked Region's
 * id into location.cityId and its name into the field, then closes the dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

class CitySelect implements DialogInterface.OnClickListener {
    final CityPickerClick cityPickerClick;

    CitySelect(CityPickerClick cityPickerClick) {
        this.cityPickerClick = cityPickerClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 1) Limpiar error del TextInputLayout de “Ciudad”
        cityPickerClick.layout.setErrorEnabled(false);
        cityPickerClick.layout.setError(null);

        // which is the tapped row position, so the cities list must be in the same order as the
        // displayed names.
        Region city = (Region) cityPickerClick.cities.get(which);
        cityPickerClick.location.cityId = city.id;
        cityPickerClick.cityField.setText(city.name);

        dialog.dismiss();
    }
}
