/*
 * Opens a single-choice dialog of municipality names and passes the tapped position to
 * MunicipalitySelectListener. Besides its own field and list, it holds the city field and the city
 * lists, because choosing a municipality must reset the city and refill the city lists from the
 * database. choices gives the shown text and municipalities is indexed by the tapped position, so
 * both must be in the same order.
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

class MunicipalityPickerClickListener extends SafeClickListener {
    final NotificationQuestionActivity activity;
    final List<String> choices;
    final TextInputLayout layout;
    final List<Region> municipalities;
    final LocationSelection selection;
    final EditText municipalityField;
    final EditText cityField;
    /**
     * cities and cityNames are cleared and refilled in place rather than replaced, so any other
     * holder of these same list objects sees the new municipality's cities.
     */
    final List<Region> cities;
    final List<String> cityNames;

    MunicipalityPickerClickListener(NotificationQuestionActivity activity, List<String> choices, TextInputLayout layout, List<Region> municipalities, LocationSelection selection, EditText municipalityField, EditText cityField, List<Region> cities, List<String> cityNames) {
        this.activity = activity;
        this.choices = choices;
        this.layout = layout;
        this.municipalities = municipalities;
        this.selection = selection;
        this.municipalityField = municipalityField;
        this.cityField = cityField;
        this.cities = cities;
        this.cityNames = cityNames;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(this.activity);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this.activity, R.layout.adapter_spinner_row, this.choices, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(Html.fromHtml("<font color='#808080'>" + this.activity.getString(R.string.municipalities) + "</font>"));
        builder.setAdapter(spinnerAdapter, new MunicipalitySelectListener(this));
        builder.create().show();
    }
}
