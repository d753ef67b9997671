package ve.jmtsolutiontechnologyca.veqr;

import android.app.Activity;

import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * The app's edition and the facade to the PLUS edition's hardware (fingerprint) reader. This build
 * is the standard edition: edition is STANDARD, so callers never create an AppConfig, and an
 * instance reports no reader and does nothing.
 */
public class AppConfig {
    public static AppUtils.Edition edition = AppUtils.Edition.STANDARD;

    private final PlusCallback callback;
    private final Activity activity;

    public AppConfig(PlusCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    /** Whether the device has the hardware reader. */
    public boolean isAvailable() {
        return false;
    }

    /** Whether the reader is set up and ready to verify. */
    public boolean isReady() {
        return false;
    }

    /** Turns reader sign-in off. */
    public void disable() {
    }

    /** Releases the reader. */
    public void release() {
    }

    /**
     * Checks the person with the reader for a register (id, scanned code or cedula, the
     * register's vhlf mode, and the operation); the result goes to the callback.
     */
    public void processScan(String registerId, String code, int mode, int operation) {
    }

    /** Verifies the user's stored reader data (PIN screen sign-in). */
    public void verify(String data) {
    }
}
