/*
 * Holds a named map point and turns it into JSON text of the form {"name": ..., "gps":
 * {"latitude": ..., "longitude": ...}}.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named point on the map, passed to the map screens as JSON ("point_map").
 */
public class MapLocation
{
    /**
     * Until it is set, the point is latitude 0, longitude 0.
     */
    public LatLng position = new LatLng(0, 0);
    public String name = "";


    public MapLocation()
    {

    }


    public String toJson()
    {
        JSONObject jsonStructuredCode = new JSONObject();
        String data = "";

        try
        {
            jsonStructuredCode.put("name", name);

            JSONObject jsonPosition = new JSONObject();

            jsonPosition.put("latitude", position.latitude);
            jsonPosition.put("longitude", position.longitude);

            jsonStructuredCode.put("gps", jsonPosition);

            data = jsonStructuredCode.toString();
        }
        catch (JSONException e)
        {
            // A JSONException leaves data as "", so callers get an empty string instead of partial
            // JSON.
            e.printStackTrace();
        }

        return data;
    }
}
