/*
 * Opens a list dialog of state names when the state field is tapped and hands the chosen row to
 * StateSelect. It is the top of a state, municipality and city chain. It carries the municipality
 * and city fields and lists so that picking a state can reload the municipalities, enable their
 * field, and clear and disable the city step. stateNames and states are parallel lists, and the
 * dialog position indexes both.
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

class StatePickerClick extends SafeClickListener {
    final ExtraInfoRecepcionActivity activity;
    final List stateNames;
    final TextInputLayout inputLayout;
    final List states;
    /**
     * StateSelect writes stateId here, and MunicipalitySelect reads selection.stateId when loading
     * cities. Both need the same LocationSelection for the chain to work.
     */
    final LocationSelection selection;
    final EditText stateField;
    final EditText municipalityField;
    final List municipalities;
    final List municipalityNames;
    final EditText cityField;
    final List cityNames;
    final List cities;

    StatePickerClick(ExtraInfoRecepcionActivity activity,
                     List stateNames,
                     TextInputLayout inputLayout,
                     List states,
                     LocationSelection selection,
                     EditText stateField,
                     EditText municipalityField,
                     List municipalities,
                     List municipalityNames,
                     EditText cityField,
                     List cityNames,
                     List cities) {
        this.activity = activity;
        this.stateNames = stateNames;
        this.inputLayout = inputLayout;
        this.states = states;
        this.selection = selection;
        this.stateField = stateField;
        this.municipalityField = municipalityField;
        this.municipalities = municipalities;
        this.municipalityNames = municipalityNames;
        this.cityField = cityField;
        this.cityNames = cityNames;
        this.cities = cities;
    }

    /**
     * The title colour comes from activity.colorHex as already set. The keyboard is hidden before
     * the dialog opens so it does not cover the list.
     */
    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter stateList = new SpinnerAdapter(activity,
                R.layout.adapter_spinner_row,
                stateNames,
                null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.colorHex + "'>" + activity.getString(R.string.estados) + "</font>"));
        builder.setAdapter(stateList, new StateSelect(this));
        Dialog dialog = builder.create();
        dialog.show();
    }
}
