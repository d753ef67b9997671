package ve.jmtsolutiontechnologyca.veqr.listeners;

import android.content.Intent;

/**
 * What a ReportSender reports back to the screen that asked it to send, on the main thread: an
 * error message to show, or the next screen's Intent, with the server's data in its extras, for the
 * screen to complete and start.
 */
public interface ReportCallback {
    void showError(String message);

    void startWithExtras(Intent extras);
}
