/*
 * Opens a dialog listing city names and hands row taps to CityItemClickListener, which reads this
 * object's package-visible fields. The lists are held by reference and read on each click rather
 * than copied, so changes made to them between clicks show up in the next dialog.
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
 * Opens the dialog for picking a city.
 */
class CitySpinnerListener extends SafeClickListener {

	/**
	 * Row labels for the dialog; entry i must name the Region at position i of cities, because the
	 * item listener looks the city up by row position.
	 */
	final List cityNames;
	final TextInputLayout layout;
	final List cities;
	final LocationSelection location;
	final EditText cityInput;
	private final ExtraInfoActivity activity;

	CitySpinnerListener(ExtraInfoActivity activity, List cityNames,
			TextInputLayout layout, List cities, LocationSelection location,
			EditText cityInput) {
		super();
		this.activity = activity;
		this.cityNames = cityNames;
		this.layout = layout;
		this.cities = cities;
		this.location = location;
		this.cityInput = cityInput;
	}

	@Override
	public void onSafeClick(View v) {
		AppUtils.hideKeyboard(this.activity);
		SpinnerAdapter adapter = new SpinnerAdapter(this.activity,
				R.layout.adapter_spinner_row, this.cityNames, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		// The title is built as HTML so the font tag can tint it with the activity's titleColor
		// string; this class only reads that value and never sets it.
		StringBuilder builder2 = new StringBuilder();
		builder2.append("<font color='");
		builder2.append(this.activity.titleColor);
		builder2.append("'>");
		builder2.append(this.activity.getString(R.string.cities));
		builder2.append("</font>");
		builder.setTitle(Html.fromHtml(builder2.toString()));
		// Passing this lets the item listener reach layout, cities, location and cityInput.
		builder.setAdapter(adapter, new CityItemClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
