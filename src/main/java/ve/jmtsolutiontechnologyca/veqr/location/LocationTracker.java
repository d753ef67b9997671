/*
 * Tracks the device location for screens, holding the newest fix in lastLocation. Construction
 * queries the location service at once: it asks for permission when missing, registers this object
 * for updates and seeds lastLocation from a last known fix. After that, onLocationChanged replaces
 * the fix and the provider callbacks flip locationAvailable, which isReady() reports.
 * showGpsDisabledDialog points the user to the system location settings and runs a callback when
 * it closes, and stop() ends the updates. Though it extends Service, it takes its Context in the
 * constructor and onBind returns null.
 */
package ve.jmtsolutiontechnologyca.veqr.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.RefreshCallback;

/**
 * Reads the last known location from the network provider first, then from GPS, and keeps it
 * current through location callbacks. Screens check isReady() and, when it is false, call
 * requestLocation(activity) to ask the user for what is missing.
 */
public class LocationTracker extends Service implements LocationListener
{
    /**
     * Must be an Activity whenever the permission is missing, because requestLocation() casts it.
     * It also hosts the dialog and starts the settings screen.
     */
    private final Context context;

    /**
     * Snapshots taken in requestLocation(). The provider callbacks never update them; they change
     * only locationAvailable.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set true in requestLocation() when either provider is on. onProviderDisabled sets it false
     * when any one provider turns off, even if the other is still on.
     */
    boolean locationAvailable = false;

    Location lastLocation;

    /**
     * Cached coordinates: 0.0 until a fix is seen, and refreshed from lastLocation by the getters.
     */
    double latitude;
    double longitude;

    protected LocationManager locationManager;

    /**
     * At most one dialog is kept; showGpsDisabledDialog replaces it and dismissDialog closes it.
     */
    AlertDialog gpsDialog;


    public LocationTracker(Context context)
    {
        this.context = context;
        // Runs the provider query at once, so creating a tracker may already show the permission
        // prompt and register for updates.
        requestLocation();
    }

    public Location requestLocation()
    {
        try
        {
            this.locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            // Status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled)
            {
                this.locationAvailable = true;

                if (networkEnabled)
                {
                    // requestPermissions only starts the prompt and returns. The update request
                    // that follows still runs without the permission, and its SecurityException is
                    // caught at the end, leaving lastLocation null.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1113);
                        } else {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1113);
                        }
                    }

                    // Updates arrive at most once a minute (60000 ms) and only after a move of 10
                    // metres, with this tracker as the listener.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
                    Log.d("Network", "Network");

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (lastLocation != null) {

                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }

                // Fall back to the GPS provider when the network gave no location
                if (gpsEnabled && lastLocation == null)
                {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
                    Log.d("GPS Enabled", "GPS Enabled");

                    if (locationManager != null)
                    {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (lastLocation != null)
                        {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing permission, is only printed. The method then
            // returns whatever lastLocation already held.
            e.printStackTrace();
        }

        return lastLocation;
    }

    public void showGpsDisabledDialog(final RefreshCallback callback)
    {
        if(gpsDialog != null && gpsDialog.isShowing())
        {
            // Dismissing the old dialog fires that dialog's own dismiss listener, so the previous
            // callback runs before the new dialog appears.
            gpsDialog.dismiss();
        }

        gpsDialog = new AlertDialog.Builder(context).create();

        gpsDialog.setTitle(context.getString(R.string.gps_state));
        gpsDialog.setMessage(context.getString(R.string.gps_disable));

        gpsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Configuración",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });

        gpsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        // Either button closes the dialog, as do back and dismissDialog(), so the callback runs
        // however the dialog closes. With the settings button, that means as soon as the settings
        // screen opens, not when the user comes back.
        gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(callback != null) {
                    callback.refresh();
                }
            }
        });

        gpsDialog.show();
    }


    public double getLatitude()
    {
        // Reads through to the newest fix when there is one; otherwise it returns the cached
        // value, which is 0.0 before any fix.
        if (lastLocation != null)
        {
            latitude = lastLocation.getLatitude();
        }

        return latitude;
    }

    public double getLongitude()
    {
        if (lastLocation != null)
        {
            longitude = lastLocation.getLongitude();
        }

        return longitude;
    }


    /**
     * Whether a location provider is switched on, so a location can be had.
     */
    public boolean isReady()
    {
        return locationAvailable;
    }

    /**
     * The latest fix, or null if none arrived yet.
     */
    public Location getLastLocation()
    {
        return lastLocation;
    }

    /**
     * Asks the user for what is missing: the location permission (the answer reaches the
     * activity with request code 1113) and, while every provider is off, the GPS dialog. When
     * that dialog closes, an activity that implements BarcodeListener gets restartScanner(), so a
     * scanner paused while waiting goes on.
     */
    public void requestLocation(final Activity activity)
    {
        // This method only asks the user; it neither re-reads the providers nor registers for
        // updates.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1113);
        }
        // Relies on locationAvailable as last set by requestLocation() or by the provider
        // callbacks.
        if (!locationAvailable) {
            showGpsDisabledDialog(new RefreshCallback() {
                @Override
                public void refresh() {
                    if (activity instanceof BarcodeListener) {
                        ((BarcodeListener) activity).restartScanner();
                    }
                }
            });
        }
    }

    /**
     * Stops the location updates; the tracker is not used again.
     */
    public void stop()
    {
        if (locationManager != null)
        {
            // One removeUpdates call covers both providers, since both were registered with this
            // same listener.
            locationManager.removeUpdates(this);
        }
    }

    public void dismissDialog()
    {
        if(gpsDialog != null && gpsDialog.isShowing())
        {
            gpsDialog.dismiss();
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // No binding interface is offered.
        return null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Only lastLocation changes here; latitude and longitude catch up when their getters are
        // called.
        lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        locationAvailable = false;
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        locationAvailable = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }
}
