/*
 * Shows one person's voter-registry lookup result, received as a JSON string extra, and picks one
 * of three panels from two flags in it. onCreate reads the extra, inflates the layout and binds
 * the views, then fills them, so populateData depends on the fields initViews sets. A valid,
 * registered record fills the detail panel and keeps the center's name and coordinates, which a
 * tap on the address later sends to the map screen. The toolbar back icon, the floating button and
 * the system back key all finish with RESULT_OK, and any user touch resets the shared inactivity
 * timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.cne;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.GoogleMapsActivity;
import ve.jmtsolutiontechnologyca.veqr.model.MapLocation;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import org.apache.commons.lang3.text.WordUtils;

public class CNEActivity extends AppCompatActivity {

    /**
     * Raw JSON from the launching intent; when it is null or empty, populateData changes nothing
     * and the layout keeps its default visibility.
     */
    private String jsonData;
    private TextView textCedula;
    private TextView textName;
    private TextView textSector;
    private TextView textRegion;
    private TextView textCenter;
    private TextView textState;
    private TextView textMunicipality;
    private TextView textCity;
    private TextView textAddress;
    private LinearLayout sectorLayout;

    private LinearLayout contentLayout;
    private LinearLayout notRegisteredLayout;
    private LinearLayout notVotingLayout;

    /**
     * Stays null when the center has no usable coordinates, which makes the address tap do
     * nothing.
     */
    private LatLng location;
    private String centerName;

    /**
     * Panel choice: "valido" equal to 1 shows the detail panel, any other value shows the
     * not-registered panel; inside a valid record, "inscrito" equal to 1 fills the center fields,
     * otherwise the not-voting panel replaces the details. A missing key or a value of the wrong
     * type throws JSONException and ends parsing at that point.
     */
    private void populateData() {
        if (jsonData != null && !jsonData.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonData);
                int voting_center = json.getInt("inscrito");
                int vote = json.getInt("valido");
                String cedula = json.getString("cedula");
                String name = WordUtils.capitalizeFully(json.getString("nombres"));
                textCedula.setText(cedula);
                textName.setText(name);

                // Only the exact value 1 counts, so 0 or 2 both lead to the not-registered panel.
                if (1 == vote) {
                    notRegisteredLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    notVotingLayout.setVisibility(View.GONE);

                    if (1 == voting_center) {
                        String sector = json.getString("sector");
                        String region = json.getString("cv_region");
                        centerName = json.getString("cv_nombre");
                        String state = json.getString("cv_estado");
                        String municipality = json.getString("cv_municipio");
                        String parish = json.getString("cv_parroquia");
                        String address = json.getString("cv_dir");
                        Double lat = json.getDouble("cv_lat");
                        Double lon = json.getDouble("cv_long");

                        // A coordinate of exactly zero on either axis is read as absent; for
                        // example lat 10.5 with lon 0.0 leaves location null.
                        if ((0.0d != lat) && (0.0d != lon)) {
                            location = new LatLng(lat, lon);
                        } else
                            location = null;

                        // An empty sector hides the whole sector row, and the region text is then
                        // left unset as well.
                        if (sector.isEmpty()) {
                            sectorLayout.setVisibility(View.GONE);
                        } else {
                            textSector.setText(sector);
                            textRegion.setText(region);
                        }

                        textCenter.setText(centerName);
                        textState.setText(state);
                        textMunicipality.setText(municipality);
                        textCity.setText(parish);
                        textAddress.setText(address);

                    } else {
                        // The name and cedula set above are still written before this panel
                        // switch.
                        notVotingLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                        notRegisteredLayout.setVisibility(View.GONE);
                    }
                } else {
                    contentLayout.setVisibility(View.GONE);
                    notRegisteredLayout.setVisibility(View.VISIBLE);
                    notVotingLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Any fields already set before the failing key keep their values, and the panels
                // keep whatever visibility they had.
                Toast.makeText(this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The launching activity must put the JSON under the key "jsonForShow".
     */
    private void readJsonExtra() {
        jsonData = getIntent().getStringExtra("jsonForShow");
    }

    /**
     * Sets the content view, so it must run before any findViewById call and before populateData.
     */
    private void initViews() {
        setContentView(R.layout.cne_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView backBtn = (ImageView) findViewById(R.id.toolbar_back);
        backBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Both the back icon and the floating button close the screen with the same
                // RESULT_OK result.
                setResult(Activity.RESULT_OK);
                CNEActivity.this.finish();
            }
        });
        FloatingActionButton action = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        action.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(Activity.RESULT_OK);
                CNEActivity.this.finish();
            }
        });

        textCedula = (TextView) findViewById(R.id.textView_cedula);
        textName = (TextView) findViewById(R.id.textView_name);
        textSector = (TextView) findViewById(R.id.textView_sector);
        textRegion = (TextView) findViewById(R.id.textView_region);
        textCenter = (TextView) findViewById(R.id.textView_centro);
        textState = (TextView) findViewById(R.id.textView_state);
        textMunicipality = (TextView) findViewById(R.id.textView_municipality);
        textCity = (TextView) findViewById(R.id.textView_city);
        textAddress = (TextView) findViewById(R.id.textView_address);

        sectorLayout = (LinearLayout) findViewById(R.id.sector_lay);
        // The tap opens the map only after populateData stored a non-zero location; the center
        // name and position travel as one MapLocation serialized to JSON under "point_map".
        textAddress.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (null != location) {
                    Intent intent = new Intent(CNEActivity.this, GoogleMapsActivity.class);
                    MapLocation item = new MapLocation();
                    item.name = centerName;
                    item.position = location;
                    intent.putExtra("point_map", item.toJson());
                    CNEActivity.this.startActivity(intent);
                }
            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.content_data);
        notRegisteredLayout = (LinearLayout) findViewById(R.id.not_in_register);
        notVotingLayout = (LinearLayout) findViewById(R.id.not_voting);
    }

    /**
     * Behaves like the toolbar back icon, so the caller gets RESULT_OK whichever way the screen is
     * left.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        CNEActivity.this.finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Restart the inactivity timeout on any user interaction
        InactivityTimer.getInstance().reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reading the extra, binding views and filling them must happen in this order, because
        // each step uses the fields set by the one before.
        super.onCreate(savedInstanceState);
        readJsonExtra();
        initViews();
        populateData();
    }
}
