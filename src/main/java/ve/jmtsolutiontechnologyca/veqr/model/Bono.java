package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A bonus registered from this device (a row of the bono table): the register, the person's
 * cedula and the phone given for it.
 */
public class Bono {
    public int id = 0;
    public String registerId = "";
    public String cedula = "";
    public String phone = "";
}
