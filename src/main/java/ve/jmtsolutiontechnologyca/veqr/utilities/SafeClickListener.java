package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores taps coming less than a second after the last one it passed on,
 * so a double tap does not open a screen or send a request twice. Subclasses put their work in
 * onSafeClick.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 1000;

    private long lastClickTime = 0;
    private boolean clickedBefore = false;

    public abstract void onSafeClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (clickedBefore && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        clickedBefore = true;
        lastClickTime = now;
        onSafeClick(v);
    }
}
