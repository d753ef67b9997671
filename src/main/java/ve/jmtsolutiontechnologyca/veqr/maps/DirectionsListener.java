package ve.jmtsolutiontechnologyca.veqr.maps;

import java.util.List;

/**
 * onLoadingStarted fires before the fetch, and onRoutesReceived fires after parsing on the main
 * thread.
 */
public interface DirectionsListener {
    void onLoadingStarted();

    void onRoutesReceived(List<Route> routes);
}
