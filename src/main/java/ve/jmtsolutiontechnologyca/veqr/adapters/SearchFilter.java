package ve.jmtsolutiontechnologyca.veqr.adapters;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * The search of the subscription lists: an item shows when its name contains the text, ignoring
 * case and accents. With no text set, every item shows.
 */
class SearchFilter<T> {

    interface Name<T> {
        String of(T item);
    }

    private final Name<T> name;
    private String query = null;

    SearchFilter(Name<T> name) {
        this.name = name;
    }

    void set(String text) {
        query = normalize(text);
    }

    void clear() {
        query = null;
    }

    List<T> visible(List<T> items) {
        if (query == null) {
            return items;
        }
        List<T> shown = new ArrayList<>();
        for (T item : items) {
            if (normalize(name.of(item)).contains(query)) {
                shown.add(item);
            }
        }
        return shown;
    }

    private static String normalize(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase().trim();
    }
}
