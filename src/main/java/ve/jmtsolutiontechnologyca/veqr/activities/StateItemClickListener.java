/*
 * Handles a tap in the state dialog. It saves the state in the shared LocationSelection, loads the
 * municipalities of that state, and clears the whole city step, so a state change never leaves a
 * municipality or city from another state behind.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

/**
 * Stores the picked state and reloads the municipalities of that state.
 */
class StateItemClickListener implements DialogInterface.OnClickListener {

	private final StateSpinnerListener owner;

	StateItemClickListener(StateSpinnerListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.layout.setErrorEnabled(false);
		this.owner.layout.setError(null);

		Region state = (Region) this.owner.states.get(which);
		this.owner.location.stateId = state.id;
		this.owner.stateInput.setText(state.name);

		this.owner.location.municipalityId = 0; // reset the municipality
		// The municipality input is enabled now that there is a list to pick from, while the city
		// input stays disabled until a municipality is chosen.
		this.owner.municipalityInput.setEnabled(true);
		this.owner.municipalityInput.setText("");
		this.owner.municipalities.clear();
		this.owner.municipalities.addAll(DatabaseHelper
				.getInstance(this.owner.activity)
				.getDao().getMunicipalities(state.id, false));
		// Names are rebuilt in the same order as municipalities so row positions keep matching.
		this.owner.municipalityNames.clear();
		for (int i = 0; i < this.owner.municipalities.size(); i++) {
			this.owner.municipalityNames
					.add(((Region) this.owner.municipalities.get(i)).name);
		}

		this.owner.location.cityId = 0; // reset the city
		this.owner.cityInput.setEnabled(false);
		this.owner.cityInput.setText("");
		// City lists are emptied, not reloaded, because cities depend on a municipality that has
		// not been chosen yet.
		this.owner.cities.clear();
		this.owner.cityNames.clear();

		dialog.dismiss();
	}
}
