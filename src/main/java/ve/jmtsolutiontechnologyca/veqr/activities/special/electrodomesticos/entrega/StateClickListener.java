/*
 * Shows a dialog of state names when clicked and hands the pick to StateSelectListener, which
 * resets the levels below it. It carries the municipality and city fields and lists only for that
 * listener. Choosing a state refills the municipality lists and empties the city lists, so the
 * state, municipality and city dialogs are meant to be used in that order.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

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
    final ExtraInfoEntregaActivity activity;
    /**
     * Dialog labels, index-aligned with the Region entries in states.
     */
    final List stateNames;
    final List states;
    /**
     * The municipality and city lists are not read here. They are held so that StateSelectListener
     * can reset and reload them in place.
     */
    final List municipalityNames;
    final List municipalities;
    final List cityNames;
    final List cities;
    final LocationSelection location;
    final TextInputLayout layout;
    final EditText stateField;
    final EditText municipalityField;
    final EditText cityField;

    /**
     * The argument order differs from the field order: layout is third, and each name list follows
     * its Region list. Call sites must match this signature.
     */
    StateClickListener(ExtraInfoEntregaActivity activity, List stateNames, TextInputLayout layout, List states, LocationSelection location, EditText stateField, EditText municipalityField, List municipalities, List municipalityNames, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.stateNames = stateNames;
        this.states = states;
        this.layout = layout;
        this.location = location;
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
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, stateNames, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Uses activity.themeColor as it is already set; no default is filled in here.
        builder.setTitle(Html.fromHtml("<font color='"+ activity.themeColor + "'>"+ activity.getString(R.string.estados) +"</font>"));
        builder.setAdapter(adapter, new StateSelectListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
