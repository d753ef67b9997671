package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

/**
 * Stores the option picked in a single-choice question and shows it in the input.
 */
class SpinnerItemClickListener implements DialogInterface.OnClickListener {

	private final SpinnerPickerListener owner;

	SpinnerItemClickListener(SpinnerPickerListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A pick clears any validation error left on this field.
		this.owner.layout.setErrorEnabled(false);
		this.owner.layout.setError(null);
		// which indexes both items and question.options, so the two lists must share order.
		this.owner.input.setText((CharSequence) this.owner.items.get(which));
		this.owner.activity.radioSelections.put(
				this.owner.question.id,
				this.owner.question.options.get(which).id);
		dialog.dismiss();
	}
}
