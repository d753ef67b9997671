/*
 * Handles a tap in the city dialog: clears the parent layout's error, stores the city at position
 * i of cities as the selected city id, shows its name and closes the dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

class CitySelectListener implements DialogInterface.OnClickListener {
    final CityPickerClickListener parent;

    CitySelectListener(CityPickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.parent.layout.setErrorEnabled(false);
        this.parent.layout.setError(null);
        Region region = this.parent.cities.get(i);
        this.parent.selection.cityId = region.id;
        this.parent.cityField.setText(region.name);
        dialog.dismiss();
    }
}
