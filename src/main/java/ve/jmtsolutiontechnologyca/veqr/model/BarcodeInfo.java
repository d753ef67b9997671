package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * What is known of a scanned code's kind, as AppUtils.findBarcodeInfo finds it for a register: its
 * type, kept with a registered item as its barcodeType.
 */
public class BarcodeInfo {
    public int type = -1;

    public BarcodeInfo() {
    }
}
