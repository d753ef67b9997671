/*
 * Opens a single-choice dialog of state names and passes the tapped position to
 * StateSelectListener. Besides its own field and list, it holds the municipality and city fields
 * and lists, because picking a state changes everything below it. The municipality lists are
 * reloaded for the new state, and the city field is disabled and its lists emptied until a
 * municipality is chosen again. choices is the shown text and states is indexed by the tapped
 * position, so both must list the states in the same order.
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
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

class StatePickerClickListener extends SafeClickListener {
    final NotificationQuestionActivity activity;
    final List<String> choices;
    final TextInputLayout layout;
    final List<Region> states;
    final LocationSelection selection;
    final EditText stateField;
    final EditText municipalityField;
    /**
     * municipalities, municipalityNames, cities and cityNames are emptied and refilled in place,
     * so other holders of the same list objects see the change without being handed new lists.
     */
    final List<Region> municipalities;
    final List<String> municipalityNames;
    final EditText cityField;
    final List<Region> cities;
    final List<String> cityNames;

    StatePickerClickListener(NotificationQuestionActivity activity, List<String> choices, TextInputLayout layout, List<Region> states, LocationSelection selection, EditText stateField, EditText municipalityField, List<Region> municipalities, List<String> municipalityNames, EditText cityField, List<Region> cities, List<String> cityNames) {
        this.activity = activity;
        this.choices = choices;
        this.layout = layout;
        this.states = states;
        this.selection = selection;
        this.stateField = stateField;
        this.municipalityField = municipalityField;
        this.municipalities = municipalities;
        this.municipalityNames = municipalityNames;
        this.cityField = cityField;
        this.cities = cities;
        this.cityNames = cityNames;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(this.activity);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this.activity, R.layout.adapter_spinner_row, this.choices, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(Html.fromHtml("<font color='#808080'>" + this.activity.getString(R.string.estados) + "</font>"));
        builder.setAdapter(spinnerAdapter, new StateSelectListener(this));
        builder.create().show();
    }
}
