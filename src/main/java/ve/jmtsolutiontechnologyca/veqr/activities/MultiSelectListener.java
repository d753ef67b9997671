/*
 * Builds and shows the multi-choice dialog for a Question2 and wires three listeners to it.
 * MultiSelectItemListener updates question.selectedIndexes on each tick,
 * MultiSelectConfirmListener turns the selection into ids and text, and MultiSelectCancelListener
 * rolls it back. The two boolean arrays are shared with those listeners: checked is the live state
 * the dialog edits, and committed is the snapshot taken when the dialog opens.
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

/**
 * Opens a multi-choice dialog with the options of a question.
 */
class MultiSelectListener extends SafeClickListener {

	/**
	 * Snapshot restored on cancel; both arrays are indexed by option position, like
	 * question.options.
	 */
	final boolean[] committed;
	final boolean[] checked;
	final TextInputLayout layout;
	final EditText input;
	final ExtraInfoActivity activity;
	final Question2 question;

	MultiSelectListener(ExtraInfoActivity activity, Question2 question,
			boolean[] committed, boolean[] checked, TextInputLayout layout,
			EditText input) {
		super();
		this.activity = activity;
		this.question = question;
		this.committed = committed;
		this.checked = checked;
		this.layout = layout;
		this.input = input;
	}

	@Override
	public void onSafeClick(View v) {
		AppUtils.hideKeyboard(this.activity);

		CharSequence[] preferences = new CharSequence[this.question.options.size()];
		for (int i = 0; i < this.question.options.size(); i++) {
			preferences[i] = this.question.options.get(i).label;
		}

		List<Integer> selected = this.question.selectedIndexes;
		// With no saved selection, every box is cleared so stale ticks cannot reappear; otherwise
		// the current ticks become the snapshot.
		if (selected != null && selected.size() != 0) {
			for (int i = 0; i < this.committed.length; i++) {
				this.committed[i] = this.checked[i];
			}
		} else {
			for (int i = 0; i < this.committed.length; i++) {
				this.checked[i] = false;
				this.committed[i] = this.checked[i];
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		try {
			// titleColor is filled lazily as "#" plus the ARGB hex of R.color.global, e.g.
			// 0xFF112233 gives "#ff112233"; if the lookup throws, the fixed fallback below is
			// used.
			if (this.activity.titleColor == null) {
				String colorHex = Integer.toHexString(ContextCompat.getColor(this.activity,
						R.color.global));
				this.activity.titleColor = ("#" + colorHex);
			}
		} catch (Exception exception) {
			this.activity.titleColor = "#e12907";
		}
		// The dialog toggles entries of checked directly, which is why committed is needed to roll
		// back.
		builder.setMultiChoiceItems(preferences, this.checked, new MultiSelectItemListener(this));
		StringBuilder builder2 = new StringBuilder();
		builder2.append("<font color='");
		builder2.append(this.activity.titleColor);
		builder2.append("'>");
		builder2.append(this.activity.getString(R.string.select));
		builder2.append("</font>");
		builder.setTitle(Html.fromHtml(builder2.toString()));
		builder.setPositiveButton(this.activity.getString(R.string.select_action),
				new MultiSelectConfirmListener(this));
		builder.setNegativeButton(this.activity.getString(R.string.cancel),
				new MultiSelectCancelListener(this));
		// Not cancelable, so the dialog can be left only through the two buttons, and one of the
		// button listeners always runs.
		builder.setCancelable(false);
		builder.show();
	}
}
