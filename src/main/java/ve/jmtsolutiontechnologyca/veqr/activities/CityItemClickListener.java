/*
 * Handles a tap on a row of the city dialog opened by CitySpinnerListener, copying the chosen
 * city's id into the shared LocationSelection and its name into the city input.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

/**
 * Stores the picked city.
 */
class CityItemClickListener implements DialogInterface.OnClickListener {

	private final CitySpinnerListener owner;

	CityItemClickListener(CitySpinnerListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.layout.setErrorEnabled(false);
		this.owner.layout.setError(null);

		// The row position indexes cities directly, so cities must stay in the same order as the
		// names the dialog shows.
		Region city = (Region) this.owner.cities.get(which);
		this.owner.location.cityId = city.id;
		this.owner.cityInput.setText(city.name);

		dialog.dismiss();
	}
}
