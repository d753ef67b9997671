package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

/**
 * A kind of register as the main menu shows it (a card), passed on as "register_type" to the
 * register list. kind stays -1 until it is assigned: 0 global, 1 personal, 2 special, any other a
 * group. For a special card, id is the register's id. color is a "#RRGGBB" text or "".
 */
public class RegisterType implements Serializable {
    public String id = "";
    public String title = "";
    public String description = "";
    public int kind = -1;
    public String color = "";
}
