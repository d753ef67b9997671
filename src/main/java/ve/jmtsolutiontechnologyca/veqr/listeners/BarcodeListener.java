package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * Called with no arguments when the screen may go on after waiting on something outside it, such
 * as the location request of LocationTracker (its dialog closing). Scanner screens resume scanning
 * here.
 */
public interface BarcodeListener {
    void restartScanner();
}
