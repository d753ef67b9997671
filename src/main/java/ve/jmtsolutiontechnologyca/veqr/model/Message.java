/*
 * Message holder; status defaults to -1 and priority to 0.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

public class Message {
    public int status = -1;
    public String text = "";
    public int priority = 0;
    public String sender = "";
}
