// Stand-in for an outside text library (not served): capitalises each word of a name. It hands the
// work on to commons-lang3.
package lib.text.format.util.words;

import org.apache.commons.lang3.text.WordUtils;

public final class WordFormatter {
    private WordFormatter() {
    }

    /** "MARIA  josé" becomes "Maria  José": every word starts upper case, the rest lower case. */
    public static String capitalize(String text) {
        return WordUtils.capitalizeFully(text);
    }
}
