// Stand-in for an outside scanning library that no registry serves: the code read from one camera
// frame. ScannerController fills it from the zxing decoder's result.
package vendor.scan.vision.barcode.result;

/**
 * One decoded code: its text and its format. Formats use the scanning library's bit values, which
 * are also the format mask that ScannerController takes (0 there means every format).
 */
public class ScanResult {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    private final String text;
    private final int format;

    public ScanResult(String text, int format) {
        this.text = text;
        this.format = format;
    }

    /** The code's content as text. */
    public String getText() {
        return text;
    }

    /** One of the FORMAT_ values. */
    public int getFormat() {
        return format;
    }
}
