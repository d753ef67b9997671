/*
 * Runs when the multi-choice dialog is confirmed. It turns the question's selectedIndexes into
 * option ids and a comma-joined label text, then copies the selection into both checked and
 * committed, so the next opening of MultiSelectListener starts from the confirmed state.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stores the picked options of a multi-choice question and shows their names.
 */
class MultiSelectConfirmListener implements DialogInterface.OnClickListener {

	private final MultiSelectListener owner;

	MultiSelectConfirmListener(MultiSelectListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		List items = new ArrayList();
		String text = "";
		// Ids and labels follow the order of selectedIndexes, which is the order the boxes were
		// ticked; for example, ticking options 2 and then 0 with labels A, B, C gives "C, A".
		Iterator<Integer> it = this.owner.question.selectedIndexes.iterator();
		int index;
		while (it.hasNext()) {
			Integer item = it.next();
			items.add(this.owner.question.options.get(item.intValue()).id);
			if (!text.isEmpty()) {
				text = text.concat(", ");
			}
			text = text.concat(this.owner.question.options.get(item.intValue()).label);
		}

		// Each index is looked up in the selection, so checked and committed both end up holding
		// exactly the confirmed set.
		for (index = 0; index < this.owner.checked.length; index++) {
			boolean isChecked = false;
			it = this.owner.question.selectedIndexes.iterator();
			while (it.hasNext()) {
				Integer item = it.next();
				if (index == item.intValue()) {
					isChecked = true;
					break;
				}
			}
			this.owner.checked[index] = isChecked;
			this.owner.committed[index] = isChecked;
		}
		this.owner.input.setText(text);
		// Keyed by question id, so confirming the same question again replaces its earlier list of
		// option ids.
		this.owner.activity.checkBoxSelections.put(this.owner.question.id,
				items);
	}
}
