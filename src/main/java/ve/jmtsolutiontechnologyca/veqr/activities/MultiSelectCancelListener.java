package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

/**
 * Restores the checked states saved when the multi-choice dialog was opened.
 */
class MultiSelectCancelListener implements DialogInterface.OnClickListener {

	private final MultiSelectListener owner;

	MultiSelectCancelListener(MultiSelectListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The selection is rebuilt from the same snapshot, so a later confirm drops the cancelled
		// ticks too.
		this.owner.question.selectedIndexes.clear();
		for (int i = 0; i < this.owner.committed.length; i++) {
			this.owner.checked[i] = this.owner.committed[i];
			if (this.owner.committed[i]) {
				this.owner.question.selectedIndexes.add(i);
			}
		}
	}
}
