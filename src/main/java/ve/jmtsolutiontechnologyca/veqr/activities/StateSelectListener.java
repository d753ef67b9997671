/*
 * Applies a chosen state, then resets everything below it: the municipality choice is cleared and
 * its lists reloaded for this state, and the city choice is cleared and locked.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class StateSelectListener implements DialogInterface.OnClickListener {
    final StatePickerClickListener parent;

    StateSelectListener(StatePickerClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        this.parent.layout.setErrorEnabled(false);
        this.parent.layout.setError(null);
        Region region = this.parent.states.get(i);
        this.parent.selection.stateId = region.id;
        this.parent.stateField.setText(region.name);
        this.parent.selection.municipalityId = 0;
        this.parent.municipalityField.setEnabled(true);
        this.parent.municipalityField.setText("");
        this.parent.municipalities.clear();
        // municipalityNames is rebuilt in the same order as municipalities, so a tapped position
        // in the municipality dialog maps to the right Region.
        this.parent.municipalities.addAll(DatabaseHelper.getInstance(this.parent.activity).getDao().getMunicipalities(region.id, false));
        this.parent.municipalityNames.clear();
        for (int i2 = 0; i2 < this.parent.municipalities.size(); i2++) {
            this.parent.municipalityNames.add(this.parent.municipalities.get(i2).name);
        }
        this.parent.selection.cityId = 0;
        // Cities depend on a municipality, so they are emptied rather than reloaded, and the field
        // stays disabled until MunicipalitySelectListener enables it. After this step both lower
        // ids are 0.
        this.parent.cityField.setEnabled(false);
        this.parent.cityField.setText("");
        this.parent.cities.clear();
        this.parent.cityNames.clear();
        dialog.dismiss();
    }
}
