package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * What FingerPrintDialog reports to the screen that opened it. The four calls follow the
 * platform's fingerprint authentication results.
 */
public interface FingerPrintCallback {

    /** A finger was recognised. */
    void onFingerPrintSuccess();

    /** Authentication stopped with an error, e.g. too many attempts (lockout). */
    void onFingerPrintError();

    /** A finger was not recognised, or the user cancelled the dialog. */
    void onFingerPrintFailed();

    /** The sensor asked for another try (the dialog holds its help text; see onHelp). */
    void onFingerPrintHelp();
}
