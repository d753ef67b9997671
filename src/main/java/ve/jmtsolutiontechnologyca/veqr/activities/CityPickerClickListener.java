/*
 * Opens a single-choice dialog listing city names and passes the tapped position to
 * CitySelectListener, which reads this object's fields to update the shared LocationSelection, the
 * city field and the layout's error state. The dialog shows only the strings in choices, while the
 * tapped position is used as an index into cities, so both lists must hold the same cities in the
 * same order.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.LocationSelection;
import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

class CityPickerClickListener extends SafeClickListener {
    /**
     * The fields are package-visible because CitySelectListener reads them through its parent
     * reference.
     */
    final NotificationQuestionActivity activity;
    final List<String> choices;
    final TextInputLayout layout;
    final List<Region> cities;
    final LocationSelection selection;
    final EditText cityField;

    CityPickerClickListener(NotificationQuestionActivity activity, List<String> choices, TextInputLayout layout, List<Region> cities, LocationSelection selection, EditText cityField) {
        this.activity = activity;
        this.choices = choices;
        this.layout = layout;
        this.cities = cities;
        this.selection = selection;
        this.cityField = cityField;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(this.activity);
        // The fourth SpinnerAdapter argument is null here, while the item picker passes its first
        // choice.
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this.activity, R.layout.adapter_spinner_row, this.choices, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(Html.fromHtml("<font color='#808080'>" + this.activity.getString(R.string.cities) + "</font>"));
        builder.setAdapter(spinnerAdapter, new CitySelectListener(this));
        builder.create().show();
    }
}
