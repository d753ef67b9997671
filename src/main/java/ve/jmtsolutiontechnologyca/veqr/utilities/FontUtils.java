package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Makes a font from the assets the app-wide face for one of the platform's default families
 * (DEFAULT, SERIF, SANS_SERIF, MONOSPACE), so views that ask for that family draw with it.
 */
public class FontUtils {

    @SuppressWarnings("unchecked")
    public static void overrideFont(Context context, String familyField, String assetPath) {
        Typeface custom;
        try {
            custom = Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException e) {
            return;
        }
        try {
            Field field = Typeface.class.getDeclaredField(familyField);
            field.setAccessible(true);
            field.set(null, custom);
        } catch (Exception ignored) {
            // A final static field may refuse the write; the named family below still resolves.
        }
        try {
            Field mapField = Typeface.class.getDeclaredField("sSystemFontMap");
            mapField.setAccessible(true);
            Map<String, Typeface> map = (Map<String, Typeface>) mapField.get(null);
            map.put(familyField.toLowerCase(Locale.US).replace('_', '-'), custom);
        } catch (Exception ignored) {
        }
    }
}
