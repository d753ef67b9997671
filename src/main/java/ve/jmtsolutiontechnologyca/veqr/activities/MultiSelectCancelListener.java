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
		for (int i = 0; i < this.owner.committed.length; i++) {
			this.owner.checked[i] = this.owner.committed[i];
		}
	}
}
