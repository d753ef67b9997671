package ve.jmtsolutiontechnologyca.veqr.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Holds one route's first leg. points is the decoded overview polyline, and info.name the
 * route's summary (the main road it takes), shown as its label on the map.
 */
public class Route {
    public static class Info {
        public String name = "";
    }

    public Info info = new Info();
    public Distance distance;
    public Duration duration;
    public String endAddress;
    public LatLng endLocation;
    public String startAddress;
    public LatLng startLocation;
    public List<LatLng> points;
}
