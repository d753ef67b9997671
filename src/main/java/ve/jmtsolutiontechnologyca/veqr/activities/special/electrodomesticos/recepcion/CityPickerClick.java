/*
 * Opens a list dialog of city names when the city field is tapped and hands the chosen row to
 * CitySelect. The names feed the dialog rows, while the parallel cities list holds the Region
 * objects, so both lists must keep the same order. MunicipalitySelect refills them in that order.
 * The selection, input layout and field are shared with CitySelect, which writes the chosen city
 * into them.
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

class CityPickerClick extends SafeClickListener {
    final ExtraInfoRecepcionActivity activity;
    final List cityNames;
    final TextInputLayout inputLayout;
    final List cities;
    final LocationSelection selection;
    final EditText cityField;

    CityPickerClick(ExtraInfoRecepcionActivity activity, List cityNames, TextInputLayout inputLayout, List cities, LocationSelection selection, EditText cityField) {
        this.activity = activity;
        this.cityNames = cityNames;
        this.inputLayout = inputLayout;
        this.cities = cities;
        this.selection = selection;
        this.cityField = cityField;
    }

    /**
     * Hides the soft keyboard first so it does not cover the dialog. A fresh adapter is built on
     * each tap, so the dialog shows whatever cityNames holds at that moment.
     */
    @Override
    public void onSafeClick(View v) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter cityList = new SpinnerAdapter(activity,
                R.layout.adapter_spinner_row,
                cityNames,
                null);
        AlertDialog.Builder builders = new AlertDialog.Builder(activity);
        builders.setTitle(Html.fromHtml("<font color='" + activity.colorHex + "'>" + activity.getString(R.string.cities) + "</font>"));
        builders.setAdapter(cityList, new CitySelect(this));
        Dialog dialogs = builders.create();
        dialogs.show();
    }
}
