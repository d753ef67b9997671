package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One chosen option of a choice question: the question id (single choice) or option id (multiple
 * choice), the option id as text, and the option's label. Two values are equal when their ids
 * are, so a list of chosen options can be searched and trimmed by id.
 */
public class ChoiceValue {
    public int id = 0;
    public String value = "";
    public String label = "";

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChoiceValue && ((ChoiceValue) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
