/*
 * Identifier made of a numeric code and a label.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

public class Identifier {
    public int code = 0;
    public String label = "";

    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof Identifier)) {
            return false;
        }

        // Equal only when the codes match and the labels hold the same characters; label must be
        // non-null.
        return code == ((Identifier) obj).code && label.contentEquals(((Identifier) obj).label);
    }
}
