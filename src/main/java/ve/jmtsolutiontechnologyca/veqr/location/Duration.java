/*
 * Holds a duration as display text plus its integer value.
 */
package ve.jmtsolutiontechnologyca.veqr.location;

public class Duration {
    public String text = "";
    public int value = 0;

    public Duration(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
