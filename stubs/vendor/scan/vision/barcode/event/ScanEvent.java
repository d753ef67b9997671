// Stand-in for an outside scanning library that no registry serves: the text read from a captured
// photo. ScannerController fills it; with no text recogniser at hand, the text of a code that
// zxing finds in the photo stands for the recognised text.
package vendor.scan.vision.barcode.event;

import java.util.Collections;
import java.util.List;

/** The blocks of text read from one photo, in reading order; empty when nothing was read. */
public class ScanEvent {
    private final List<TextBlock> textBlocks;

    public ScanEvent(List<TextBlock> textBlocks) {
        this.textBlocks = Collections.unmodifiableList(textBlocks);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /** One block of text. */
    public static class TextBlock {
        private final String text;

        public TextBlock(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
