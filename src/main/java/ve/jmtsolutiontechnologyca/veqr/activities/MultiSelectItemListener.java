/*
 * Keeps the question's selectedIndexes in step with each box the user ticks or clears in the
 * multi-choice dialog, and clears the field's error as soon as any box is touched.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import java.util.List;

/**
 * Adds or removes a checked index in the question's selection.
 */
class MultiSelectItemListener implements DialogInterface.OnMultiChoiceClickListener {

	private final MultiSelectListener owner;

	MultiSelectItemListener(MultiSelectListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		this.owner.layout.setErrorEnabled(false);
		this.owner.layout.setError(null);
		List checkedList = this.owner.question.selectedIndexes;
		if (isChecked) {
			// The contains check keeps duplicates out when a box is reported checked more than
			// once.
			if (!checkedList.contains(which)) {
				this.owner.question.selectedIndexes.add(which);
			}
		} else {
			if (checkedList.contains(which)) {
				// Integer.valueOf selects remove(Object); remove(which) would remove by position
				// instead.
				this.owner.question.selectedIndexes.remove(Integer.valueOf(which));
			}
		}
	}
}
