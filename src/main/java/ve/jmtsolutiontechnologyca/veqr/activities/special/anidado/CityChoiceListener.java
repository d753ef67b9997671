/*
 * Opens a single-choice list dialog of cities when the city field is clicked, and hands taps to
 * CityChoiceClick through a reference to this listener. The labels in items are what the dialog
 * shows, while regions holds the Region objects read back by position. The LocationSelection and
 * the list contents are shared with the state and municipality steps, which refill or clear them
 * before this dialog is opened again.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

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

class CityChoiceListener extends SafeClickListener {
    final ExtraInfoAnidadoActivity activity;
    /**
     * Labels shown in the dialog, one for each entry of regions at the same position.
     */
    final List items;
    final TextInputLayout layout;
    final List regions;
    /**
     * Shared with the state and municipality handlers, which reset cityId to 0 when a higher level
     * changes.
     */
    final LocationSelection selection;
    final EditText cityField;

    CityChoiceListener(ExtraInfoAnidadoActivity activity, List items,
            TextInputLayout layout, List regions, LocationSelection selection,
            EditText cityField) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.regions = regions;
        this.selection = selection;
        this.cityField = cityField;
    }

    @Override
    public void onSafeClick(View v) {
        // The keyboard is hidden first so it does not stay over the dialog.
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter listAdapter = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // titleColor is read as stored on the activity; this listener does not resolve it itself.
        builder.setTitle(Html.fromHtml("<font color='" + activity.titleColor + "'>" + activity.getString(R.string.cities) + "</font>"));
        builder.setAdapter(listAdapter, new CityChoiceClick(this));
        builder.create().show();
    }
}
