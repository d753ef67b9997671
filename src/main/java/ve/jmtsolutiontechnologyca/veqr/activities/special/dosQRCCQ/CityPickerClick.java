/*
 * Opens a dialog listing city names and hands the tapped row to CitySelect, which writes the
 * chosen city into the shared LocationSelection and the city text field. The picker only holds
 * references to its lists, so what the dialog shows is whatever those lists contain when the click
 * happens, for example after MunicipalitySelect refills them in place.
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

class CityPickerClick extends SafeClickListener {
    final TextInputLayout layout;      // <— Layout de “Ciudad”
    /**
     * Display rows for the dialog; row i must describe the same city as cities.get(i), because
     * CitySelect looks up the tapped position in cities.
     */
    final List items;
    final List cities;
    final LocationSelection location;
    final EditText cityField;
    final ExtraInfoCCQActivity activity;

    CityPickerClick(ExtraInfoCCQActivity activity, List items, TextInputLayout layout, List cities, LocationSelection location, EditText cityField) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.cities = cities;
        this.location = location;
        this.cityField = cityField;
    }

    /**
     * Hides the soft keyboard first so it does not cover the dialog, then colours the title with
     * activity.titleColor, which this class reads but never sets.
     */
    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.cities) + "</font>"));
        builder.setAdapter(adapter, new CitySelect(this));
        builder.create().show();
    }
}
