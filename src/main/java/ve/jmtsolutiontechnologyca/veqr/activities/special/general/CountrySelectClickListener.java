/*
 * Shows a single-choice dialog for a question's options when its field is clicked and passes the
 * tap to CountrySelectItemListener, which reads this listener's fields. items holds the option
 * labels in the same order as question.options. The method also fills activity.colorCode when it
 * is null. The state, municipality and city pickers read that value without setting it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

class CountrySelectClickListener extends SafeClickListener {
    final ExtraInfoGeneralActivity activity;
    /**
     * Labels as Strings. Element 0 is read on every click, so the list must not be empty.
     */
    final List items;
    final TextInputLayout layout;
    final EditText field;
    final Question2 question;
    CountrySelectClickListener(ExtraInfoGeneralActivity activity, List items, TextInputLayout layout, EditText field, Question2 question) {
        this.activity = activity;
        this.items = items;
        this.layout = layout;
        this.field = field;
        this.question = question;
    }
    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(activity);
        SpinnerAdapter adaptador = new SpinnerAdapter(activity, R.layout.adapter_spinner_row, items, (String) items.get(0));

        // Fall back to a fixed title color if the theme color cannot be resolved
        try {
            // The color is resolved only when none is set, so an earlier value, including the
            // fallback, is kept for later dialogs.
            if (activity.colorCode == null) activity.colorCode = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.global));
        } catch (Exception r){
            activity.colorCode = "#e12907";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Html.fromHtml("<font color=\'" + activity.colorCode + "\'>" + activity.getString(R.string.select) + "</font>"))
                .setAdapter(adaptador, new CountrySelectItemListener(this));

        builder.create().show();
    }
}
