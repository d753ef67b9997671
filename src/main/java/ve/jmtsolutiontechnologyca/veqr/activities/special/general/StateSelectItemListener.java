/*
 * Records the chosen state and resets the levels below it. The municipality is cleared, enabled
 * and reloaded for the state. The city is cleared, emptied and disabled, since cities load only
 * once a municipality is known.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

class StateSelectItemListener implements DialogInterface.OnClickListener{

    final StateClickListener outer;

    StateSelectItemListener(StateClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        outer.layout.setErrorEnabled(false);
        outer.layout.setError(null);

        Region r = (Region) outer.regions.get(item);
        outer.selection.stateId = r.id;
        outer.stateField.setText(r.name);

        // Resetting to 0 drops a municipality chosen under the previous state.
        outer.selection.municipalityId = 0;
        outer.municipalityField.setEnabled(true);
        outer.municipalityField.setText("");
        outer.municipalities.clear();
        // Loads by the new state's id alone. municipalityNames is then rebuilt in the same order.
        outer.municipalities.addAll(DatabaseHelper.getInstance(outer.activity).getDao().getMunicipalities(r.id, false));
        outer.municipalityNames.clear();
        for (int i = 0; i < outer.municipalities.size(); i++) {
            outer.municipalityNames.add(((Region) outer.municipalities.get(i)).name);
        }

        // The city field is disabled rather than reloaded, because the city query needs a
        // municipality id and that id was just reset. MunicipalitySelectItemListener enables it
        // again.
        outer.selection.cityId = 0;
        outer.cityField.setEnabled(false);
        outer.cityField.setText("");
        outer.cities.clear();
        outer.cityNames.clear();

        dialog.dismiss();
    }
}
