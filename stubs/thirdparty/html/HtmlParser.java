// Stand-in for an outside HTML helper library (not served): parses a fragment of HTML so that its
// plain text can be read. It hands the work on to jsoup.
package thirdparty.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class HtmlParser {
    private HtmlParser() {
    }

    public static Document parse(String html) {
        return Jsoup.parse(html == null ? "" : html);
    }
}
