/*
 * Opens the state picker and passes the tapped position to StateSelectItemListener. The listener
 * carries the municipality and city fields and lists so a state choice can cascade down:
 * municipalities are reloaded for the state, and the city level is emptied and disabled until a
 * municipality is picked. The lists are changed in place, so lower pickers see the change only if
 * they were built over the same list objects.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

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

class StateClickListener extends SafeClickListener {
    final ExtraInfoGeneralActivity activity;
    final List items;
    final TextInputLayout layout;
    /**
     * Region objects. items holds their labels at matching positions.
     */
    final List regions;
    final LocationSelection selection;
    final EditText stateField;
    final EditText municipalityField;
    final List municipalities;
    /**
     * municipalityNames and cityNames are label lists kept parallel to municipalities and cities.
     */
    final List municipalityNames;
    final EditText cityField;
    final List cities;
    final List cityNames;
    StateClickListener(ExtraInfoGeneralActivity activity, List items,
                       TextInputLayout layout, List regions, LocationSelection selection,
                       EditText stateField, EditText municipalityField, List municipalities, List municipalityNames,
                       EditText cityField, List cities, List cityNames) {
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
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter adaptador = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title color is taken from activity.colorCode as it stands at click time.
        builder.setTitle(Html.fromHtml("<font color=\'" + activity.colorCode + "\'>" + activity.getString(R.string.estados) + "</font>"))
                .setAdapter(adaptador, new StateSelectItemListener(this));

        builder.create().show();
    }
}
