/*
 * Opens a list dialog of municipality names when the municipality field is tapped and hands the
 * chosen row to MunicipalitySelect. It also carries the city field and city lists, only so that
 * MunicipalitySelect can reset the city and reload its options for the new municipality.
 * municipalityNames and municipalities are parallel lists in the same order, refilled by
 * StateSelect, and the dialog position indexes both.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.app.Dialog;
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

class MunicipalityPickerClick extends SafeClickListener {
    final ExtraInfoRecepcionActivity activity;
    final List municipalityNames;
    final TextInputLayout inputLayout;
    final List municipalities;
    final LocationSelection selection;
    final EditText municipalityField;
    final EditText cityField;
    final List cities;
    final List cityNames;

    MunicipalityPickerClick(ExtraInfoRecepcionActivity activity, List municipalityNames, TextInputLayout inputLayout, List municipalities, LocationSelection selection, EditText municipalityField, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.municipalityNames = municipalityNames;
        this.inputLayout = inputLayout;
        this.municipalities = municipalities;
        this.selection = selection;
        this.municipalityField = municipalityField;
        this.cityField = cityField;
        this.cities = cities;
        this.cityNames = cityNames;
    }

    /**
     * A new adapter is built on every tap, so the dialog reflects whatever StateSelect last loaded
     * into municipalityNames. The keyboard is hidden first so it does not cover the list.
     */
    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter municipalityList = new SpinnerAdapter(activity,
                R.layout.adapter_spinner_row,
                municipalityNames,
                null);
        AlertDialog.Builder builders = new AlertDialog.Builder(activity);
        builders.setTitle(Html.fromHtml("<font color='" + activity.colorHex + "'>" + activity.getString(R.string.municipalities) + "</font>"));
        builders.setAdapter(municipalityList, new MunicipalitySelect(this));
        Dialog dialogs = builders.create();
        dialogs.show();
    }
}
