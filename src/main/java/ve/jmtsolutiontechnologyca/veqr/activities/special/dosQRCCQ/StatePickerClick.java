/*
 * Opens a dialog of state names and hands the tapped row to StateSelect. It is the top of the
 * state, municipality and city chain, so it carries the fields and lists of both lower levels.
 * Picking a state must clear the municipality and city choices, reload municipalities and empty
 * the cities. Lists are kept by reference and changed in place by StateSelect, so any other holder
 * of the same objects sees the update.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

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

class StatePickerClick extends SafeClickListener {
    final TextInputLayout layout;      // <— Layout de “Estado”

    final List states;
    /**
     * Display names; row i must name states.get(i), because StateSelect reads states by the tapped
     * index.
     */
    final List items;
    final LocationSelection location;
    final EditText stateField;
    final EditText municipalityField;
    /**
     * Refilled by StateSelect with the chosen state's municipalities, with municipalityNames
     * rebuilt in matching order.
     */
    final List municipalities;
    final List municipalityNames;
    final EditText cityField;
    /**
     * Emptied by StateSelect; filled again only once a municipality is picked.
     */
    final List cities;
    final List cityNames;
    final ExtraInfoCCQActivity activity;

    StatePickerClick(ExtraInfoCCQActivity activity, List items, TextInputLayout layout, List states, LocationSelection location, EditText stateField, EditText municipalityField, List municipalities, List municipalityNames, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.states = states;
        this.location = location;
        this.stateField = stateField;
        this.municipalityField = municipalityField;
        this.municipalities = municipalities;
        this.municipalityNames = municipalityNames;
        this.cityField = cityField;
        this.cities = cities;
        this.cityNames = cityNames;
    }

    /**
     * Hides the keyboard, then shows the list with a title in activity.titleColor, which this
     * class reads but does not set.
     */
    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.estados) + "</font>"));
        builder.setAdapter(adapter, new StateSelect(this));
        builder.create().show();
    }
}
