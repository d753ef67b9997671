/*
 * Opens a single-choice list dialog of municipalities when the municipality field is clicked, and
 * hands taps to MunicipalityChoiceClick through a reference to this listener. Besides its own
 * labels and Regions, it carries the city field and the city lists, because choosing a
 * municipality must refill them. All the list contents and the LocationSelection are shared with
 * the state and city steps, so the state handler refills items and regions before this dialog is
 * shown for a new state.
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

class MunicipalityChoiceListener extends SafeClickListener {
    final ExtraInfoAnidadoActivity activity;
    /**
     * Labels shown in the dialog, one for each entry of regions at the same position.
     */
    final List items;
    final TextInputLayout layout;
    final List regions;
    final LocationSelection selection;
    /**
     * Receives the chosen municipality's name.
     */
    final EditText municipalityField;
    /**
     * The field and the two lists below are not used here; they are passed on so the tap handler
     * can reset and refill the city step.
     */
    final EditText cityField;
    final List cities;
    final List cityNames;

    MunicipalityChoiceListener(ExtraInfoAnidadoActivity activity, List items,
            TextInputLayout layout, List regions, LocationSelection selection,
            EditText municipalityField, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.regions = regions;
        this.selection = selection;
        this.municipalityField = municipalityField;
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
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.municipalities) + "</font>"));
        builder.setAdapter(listAdapter, new MunicipalityChoiceClick(this));
        builder.create().show();
    }
}
