package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One piece of equipment of a person, as patria/persona/equipos/list gives it: "id", "e" its
 * name, "c" its code (a count in the reception list) and "p" its priority. selected and extraInfo
 * (the answers of its ExtraInfo form, a JSON array as text) are set on the list screens.
 */
public class Equipment {
    public int id = 0;
    public String name = "";
    public int code = 0;
    public int priority = 0;
    public boolean selected = false;
    public String extraInfo = "";
}
