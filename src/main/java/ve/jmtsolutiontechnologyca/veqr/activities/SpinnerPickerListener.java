/*
 * Shows a single-choice dialog for a Question2 whose rows come from items.
 * SpinnerItemClickListener then writes the chosen option's id into the activity's radioSelections,
 * keyed by question id. items and question.options are matched by position, so they must be in the
 * same order.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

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

/**
 * Opens a single-choice dialog with the options of a question.
 */
class SpinnerPickerListener extends SafeClickListener {

	/**
	 * Row labels; entry i must correspond to question.options entry i.
	 */
	final List items;
	final TextInputLayout layout;
	final EditText input;
	final Question2 question;
	final ExtraInfoActivity activity;

	SpinnerPickerListener(ExtraInfoActivity activity, List items,
			TextInputLayout layout, EditText input, Question2 question) {
		super();
		this.activity = activity;
		this.items = items;
		this.layout = layout;
		this.input = input;
		this.question = question;
	}

	@Override
	public void onSafeClick(View v) {
		AppUtils.hideKeyboard(this.activity);
		SpinnerAdapter adapter = new SpinnerAdapter(this.activity,
				R.layout.adapter_spinner_row, this.items, (String) this.items.get(0));
		try {
			// Uses the same lazy fill and fallback as MultiSelectListener, so whichever of these
			// dialogs opens first sets titleColor for the later ones.
			if (this.activity.titleColor == null) {
				String colorHex = Integer.toHexString(ContextCompat.getColor(this.activity,
						R.color.global));
				this.activity.titleColor = ("#" + colorHex);
			}
		} catch (Exception exception) {
			this.activity.titleColor = "#e12907";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		StringBuilder builder2 = new StringBuilder();
		builder2.append("<font color='");
		builder2.append(this.activity.titleColor);
		builder2.append("'>");
		builder2.append(this.activity.getString(R.string.select));
		builder2.append("</font>");
		builder.setTitle(Html.fromHtml(builder2.toString()));
		// Passing this lets the item listener reach items, input, question and activity.
		builder.setAdapter(adapter, new SpinnerItemClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
