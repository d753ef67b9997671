/*
 * Handles a tap in the city list dialog by storing the tapped Region's id as the city choice,
 * showing its name and closing the dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

class CityChoiceClick implements DialogInterface.OnClickListener {
    final CityChoiceListener listener;

    CityChoiceClick(CityChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.layout.setErrorEnabled(false);
        listener.layout.setError(null);
        // which is a position in the shown labels, so regions must list the same Regions in the
        // same order as those labels.
        Region selectedRegion = (Region) listener.regions.get(which);
        listener.selection.cityId = selectedRegion.id;
        listener.cityField.setText(selectedRegion.name);
        dialog.dismiss();
    }
}
