/*
 * Shared upload flag: synQrService sets it while it sends, and notifyRecordSaved starts the upload
 * service only while it is false.
 */
package ve.jmtsolutiontechnologyca.veqr.services;

/**
 * Process-wide flag that starts false.
 */
public class UploadState {
    private static UploadState instance = null;

    public boolean running;

    private UploadState() {
        running = false;
    }

    public static UploadState getInstance() {
        if (instance == null) {
            instance = new UploadState();
        }
        return instance;
    }
}
