/*
 * Handles a tap in a single-choice question dialog by showing the tapped label and recording the
 * matching option id under the question id in the activity's selectedOptions.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.DialogInterface;

class ParentChoiceClick implements DialogInterface.OnClickListener {
    final ParentChoiceListener listener;

    ParentChoiceClick(ParentChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        listener.layout.setErrorEnabled(false);
        listener.layout.setError(null);
        listener.text.setText((CharSequence) listener.items.get(which));
        // which indexes both items and question.options, so the labels must be in the same order
        // as the options.
        listener.activity.selectedOptions.put(listener.question.id, listener.question.options.get(which).id);
        dialogInterface.dismiss();
    }
}
