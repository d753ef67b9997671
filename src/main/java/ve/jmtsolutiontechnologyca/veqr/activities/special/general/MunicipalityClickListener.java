/*
 * Opens the municipality picker and passes the tapped position to MunicipalitySelectItemListener,
 * which reads these fields. The listener also holds the city field and the city and city-name
 * lists, because choosing a municipality reloads those lists in place. A city picker built over
 * the same list objects then sees the new contents.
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

class MunicipalityClickListener extends SafeClickListener {
    final ExtraInfoGeneralActivity activity;
    /**
     * Display labels, aligned by position with municipalities.
     */
    final List items;
    final TextInputLayout layout;
    final List municipalities;
    final LocationSelection selection;
    final EditText municipalityField;
    final EditText cityField;
    /**
     * cities and cityNames are cleared and refilled in place, never replaced, so they must be
     * mutable lists.
     */
    final List cities;
    final List cityNames;
    MunicipalityClickListener(ExtraInfoGeneralActivity activity, List items,
                              TextInputLayout layout, List municipalities, LocationSelection selection,
                              EditText municipalityField, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.items = items;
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
        AppUtils.hideKeyboard(activity);
        // The adapter is built at click time, so it shows whatever items holds then. This includes
        // a refill by the state picker, if items is the list that picker rebuilds.
        SpinnerAdapter adaptador = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color=\'" + activity.colorCode + "\'>" + activity.getString(R.string.municipalities) + "</font>"))
                .setAdapter(adaptador, new MunicipalitySelectItemListener(this));

        builder.create().show();
    }
}
