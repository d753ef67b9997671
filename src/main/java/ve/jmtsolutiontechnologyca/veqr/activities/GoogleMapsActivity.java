/*
 * Displays one point on a Google map. onCreate inflates the layout and requests the map
 * asynchronously; once onMapReady delivers it, the point is parsed from the "point_map" intent
 * string and marked. Any user touch resets the shared InactivityTimer, and the back arrow closes
 * the screen.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.MapLocation;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Shows the point passed in the "point_map" extra on a map.
 */
public class GoogleMapsActivity extends AppCompatActivity
        implements OnMapReadyCallback {

	/**
	 * Set only in onMapReady; addMarker dereferences it, so addMarker must not run before the map
	 * callback.
	 */
	private GoogleMap map;

	private void addMarker(LatLng point, String title) {
		GoogleMap map = this.map;
		MarkerOptions marker = new MarkerOptions();
		marker.position(point);
		marker.title(title);
		map.addMarker(marker);
		// moveCamera jumps without animation, so the point is centred at zoom level 14 in a single
		// step.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14.0f));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googlemaps);
		((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		ImageView back = (ImageView)findViewById(R.id.toolbar_back);
		back.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				GoogleMapsActivity.this.finish();
			}
		});
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch on this screen restarts the shared InactivityTimer instance.
		InactivityTimer.getInstance().reset();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		String extra = this.getIntent().getStringExtra("point_map");
		MapLocation location = AppUtils.parseMapLocation(extra);
		this.addMarker(location.position, location.name);
	}
}
