package ve.jmtsolutiontechnologyca.veqr.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * Idle logout. Every user interaction calls reset, which starts the countdown again; when it runs
 * out while enabled and a PIN is set, the session is locked: the "logout" preference becomes "1"
 * (MainActivity sets it back to "0" on resume) and the PIN screen opens on a fresh task in mode 3,
 * which reopens MainActivity once the PIN is verified. Without a PIN nothing happens, as the
 * logout time is only offered while a PIN is set. MainActivity enables it after sign-in.
 */
public class InactivityTimer {
    /** Used while "time_logout" is unset (0), the same default SettingsActivity shows. */
    private static final int DEFAULT_TIMEOUT_MINUTES = 2;

    private static InactivityTimer instance = null;

    public boolean enabled = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    private int timeoutMinutes;
    private boolean counting = false;

    private InactivityTimer() {
        Context context = veQrApp.getAppContext();
        int stored = context == null ? 0 : AppUtils.getInt(context, "time_logout");
        timeoutMinutes = stored > 0 ? stored : DEFAULT_TIMEOUT_MINUTES;
    }

    public static synchronized InactivityTimer getInstance() {
        if (instance == null) {
            instance = new InactivityTimer();
        }
        return instance;
    }

    /**
     * Starts the countdown again from the full timeout. Does nothing while not enabled.
     */
    public void reset() {
        handler.removeCallbacks(expire);
        counting = false;
        if (!enabled) {
            return;
        }
        counting = true;
        handler.postDelayed(expire, timeoutMinutes * 60000L);
    }

    public void stop() {
        handler.removeCallbacks(expire);
        counting = false;
    }

    /**
     * Takes a new timeout in minutes; a running countdown starts again with it.
     */
    public void setTimeout(int minutes) {
        timeoutMinutes = minutes > 0 ? minutes : DEFAULT_TIMEOUT_MINUTES;
        if (counting) {
            reset();
        }
    }

    private void onTimeout() {
        counting = false;
        Context context = veQrApp.getAppContext();
        if (!enabled || context == null) {
            return;
        }
        if (!Boolean.parseBoolean(AppUtils.getPreference(context, "pin_active"))) {
            return;
        }
        // Locked: no countdown until MainActivity enables it again after the PIN.
        enabled = false;
        AppUtils.setPreference(context, "logout", "1");
        Intent intent = new Intent(context, PinActivity.class);
        intent.putExtra("o", 3);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
