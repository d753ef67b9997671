/*
 * Shows a dialog of municipality names when clicked. Through MunicipalitySelectListener it records
 * the chosen municipality and refills the city lists for it. It holds the city field and both city
 * lists only so that the select listener can clear and reload them in place. Another listener
 * holding the same list objects sees those changes.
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

class MunicipalityClickListener extends SafeClickListener {
    final ExtraInfoEntregaActivity activity;
    /**
     * Dialog labels, matched by position to the Region entries in municipalities.
     */
    final List municipalityNames;
    final List municipalities;
    /**
     * cityNames and cities are not read here. MunicipalitySelectListener clears and refills them
     * in place.
     */
    final List cityNames;
    final List cities;
    final LocationSelection location;
    final TextInputLayout layout;
    final EditText municipalityField;
    final EditText cityField;

    /**
     * The argument order differs from the field order: layout comes third, and cities comes before
     * cityNames at the end. Call sites must follow this signature, not the field list.
     */
    MunicipalityClickListener(ExtraInfoEntregaActivity activity, List municipalityNames, TextInputLayout layout, List municipalities, LocationSelection location, EditText municipalityField, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.municipalityNames = municipalityNames;
        this.municipalities = municipalities;
        this.layout = layout;
        this.location = location;
        this.municipalityField = municipalityField;
        this.cityField = cityField;
        this.cities = cities;
        this.cityNames = cityNames;
    }

    @Override
    public void onSafeClick(View view) {

        AppUtils.hideKeyboard(activity);
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, municipalityNames, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Uses activity.themeColor as it is already set; no default is filled in here.
        builder.setTitle(Html.fromHtml("<font color='"+ activity.themeColor + "'>"+ activity.getString(R.string.municipalities) +"</font>"));
        builder.setAdapter(adapter, new MunicipalitySelectListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
