/*
 * Applies a chosen municipality: records its id and name, then discards any earlier city choice
 * and reloads the city lists.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class MunicipalitySelectListener implements DialogInterface.OnClickListener {
    final MunicipalityPickerClickListener parent;

    MunicipalitySelectListener(MunicipalityPickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.parent.layout.setErrorEnabled(false);
        this.parent.layout.setError(null);
        Region region = this.parent.municipalities.get(i);
        this.parent.selection.municipalityId = region.id;
        this.parent.municipalityField.setText(region.name);
        // The old city choice is dropped: its id goes back to 0, the text is emptied, and the
        // field is enabled now that a municipality is set.
        this.parent.selection.cityId = 0;
        this.parent.cityField.setEnabled(true);
        this.parent.cityField.setText("");
        this.parent.cities.clear();
        // The query uses selection.stateId, so a state must have been chosen first. cityNames is
        // rebuilt in the order of cities so that position i matches in the city dialog.
        this.parent.cities.addAll(DatabaseHelper.getInstance(this.parent.activity).getDao().getCities(this.parent.selection.stateId, region.id, false));
        this.parent.cityNames.clear();
        for (int i2 = 0; i2 < this.parent.cities.size(); i2++) {
            this.parent.cityNames.add(this.parent.cities.get(i2).name);
        }
        dialog.dismiss();
    }
}
