/*
 * Holds a distance as display text plus its integer value.
 */
package ve.jmtsolutiontechnologyca.veqr.location;

public class Distance {
    public String text = "";
    public int value = 0;

    public Distance(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
