/*
 * Opens a dialog of municipality names and hands the tapped row to MunicipalitySelect. Besides the
 * municipality list and field, it carries the city field and the two city lists, because picking a
 * municipality resets the city choice and reloads the cities for it. It only holds references;
 * which municipalities appear depends on what filled these lists before the click, such as
 * StateSelect's in-place refill.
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

class MunicipalityPickerClick extends SafeClickListener {
    final TextInputLayout layout;      // <— Layout de “Municipio”

    final List municipalities;
    /**
     * Display names; row i must be the name of municipalities.get(i).
     */
    final List items;
    final LocationSelection location;
    final EditText municipalityField;
    final EditText cityField;
    /**
     * cities and cityNames are cleared and refilled in place by MunicipalitySelect rather than
     * replaced, so any other holder of the same list objects sees the new contents.
     */
    final List cities;
    final List cityNames;
    final ExtraInfoCCQActivity activity;

    MunicipalityPickerClick(ExtraInfoCCQActivity activity, List items, TextInputLayout layout, List municipalities, LocationSelection location, EditText municipalityField, EditText cityField, List cities, List cityNames) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.municipalities = municipalities;
        this.location = location;
        this.municipalityField = municipalityField;
        this.cityField = cityField;
        this.cities = cities;
        this.cityNames = cityNames;
    }

    /**
     * Hides the keyboard, then titles the dialog with activity.titleColor, which this class reads
     * without setting.
     */
    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.municipalities) + "</font>"));
        builder.setAdapter(adapter, new MunicipalitySelect(this));
        builder.create().show();
    }
}
