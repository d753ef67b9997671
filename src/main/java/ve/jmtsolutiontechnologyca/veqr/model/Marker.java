package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Marker implements Serializable
{
    public LatLng position;
    public String title = "";
    public String category = "";
    public String icon = "";
    public String color = "";
    public String notes = "";
    public String label = "";
    public int minZoom = -1;
    public int maxZoom = -1;

    public Marker()
    {

    }

    /**
     * Identity is title plus category only. Position, icon, zoom and the other fields are ignored,
     * so markers in different places can be equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        Marker marker = (Marker) obj;

        if(!title.equals(marker.title))
            return false;

        if(!category.equals(marker.category))
            return false;

        return true;
    }

    /**
     * Hashes the same two fields that equals compares, so hash-based collections stay consistent.
     */
    @Override
    public int hashCode()
    {
        int result = title.hashCode();

        result = 31 * result + category.hashCode();

        return result;
    }
}
