package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One person registered in a register (a row of register_item, or of pending_register_item while
 * it waits to be sent).
 */
public class RegisterItem2 implements Serializable
{
    public LatLng location;
    public String registerId = "";
    public String cedula = "";
    public String carnet = "";
    public String extraInfo = "";
    public String name = "";
    public String date = "";
    /** The register's type. */
    public int type = -1;
    /** The pending operation: 1 add, 0 remove; -1 for a stored row. */
    public int operation = -1;

    /** An id of its own, where a screen gives one; not stored. */
    public String id = "";
    /** The scanned code the cedula came from, and its format; not stored. */
    public String barcode = "";
    public int barcodeType = -1;
    /** Extra data to send along, set for one scan only; not stored. */
    public String pendingInfo = "";
    /** From the server's item list: 2 when confirmed ("co" 1), else 0; with vv, cp, cf and mid, not stored. */
    public int priority = 0;
    public int vv = 0;
    public String cp = "";
    public String cf = "";
    public int mid = 0;

    public RegisterItem2()
    {

    }

    /**
     * Identity is register and cedula only. Location, carnet and the other fields are ignored,
     * so items stored at different places can be equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        RegisterItem2 item = (RegisterItem2) obj;

        if(!registerId.equals(item.registerId))
            return false;

        if(!cedula.equals(item.cedula))
            return false;

        return true;
    }

    /**
     * Hashes the same two fields that equals compares, so hash-based collections stay consistent.
     */
    @Override
    public int hashCode()
    {
        int result = registerId.hashCode();

        result = 31 * result + cedula.hashCode();

        return result;
    }
}
