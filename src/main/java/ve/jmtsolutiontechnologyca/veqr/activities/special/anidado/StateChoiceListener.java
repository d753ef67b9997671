/*
 * Opens a single-choice list dialog of states when the state field is clicked, and hands taps to
 * StateChoiceClick through a reference to this listener. It carries the fields and lists of the
 * municipality and city steps as well, because choosing a state must reload municipalities and
 * clear cities. The LocationSelection and all the lists are shared with the municipality and city
 * listeners, so changes made after a state tap reach those steps.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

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

class StateChoiceListener extends SafeClickListener {
    final ExtraInfoAnidadoActivity activity;
    /**
     * Labels shown in the dialog, one for each entry of regions at the same position.
     */
    final List items;
    final TextInputLayout layout;
    final List regions;
    final LocationSelection selection;
    final EditText stateField;
    /**
     * The fields and lists from here on are not used by this listener; they are passed to the tap
     * handler, which resets or refills them.
     */
    final EditText municipalityField;
    /**
     * Refilled with the new state's municipality Regions after each state choice.
     */
    final List municipalities;
    final List municipalityNames;
    final EditText cityField;
    /**
     * Emptied after each state choice until a municipality is picked.
     */
    final List cities;
    final List cityNames;

    StateChoiceListener(ExtraInfoAnidadoActivity activity, List items,
            TextInputLayout layout, List regions, LocationSelection selection,
            EditText stateField, EditText municipalityField, List municipalities,
            List municipalityNames, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.regions = regions;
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
    public void onSafeClick(View v) {
        // The keyboard is hidden first so it does not stay over the dialog.
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter listAdapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // titleColor is read as stored on the activity and is not resolved here.
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.estados) + "</font>"));
        builder.setAdapter(listAdapter, new StateChoiceClick(this));
        builder.create().show();
    }
}
