/*
 * Shows a lookup result that arrives as a JSON string extra. onCreate runs readExtras, setupViews
 * and showData in that order: the string must be read and the views bound before showData parses
 * it and fills the text fields. Two integer flags in the JSON pick which of three layouts is
 * visible: the data panel, the not-registered panel or the not-in-constituyente panel. The
 * center's name and coordinates are kept in fields so that tapping the address can open a map
 * activity with them.
 */
package ve.jmtsolutiontechnologyca.veqr.Activities.Special;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.NamedLocation;

public class CNEActivity extends AppCompatActivity{
	LinearLayout notInRegisterLayout;
	LinearLayout notInConstituyenteLayout;
	/**
	 * Raw JSON from the launching intent; showData parses it.
	 */
	String jsonForShow;
	
	TextView cedulaText;
	TextView nameText;
	TextView sectorText;
	TextView regionText;
	TextView centroText;
	TextView stateText;
	TextView municipalityText;
	TextView cityText;
	TextView addressText;
	LinearLayout sectorLayout;
	/**
	 * Stays null until showData finds non-zero coordinates; the address click handler opens the
	 * map only when this is set.
	 */
	LatLng location;
	/**
	 * Set in showData and sent with location as the name of the map point.
	 */
	String centerName;
	LinearLayout contentLayout;
	
	private void readExtras() {
		Intent intent = getIntent();
		jsonForShow = intent.getStringExtra("jsonForShow");
	}
	
	/**
	 * Must run before showData, since showData writes into the views bound here.
	 */
	private void setupViews() {
		setContentView(R.layout.cne_view);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
		ImageView back = (ImageView)findViewById(R.id.toolbar_back);
		back.setOnClickListener(
    		new View.OnClickListener() {
	
	    		@Override
	    		public void onClick(View v) {
	    			finish();
	    		}
	    	}
		);
		
		// Closes the screen, just like the toolbar back arrow.
		FloatingActionButton floating = (FloatingActionButton)findViewById(R.id.floatingAddButton);
		floating.setOnClickListener(
			new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					finish();
				}
			}
		);
		
		cedulaText = (TextView)findViewById(R.id.textView_cedula);
		nameText = (TextView)findViewById(R.id.textView_name);
		sectorText = (TextView)findViewById(R.id.textView_sector);
		regionText = (TextView)findViewById(R.id.textView_region);
		centroText = (TextView)findViewById(R.id.textView_centro);
		stateText = (TextView)findViewById(R.id.textView_state);
		municipalityText = (TextView)findViewById(R.id.textView_municipality);
		cityText = (TextView)findViewById(R.id.textView_city);
		addressText = (TextView)findViewById(R.id.textView_address);
		sectorLayout = (LinearLayout)findViewById(R.id.sector_lay);
		
		// The listener reads location and centerName when tapped, not now, so it sees the values
		// that showData sets later.
		addressText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(location!=null){
					// Implicit intent by action string; the NamedLocation is serialized with
					// toJson and passed as the "point_map" extra.
					Intent intent = new Intent("veqr.GoogleMapsActivity");
					NamedLocation namedLocation = new NamedLocation();
					namedLocation.name = centerName;
					namedLocation.position = location;
					intent.putExtra("point_map", namedLocation.toJson());
					startActivity(intent);
				}
			}
		});
		
		contentLayout = (LinearLayout)findViewById(R.id.content_data);
		notInRegisterLayout = (LinearLayout)findViewById(R.id.not_in_register);
		notInConstituyenteLayout = (LinearLayout)findViewById(R.id.not_in_constituyente);
	}
	
	private void showData() {
		// An empty string leaves every view as the layout defines it.
		if(!jsonForShow.isEmpty()){
			try {
				JSONObject jsonObject = new JSONObject(jsonForShow);
				int inscrito = jsonObject.getInt("inscrito");
				int valido = jsonObject.getInt("valido");
				String cedula = jsonObject.getString("cedula");
				String nombres = org.apache.a.a.a.a.a(jsonObject.getString("nombres"));
				
				cedulaText.setText(cedula);
				nameText.setText(nombres);
				
				// valido selects between the panels, and inscrito is checked only when valido is
				// 1. For example, valido 1 with inscrito 0 shows only the not-in-constituyente
				// panel, because the else branch below overrides the visibility set just above.
				if(valido==1){
					notInRegisterLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					notInConstituyenteLayout.setVisibility(View.GONE);
					if(inscrito==1){
						String sectorString = jsonObject.getString("sector");
						
						String regionString = jsonObject.getString("cv_region");
						centerName = jsonObject.getString("cv_nombre");
						String stateString = jsonObject.getString("cv_estado");
						String municipalityString = jsonObject.getString("cv_municipio");
						String cityString = jsonObject.getString("cv_parroquia");
						String addressString = jsonObject.getString("cv_dir");
						Double latitude = jsonObject.getDouble("cv_lat");
						Double longitude = jsonObject.getDouble("cv_long");
						// A zero in either coordinate is treated as no location. For example, lat
						// 10.5 with long 0 leaves location null, and tapping the address then does
						// nothing.
						if(latitude!=0 && longitude!=0){
							location = new LatLng(latitude, longitude);
						} else {
							location = null;
						}
						
						// With an empty sector, the whole sector layout is hidden and the region
						// text is not set.
						if(sectorString.isEmpty()) {
							sectorLayout.setVisibility(View.GONE);
						} else {
							sectorText.setText(sectorString);
							regionText.setText(regionString);
						}
						centroText.setText(centerName);
						stateText.setText(stateString);
						municipalityText.setText(municipalityString);
						cityText.setText(cityString);
						addressText.setText(addressString);
					} else {
						notInConstituyenteLayout.setVisibility(View.VISIBLE);
						contentLayout.setVisibility(View.GONE);
						notInRegisterLayout.setVisibility(View.GONE);
					}
				} else {
					contentLayout.setVisibility(View.GONE);
					notInRegisterLayout.setVisibility(View.VISIBLE);
					notInConstituyenteLayout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				Toast.makeText(CNEActivity.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: extras first, then views, then data.
		readExtras();
		setupViews();
		showData();
	}
}
