package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A scanned package code; two items are equal when their codes are.
 */
public class BarcodeItem {
    public String code = "";

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BarcodeItem && code.equals(((BarcodeItem) obj).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
