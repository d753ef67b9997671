/*
 * An edit text that works as a picker for Region items. setItems stores the list, builds one label
 * per item from its name and installs the click listener. A click hides the keyboard and, only
 * when more than one item exists, shows a dialog; the choice sets the text, records the position
 * and notifies the listener. Until setItems is called with a non-null list, this class sets no
 * click listener. onDraw keeps the field non-focusable, so the text comes only from the dialog.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.model.Region;

public class ClickToSelectEditTextForLocale extends AppCompatEditText {

    private LocaleSelectionListener<Region> itemSelectedListener;

    private CharSequence dialogTitle;
    private String[] itemLabels;

    private List<Region> items;

    private int currentPos = 0;

    public ClickToSelectEditTextForLocale(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dialog title is taken once from the XML hint; a later hint change does not reach the
        // dialog.
        dialogTitle = getHint();

    }

    private void setupClickListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getParent().requestChildFocus(view, view);
                hideKeyboard(view);

                // With one item or none, a click only hides the keyboard, so the caller must set
                // the single value's text itself.
                if (items.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(dialogTitle);
                    builder.setItems(itemLabels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            setText(items.get(item).name);
                            // currentPos changes only here or through setCurrentPos; it starts at
                            // 0 and setItems does not reset it.
                            currentPos = item;
                            if (itemSelectedListener != null) {
                                itemSelectedListener.onLocaleSelected(items.get(item), item);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    private static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared before the soft keyboard is hidden through the view's window token.
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public int getCurrentPos() {
        return currentPos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // These are reapplied on every draw, so they override XML attributes or earlier setter
        // calls.
        setFocusable(false);
        setClickable(true);
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    public void setItems(List<Region> items) {
        // A null list is ignored, so the previous items, labels and listener stay in place.
        if (items != null) {
            this.items = items;
            itemLabels = new String[this.items.size()];
            int i = 0;
            for (Region language : this.items) {
                itemLabels[i] = language.name;
                i++;
            }
            // A repeat call replaces the earlier click listener rather than adding a second one.
            setupClickListener();


        }
    }


    public void setOnItemSelectedListener(LocaleSelectionListener<Region> listener) {
        itemSelectedListener = listener;
    }

    public interface LocaleSelectionListener<LocaleModel> {
        void onLocaleSelected(LocaleModel locale, int pos);
    }

}
