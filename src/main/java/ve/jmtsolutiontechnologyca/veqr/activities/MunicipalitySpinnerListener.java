/*
 * Shows the municipality names in a dialog and passes row taps to MunicipalityItemClickListener,
 * which reads and changes the lists and inputs held here. Besides its own municipality data, it
 * keeps the city input, city list and city names, because choosing a municipality must reset and
 * reload the city step. The lists are held by reference, so the item listener's refills change
 * these same list objects.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

/**
 * Opens the dialog for picking a municipality.
 */
class MunicipalitySpinnerListener extends SafeClickListener {

	/**
	 * Row labels; entry i must match the Region at position i of municipalities, because the item
	 * listener picks by row position.
	 */
	final List municipalityNames;
	final TextInputLayout layout;
	final List municipalities;
	final LocationSelection location;
	final EditText municipalityInput;
	final EditText cityInput;
	/**
	 * Mutable lists that MunicipalityItemClickListener clears and refills on each pick.
	 */
	final List cities;
	final List cityNames;
	final ExtraInfoActivity activity;

	MunicipalitySpinnerListener(ExtraInfoActivity activity,
			List municipalityNames, TextInputLayout layout,
			List municipalities, LocationSelection location,
			EditText municipalityInput, EditText cityInput, List cities,
			List cityNames) {
		super();
		this.activity = activity;
		this.municipalityNames = municipalityNames;
		this.layout = layout;
		this.municipalities = municipalities;
		this.location = location;
		this.municipalityInput = municipalityInput;
		this.cityInput = cityInput;
		this.cities = cities;
		this.cityNames = cityNames;
	}

	@Override
	public void onSafeClick(View v) {
		AppUtils.hideKeyboard(this.activity);
		SpinnerAdapter adapter = new SpinnerAdapter(this.activity,
				R.layout.adapter_spinner_row, this.municipalityNames, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		// The title colour comes from the activity's titleColor string, which this class does not
		// compute.
		StringBuilder builder2 = new StringBuilder();
		builder2.append("<font color='");
		builder2.append(this.activity.titleColor);
		builder2.append("'>");
		builder2.append(this.activity.getString(R.string.municipalities));
		builder2.append("</font>");
		builder.setTitle(Html.fromHtml(builder2.toString()));
		// Passing this lets the item listener update the location, both inputs and the city lists.
		builder.setAdapter(adapter, new MunicipalityItemClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
