/*
 * Shows a dialog that lists city names when its view is clicked. It passes the chosen row to
 * CitySelectListener, which reads the Region at the same position in the cities list. The lists
 * are kept by reference, so any code that refills those same list objects in place changes what
 * the next click shows.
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

class CityClickListener extends SafeClickListener {
    final ExtraInfoEntregaActivity activity;
    /**
     * These are the dialog labels. Entry i must name the Region at position i of cities, because a
     * pick is resolved only by its position.
     */
    final List cityNames;
    final List cities;
    final LocationSelection location;
    final TextInputLayout layout;
    final EditText cityField;

    CityClickListener(ExtraInfoEntregaActivity activity, List cityNames, TextInputLayout layout, List cities, LocationSelection location, EditText cityField) {
        this.activity = activity;
        this.cityNames = cityNames;
        this.cities = cities;
        this.layout = layout;
        this.location = location;
        this.cityField = cityField;
    }

    @Override
    public void onSafeClick(View view) {

        AppUtils.hideKeyboard(activity);
        // The last adapter argument is null here. The option listener passes its first label in
        // this position instead.
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, cityNames, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title is wrapped in a font tag so it shows in activity.themeColor, read as it
        // stands; this listener does not fill in a default first.
        builder.setTitle(Html.fromHtml("<font color='"+ activity.themeColor + "'>"+ activity.getString(R.string.cities) +"</font>"));
        // The row index that the dialog reports goes unchanged to CitySelectListener, which uses
        // it as a position in cities.
        builder.setAdapter(adapter, new CitySelectListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
