package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * The screen that shows one saved QR record, as MisQrLoader answers it.
 */
public interface QrDetailView {
    /** The record was reloaded; the screen reads it again and redraws. */
    void onDataRefreshed();

    /** Asks for the record to be loaded again. */
    void onShareRequested();

    /** The record no longer exists; the screen closes. */
    void onQrDeleted();
}
