/*
 * A NumberPicker that recolors its selection divider and restyles its inner text field. The
 * constructor uses reflection to reach the private mSelectionDivider field of NumberPicker and
 * sets it to a ColorDrawable of gris_divider. Any lookup or access failure is swallowed, which
 * leaves the platform divider. onViewAdded sizes the text by screen density read from DisplayInfo,
 * colors it, and disables it so that values cannot be typed.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;

public class NumberPiker extends NumberPicker {

    public NumberPiker(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Class<?> pickerFactoryClass = null;

        try {
            pickerFactoryClass = Class.forName("android.widget.NumberPicker");
        } catch (ClassNotFoundException e) {
        }

        Field selectionDivider = null;

        if (pickerFactoryClass != null) {
            try {
                // If this field does not exist, the exception leaves selectionDivider null and the
                // divider is not changed.
                selectionDivider = pickerFactoryClass.getDeclaredField("mSelectionDivider");
            } catch (NoSuchFieldException e) {
            }
        }

        try {
            if (selectionDivider != null) selectionDivider.setAccessible(true);

            // The color is resolved even when the field was not found; a missing resource is
            // caught below along with the access errors.
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.gris_divider));

            // This replaces the divider on this picker instance only.
            if (selectionDivider != null) selectionDivider.set(this, colorDrawable);
        } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
        }
    }

    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);
        // Only the EditText child, the picker's input field, is restyled; other children are added
        // as they are.
        if (child instanceof EditText) {
            // Low and medium density use standar16, high uses standar10, all others standar6.
            // getDimension gives pixels, so the size is set in pixels.
            switch (DisplayInfo.getInstance().metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standar16));
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standar10));
                    break;
                default:
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standar6));
            }
            ((EditText) child).setTextColor(getResources().getColor(R.color.global));
            // Disabling the field and making it non-focusable leaves scrolling as the only way to
            // change the value.
            child.setEnabled(false);
            child.setFocusable(false);
        }
    }
}
