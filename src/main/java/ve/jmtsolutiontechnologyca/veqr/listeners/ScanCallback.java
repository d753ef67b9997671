package ve.jmtsolutiontechnologyca.veqr.listeners;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;

/**
 * Receives what ScannerController reads, always on the main thread. After each delivery the
 * controller stops scanning until resumeScanning() is called.
 */
public interface ScanCallback {
    /** A code was read from a camera frame. */
    void onBarcodeScanned(ScanResult result);

    /** The text read from a photo taken with capturePhoto(). */
    void onScanEvent(ScanEvent event);
}
