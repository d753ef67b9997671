/*
 * Robolectric tests of the two map screens and of the directions request, each run against a local
 * backend started before and stopped after every test. One test follows a voting-centre record
 * from CNEActivity, through the address click, into GoogleMapsActivity and checks the location
 * handed over. Another opens MapActivity from a serialized MapLocation. The last runs
 * DirectionsTask and inspects both the request the backend logged and the Route it produced.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.GoogleMapsActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MapActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.cne.CNEActivity;
import ve.jmtsolutiontechnologyca.veqr.location.DirectionsTask;
import ve.jmtsolutiontechnologyca.veqr.location.Route;
import ve.jmtsolutiontechnologyca.veqr.location.RouteCallback;
import ve.jmtsolutiontechnologyca.veqr.model.MapLocation;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/** The two map screens (their maps cannot draw here: Play services are not on this host) and the route request. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        Launcher.resetSingletons();
        // Each test gets its own server on port 18080, which stopServer releases after the test.
        server = BackendServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theVotingCentresAddressOpensItsMap() {
        // This is the JSON the CNE screen receives in its jsonForShow extra; cv_nombre, cv_lat and
        // cv_long are the fields checked later on the map side, while sector and cv_region stay
        // empty.
        String record = "{\"inscrito\":1,\"valido\":1,\"cedula\":\"V12345678\",\"nombres\":\"maria perez\",\"sector\":\"\","
                + "\"cv_region\":\"\",\"cv_nombre\":\"Escuela Bolivar\",\"cv_estado\":\"Miranda\",\"cv_municipio\":\"Sucre\","
                + "\"cv_parroquia\":\"Petare\",\"cv_dir\":\"Av. Principal\",\"cv_lat\":10.48,\"cv_long\":-66.81}";
        Context app = RuntimeEnvironment.getApplication();
        CNEActivity cne = Robolectric.buildActivity(CNEActivity.class,
                new Intent(app, CNEActivity.class).putExtra("jsonForShow", record)).setup().visible().get();
        // Clicking the address must start the map screen; the started intent is captured rather
        // than run, so the test builds the next activity from it.
        cne.findViewById(R.id.textView_address).performClick();

        Intent toMap = shadowOf(cne).getNextStartedActivity();
        assertEquals(GoogleMapsActivity.class.getName(), toMap.getComponent().getClassName());
        ActivityController<GoogleMapsActivity> map = Robolectric.buildActivity(GoogleMapsActivity.class, toMap).setup().visible();
        // Only checks that a fragment was attached under R.id.map during setup.
        assertNotNull(map.get().getSupportFragmentManager().findFragmentById(R.id.map));
        // The location travels as a JSON string in the point_map extra; parsing it back shows that
        // the name and the coordinates from cv_lat and cv_long survived the hand-off.
        MapLocation centre = AppUtils.parseMapLocation(map.get().getIntent().getStringExtra("point_map"));
        assertEquals("Escuela Bolivar", centre.name);
        assertEquals(new LatLng(10.48, -66.81), centre.position);
        // The toolbar back button must finish the screen; the controller is then taken through
        // pause, stop and destroy so the activity is torn down inside the test.
        map.get().findViewById(R.id.toolbar_back).performClick();
        assertTrue(map.get().isFinishing());
        map.pause().stop().destroy();
    }

    @Test
    public void thePharmacyMapStartsFromItsPoint() {
        MapLocation pharmacy = new MapLocation();
        pharmacy.name = "Farmacia Central";
        pharmacy.position = new LatLng(10.5, -66.9);
        // MapActivity reads the same point_map extra, here written by MapLocation.toJson instead
        // of coming from another screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("point_map", pharmacy.toJson());
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup().visible();
        assertNotNull(map.get().findViewById(R.id.map_view));
        // Passes only if the screen is still open after setup with this point.
        assertFalse(map.get().isFinishing());
        map.pause().stop().destroy();
    }

    @Test
    public void aRouteRequestGetsTheStandInsRouteBetweenTheTwoPoints() throws Exception {
        // The callback stores its results in these locals; one-element arrays let the anonymous
        // class set flags that it could not reassign as plain local variables.
        List<Route> routes = new ArrayList<>();
        boolean[] cleared = {false}, drawn = {false};
        // The results are not read until Launcher.await sees drawn set, and clearPolylines must
        // have been called by then.
        new DirectionsTask(new RouteCallback() {
            @Override
            public void clearPolylines() {
                cleared[0] = true;
            }

            @Override
            public void drawRoutes(List<Route> found) {
                routes.addAll(found);
                drawn[0] = true;
            }
        }, "10.5,-66.9", "10.48,-66.87").start();
        Launcher.await(() -> drawn[0]);

        assertTrue(cleared[0]);
        // The origin and destination strings are forwarded unchanged as parameters of the first
        // directions request the backend logged.
        Map<String, String> sent = server.received("maps/api/directions/json").get(0);
        assertEquals("10.5,-66.9", sent.get("origin"));
        assertEquals("10.48,-66.87", sent.get("destination"));
        assertEquals(1, routes.size());
        Route route = routes.get(0);
        // about 2.2 km north-south and 3.3 km east-west apart
        assertTrue(route.distance.value > 3900 && route.distance.value < 4000);
        // 2.2 and 3.3 km apart give sqrt(4.84 + 10.89) ≈ 3.97 km, inside the 3900–4000 m window;
        // the duration must be that distance at 40 km/h (40000/3600 ≈ 11.11 m/s), rounded, so 3966
        // m would give about 357 s.
        assertEquals(Math.round(route.distance.value / (40000 / 3600.0)), route.duration.value);
        // The start address is the origin text itself, while the end location comes back parsed as
        // a LatLng.
        assertEquals("10.5,-66.9", route.startAddress);
        assertEquals(new LatLng(10.48, -66.87), route.endLocation);
        // Index 0 and index 4 are the two endpoints, and index 2 is the exact midpoint, 0.01°
        // south and 0.015° east of the start.
        assertEquals(5, route.points.size());
        assertEquals(new LatLng(10.5, -66.9), route.points.get(0));
        assertEquals(new LatLng(10.49, -66.885), route.points.get(2));
        assertEquals(new LatLng(10.48, -66.87), route.points.get(4));
    }
}
