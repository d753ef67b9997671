/*
 * Shows the state names in a dialog and hands row taps to StateItemClickListener, which updates
 * this object's fields. It holds the lists and inputs of all three levels (state, municipality and
 * city), since picking a state resets or refills the levels below it. Nothing is copied; the item
 * listener clears and refills these same list objects.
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
 * Opens the dialog for picking a state.
 */
class StateSpinnerListener extends SafeClickListener {

	/**
	 * stateNames and states must stay index-aligned, since the row position picks the Region.
	 */
	final List stateNames;
	final TextInputLayout layout;
	final List states;
	final LocationSelection location;
	final EditText stateInput;
	final EditText municipalityInput;
	/**
	 * Refilled by StateItemClickListener with the municipalities of the chosen state.
	 */
	final List municipalities;
	final List municipalityNames;
	final EditText cityInput;
	/**
	 * Emptied by StateItemClickListener on each state pick, because they belong to the previous
	 * municipality.
	 */
	final List cities;
	final List cityNames;
	final ExtraInfoActivity activity;

	StateSpinnerListener(ExtraInfoActivity activity, List stateNames,
			TextInputLayout layout, List states, LocationSelection location,
			EditText stateInput, EditText municipalityInput,
			List municipalities, List municipalityNames, EditText cityInput,
			List cities, List cityNames) {
		super();
		this.activity = activity;
		this.stateNames = stateNames;
		this.layout = layout;
		this.states = states;
		this.location = location;
		this.stateInput = stateInput;
		this.municipalityInput = municipalityInput;
		this.municipalities = municipalities;
		this.municipalityNames = municipalityNames;
		this.cityInput = cityInput;
		this.cities = cities;
		this.cityNames = cityNames;
	}

	@Override
	public void onSafeClick(View v) {
		AppUtils.hideKeyboard(this.activity);
		// The fourth argument is null here, whereas SpinnerPickerListener passes its first item.
		SpinnerAdapter adapter = new SpinnerAdapter(this.activity,
				R.layout.adapter_spinner_row, this.stateNames, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		// The title colour is read from the activity's titleColor, which this class never sets.
		StringBuilder builder2 = new StringBuilder();
		builder2.append("<font color='");
		builder2.append(this.activity.titleColor);
		builder2.append("'>");
		builder2.append(this.activity.getString(R.string.estados));
		builder2.append("</font>");
		builder.setTitle(Html.fromHtml(builder2.toString()));
		builder.setAdapter(adapter, new StateItemClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
