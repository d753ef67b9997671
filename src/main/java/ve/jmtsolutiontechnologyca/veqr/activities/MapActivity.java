/*
 * Shows one location, parsed from the launching intent, on a Google map, with buttons that center
 * on the user's position, center on that location, or request a route between the two. onCreate
 * parses the location, inflates the layout, wires the buttons, forwards lifecycle calls to the
 * MapView and subscribes to network location updates. The map arrives later in onMapReady, which
 * adds the location's marker. Location callbacks keep lastLocation current for the position and
 * route buttons, and onPause unsubscribes so that onResume subscribes again. The activity passes
 * itself to DirectionsTask and implements drawRoutes and clearPolylines, which draw route
 * polylines and remove them.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.MapLocation;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.location.DirectionsTask;
import ve.jmtsolutiontechnologyca.veqr.location.Route;
import ve.jmtsolutiontechnologyca.veqr.location.RouteCallback;

/** Activity with map view. */
public class MapActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback, RouteCallback {

    /**
     * Parsed from the "point_map" extra in onCreate; every use checks it for null first.
     */
    private MapLocation pharmacy;

    /**
     * Non-null only while subscribed to updates; onPause resets it and onResume treats null as the
     * cue to subscribe.
     */
    private LocationManager locationManager;
    /**
     * Latest network fix, seeded from getLastKnownLocation and replaced by onLocationChanged; the
     * position and route buttons read it.
     */
    private Location lastLocation;

    /**
     * Assigned only in onMapReady, after getMapAsync in onCreate, so it is null before that
     * callback.
     */
    private GoogleMap map;
    private MapView mapView;

    private ImageButton myPosButton;
    /**
     * Holds the transparent label marker that drawRoutes places at a route's middle point; each
     * new label removes the previous one.
     */
    private Marker pharmacyMarker;

    // Polylines
    private List<Polyline> polylines = new ArrayList<>();

    /**
     * Adds a marker with the pharmacy icon at the position; when setCamera is true it also
     * animates the camera there at zoom 14.
     */
    private void addMarker(LatLng position, String title, String snippet, Boolean setCamera) {
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(new LatLng(position.latitude, position.longitude));

        markerOptions.title(title);
        markerOptions.snippet(snippet);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_ubicacion_farmacia_ico));

        map.addMarker(markerOptions);

        if (setCamera) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(position.latitude, position.longitude));
            builder.zoom(14);
            CameraPosition cameraPosition = builder.build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    // Utilities

    private void loadPointFromIntent(){
        // Fill point information
        pharmacy = AppUtils.parseMapLocation(getIntent().getStringExtra("point_map"));
    }

    /**
     * Reads the secure setting for the network provider; the position and route buttons both stop
     * here and show the settings dialog when it is off.
     */
    private Boolean isNetworkLocationEnabled() {
        return Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Also sets the content view, so it must run before any findViewById call, including the map
     * view lookup in onCreate.
     */
    private void setupButtons() {
        setContentView(R.layout.map_view);

        myPosButton = findViewById(R.id.myPos_imageButton);
        // The steps run in order: provider off opens the settings dialog; missing fine permission
        // requests both location permissions with code 104; otherwise the camera animates to the
        // known fix at zoom 14; with no fix yet, nothing happens.
        myPosButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (!isNetworkLocationEnabled()) {
                    showGpsDialog(getResources().getString(R.string.gps_state),
                        getResources().getString(R.string.gps_mypos_disable));
                    return;
                }

                if (ContextCompat.checkSelfPermission(MapActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Both branches issue the same request; its result arrives in
                    // onRequestPermissionsResult under code 104.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MapActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(MapActivity.this,
                            new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION }, 104);
                    } else {
                        ActivityCompat.requestPermissions(MapActivity.this,
                            new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION }, 104);
                    }
                } else if (lastLocation != null) {

                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    builder.zoom(14);
                    CameraPosition cameraPosition = builder.build();

                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });

        ImageButton drugPosImageButton = findViewById(R.id.drugPos_imageButton);
        // Centers on the loaded location at zoom 14; does nothing when none was parsed.
        drugPosImageButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (pharmacy != null) {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(new LatLng(pharmacy.position.latitude, pharmacy.position.longitude));
                    builder.zoom(14);

                    CameraPosition cameraPosition = builder.build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });

        ImageButton ruteImageButton = findViewById(R.id.rute_imageButton);
        // A route needs the provider on, a known fix and a location with a position; coordinates
        // are sent as "lat,lng" text, e.g. "10.5,-66.9".
        ruteImageButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isNetworkLocationEnabled()) {
                    showGpsDialog(getResources().getString(R.string.gps_state),
                        getResources().getString(R.string.gps_mypos_disable));
                    return;
                }

                if (lastLocation != null && pharmacy != null && pharmacy.position != null) {
                    // Compose origin and destination
                    String origin =
                        lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                    String destination =
                        pharmacy.position.latitude + "," + pharmacy.position.longitude;

                    try {
                        if (!origin.isEmpty() && !destination.isEmpty()) {
                            // Creating or starting the task can throw
                            // UnsupportedEncodingException; it is swallowed, so the tap then draws
                            // nothing.
                            new DirectionsTask(MapActivity.this, origin, destination).start();
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Do nothing
                    }
                }
            }
        });

        try {
            // Readies the maps library before the map is used; any failure is ignored.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns early on a finishing activity so no dialog is shown on a closing window; "Sí" opens
     * the system location settings, "No" only dismisses, and the dialog cannot be cancelled by
     * back or an outside tap.
     */
    private void showGpsDialog(String title, String message) {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setTitle(title);

        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Intent gpsOptionsIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);
                dialog.cancel();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs only with fine or coarse permission. It subscribes to network updates with a 0 ms
     * minimum interval and a 10 m minimum distance. Setting locationManager once subscribed keeps
     * onResume from subscribing again.
     */
    private void startLocationUpdates(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            // Network updates are requested only if the provider is enabled, but the last known
            // fix is read either way and may be null.
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager != null) {
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 10, this);
                    this.locationManager = manager;
                }

                lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // The icon switches only when a fix exists; otherwise it keeps its current image.
            if (lastLocation != null)
                this.myPosButton.setImageResource(R.drawable.ic_ubicacion_mia_ico);
        }

    }

    // Implemented interfaces
    @Override
    public void drawRoutes(List<Route> routes) {
        // Collects every point of every route into one bounds builder so the final camera move
        // fits all routes; building bounds with no points throws, so routes must hold at least one
        // point in total.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        PolylineOptions rectLine;
        for (Route route : routes) {
            String name = route.info.name;
            rectLine = new PolylineOptions();
            rectLine.clickable(true);
            // Each route becomes a clickable polyline 12 px wide in this color, and is stored in
            // polylines so clearPolylines can remove it.
            rectLine.color(Color.parseColor("#3bb5a6"));
            rectLine.width(12);
            for (int i = 0; i < route.points.size(); i++){
                rectLine.add(route.points.get(i));
                builder.include(route.points.get(i));
            }

            // Add polyline to map
            Polyline polyline =
                map.addPolyline(rectLine);
            // Add into list
            polylines.add(polyline);
            // Set clickable
            polyline.setClickable(true);

            // Add point name
            int middlePoint = route.points.size() / 2;
            // Middle index is size / 2, e.g. 5 points gives index 2 and 4 points also gives 2; the
            // previous label is removed, so after the loop only the last route keeps one.
            if (pharmacyMarker != null) pharmacyMarker.remove();

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(polyline.getPoints().get(middlePoint));
            markerOptions.title(name);
            // A transparent icon leaves only the info window with the route name visible at the
            // midpoint.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));

            pharmacyMarker = map.addMarker(markerOptions);
            pharmacyMarker.showInfoWindow();
        }

        // Fits all route points with 14 px of padding around the bounds.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 14);
        map.animateCamera(cu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the location is parsed before onMapReady can read it, setupButtons
        // sets the layout before the map view lookup, and startLocationUpdates runs last because
        // it changes myPosButton.
        super.onCreate(savedInstanceState);

        loadPointFromIntent();

        // Show buttons
        setupButtons();

        // The layout's map view is handed the lifecycle calls; the map itself arrives in
        // onMapReady.
        mapView = findViewById(R.id.map_view);
        // The map view needs the saved state before the map is requested; getMapAsync delivers it
        // to onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        startLocationUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        // The map view is stopped before the activity's own onStop.
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix for the buttons; a null location switches the icon to the not-found
        // image.
        lastLocation = location;

        if (location != null)
            myPosButton.setImageResource(R.drawable.ic_ubicacion_mia_ico);
        else
            myPosButton.setImageResource(R.drawable.ic_ubicacion_no_encontrada_ico);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        // Unsubscribes and clears locationManager so onResume subscribes again.
        mapView.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // setMyLocationEnabled needs fine permission, so the blue dot is turned off only when it
        // is granted; the icon changes only if a fix was ever known.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(false);

        if (lastLocation != null)
            myPosButton.setImageResource(R.drawable.ic_ubicacion_no_encontrada_ico);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Restores the blue dot but keeps the built-in button hidden, as myPosButton does that
        // job.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        if (lastLocation != null)
            myPosButton.setImageResource(R.drawable.ic_ubicacion_mia_ico);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only code 104, from the position button, is handled, and only the first result, coarse
        // location by the request order, is checked; startLocationUpdates accepts either
        // permission.
        if (requestCode != 104)
            return;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // After onCreate subscribed, locationManager is already set, so the first resume does not
        // subscribe twice.
        if (this.locationManager == null)
            startLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Store googlemap object
        this.map = googleMap;

        // The blue dot is shown only with fine permission; the built-in button is hidden in favor
        // of myPosButton.
        if (googleMap != null) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }

            // Tapping a route zooms to that route's own points with 14 px of padding and shows its
            // label again.
            map.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                @Override
                public void onPolylineClick(Polyline polyline) {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    List<LatLng> routePath = polyline.getPoints();
                    for (int i = 0; i < routePath.size(); i++)
                        builder.include(routePath.get(i));
                    if (pharmacyMarker != null) pharmacyMarker.showInfoWindow();

                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 14));
                }
            });
        }

        // Mark drug store
        if (pharmacy != null) {
            // Snippet reads like "Lat: 10.5, Lon: -66.9"; this branch reads pharmacy.position
            // without a null check.
            String pharmacyLocation = "Lat: " + pharmacy.position.latitude + ", Lon: " +
                pharmacy.position.longitude;
            addMarker(pharmacy.position, pharmacy.name, pharmacyLocation, true);
        }
    }

    @Override
    public void clearPolylines() {
        // Removes the lines from the map, but the list keeps the references, and later drawRoutes
        // calls append to it.
        if (this.polylines != null) {
            for (Polyline polyline : polylines)
                polyline.remove();
        }
    }
}
