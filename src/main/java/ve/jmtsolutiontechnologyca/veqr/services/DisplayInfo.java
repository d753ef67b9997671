package ve.jmtsolutiontechnologyca.veqr.services;

import android.content.Context;
import android.util.DisplayMetrics;

import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * Screen metrics for choosing sizes, copied from the app's resources the first time the app
 * context is there. Until then metrics is an empty DisplayMetrics (densityDpi 0).
 */
public class DisplayInfo {
    private static DisplayInfo instance = null;

    public final DisplayMetrics metrics = new DisplayMetrics();
    private boolean filled = false;

    private DisplayInfo() {
    }

    public static synchronized DisplayInfo getInstance() {
        if (instance == null) {
            instance = new DisplayInfo();
        }
        if (!instance.filled) {
            Context context = veQrApp.getAppContext();
            if (context != null) {
                instance.metrics.setTo(context.getResources().getDisplayMetrics());
                instance.filled = true;
            }
        }
        return instance;
    }
}
