package ve.jmtsolutiontechnologyca.veqr.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Holds one route's first leg. path is the decoded overview polyline.
 */
public class Route {
    public Distance distance;
    public Duration duration;
    public String endAddress;
    public LatLng endLocation;
    public String startAddress;
    public LatLng startLocation;
    public List<LatLng> path;
}
