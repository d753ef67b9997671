package ve.jmtsolutiontechnologyca.veqr.location;

import java.util.List;

/**
 * clearPolylines fires before the fetch, so the routes drawn earlier go, and drawRoutes fires after
 * parsing on the main thread.
 */
public interface RouteCallback {
    void clearPolylines();

    void drawRoutes(List<Route> routes);
}
