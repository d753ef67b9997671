package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

/**
 * Serializable holder. mode stays -1 until it is assigned.
 */
public class Settings2 implements Serializable {
    public String title = "";
    public String subtitle = "";
    public String summary = "";
    public int mode = -1;
}
