/*
 * Handles a row tap in the municipality dialog. It stores the chosen municipality in the shared
 * LocationSelection, then refills the city lists for the current state and that municipality, so
 * the city dialog offers only matching cities.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

/**
 * Stores the picked municipality and reloads the cities of that municipality.
 */
class MunicipalityItemClickListener implements DialogInterface.OnClickListener {

	private final MunicipalitySpinnerListener owner;

	MunicipalityItemClickListener(MunicipalitySpinnerListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.layout.setErrorEnabled(false);
		this.owner.layout.setError(null);

		Region municipality = (Region) this.owner.municipalities.get(which);
		this.owner.location.municipalityId = municipality.id;
		this.owner.municipalityInput.setText(municipality.name);

		// Zeroing the id keeps a city picked under the previous municipality from staying
		// selected.
		this.owner.location.cityId = 0; // reset the city
		this.owner.cityInput.setEnabled(true);
		this.owner.cityInput.setText("");
		this.owner.cities.clear();
		// cities and cityNames are cleared and refilled in place, in the same order, so they stay
		// index-aligned for CityItemClickListener.
		this.owner.cities.addAll(DatabaseHelper
				.getInstance(this.owner.activity)
				.getDao().getCities(this.owner.location.stateId, municipality.id, false));
		this.owner.cityNames.clear();
		for (int i = 0; i < this.owner.cities.size(); i++) {
			this.owner.cityNames.add(((Region) this.owner.cities.get(i)).name);
		}

		dialog.dismiss();
	}
}
