/*
 * Shows a single-choice dialog for one question's options and passes the tapped position to
 * ItemPickerSelectListener, which uses this object's fields to fill the text field and record the
 * answer on the activity. choices supplies the displayed text and question.options supplies the
 * stored ids, so both must list the options in the same order.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.text.Html;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Question2;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;

class ItemPickerClickListener extends SafeClickListener {
    final TextInputLayout layout;
    final EditText field;
    final NotificationQuestionActivity activity;
    final List<String> choices;
    final Question2 question;

    ItemPickerClickListener(NotificationQuestionActivity activity, List<String> choices, TextInputLayout layout, EditText field, Question2 question) {
        this.activity = activity;
        this.choices = choices;
        this.layout = layout;
        this.field = field;
        this.question = question;
    }

    @Override
    public void onSafeClick(View view) {
        AppUtils.hideKeyboard(this.activity);
        // choices.get(0) is read on every click, so an empty choices list throws
        // IndexOutOfBoundsException before the dialog opens.
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this.activity, R.layout.adapter_spinner_row, this.choices, this.choices.get(0));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(Html.fromHtml("<font color='#808080'>" + this.activity.getString(R.string.select) + "</font>"));
        builder.setAdapter(spinnerAdapter, new ItemPickerSelectListener(this));
        builder.create().show();
    }
}
