/*
 * Opens a dialog of city labels when the city field is clicked and hands the tapped position to
 * CitySelectItemListener, which reads this listener's fields. The lists are held by reference. If
 * the caller passes the same list objects that MunicipalitySelectItemListener refills, the dialog
 * shows the cities for the current municipality.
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

class CityClickListener extends SafeClickListener {
    final ExtraInfoGeneralActivity activity;
    /**
     * Display labels. They must line up by position with cities, because the tapped position is
     * used as an index into cities.
     */
    final List items;
    final TextInputLayout layout;
    final List cities;
    final LocationSelection selection;
    final EditText cityField;
    CityClickListener(ExtraInfoGeneralActivity activity, List items,
                      TextInputLayout layout, List cities, LocationSelection selection,
                      EditText cityField) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.cities = cities;
        this.selection = selection;
        this.cityField = cityField;
    }
    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        // Passes null where the country picker passes its first label.
        SpinnerAdapter adaptador = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Reads activity.colorCode as it is. Only the country and multi-select pickers fill it in
        // when it is null.
        builder.setTitle(Html.fromHtml("<font color=\'" + activity.colorCode + "\'>" + activity.getString(R.string.cities) + "</font>"))
                .setAdapter(adaptador, new CitySelectItemListener(this));

        builder.create().show();
    }
}
