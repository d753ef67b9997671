// Stand-in for an outside regular-expression library (not served): compile hands the work on to
// java.util.regex.
package libs.text.regex.core;

import java.util.regex.Pattern;

public final class RegexPattern {
    private RegexPattern() {
    }

    public static Pattern compile(String regex) {
        return Pattern.compile(regex);
    }
}
