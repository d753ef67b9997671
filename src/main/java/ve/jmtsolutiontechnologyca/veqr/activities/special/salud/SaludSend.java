/*
 * Shows a summary of the session person and the drugs in DrugCart, and on confirmation stores them
 * as one RegisterItem2 in the local database for later upload. The drug list, the phone if one is
 * set, and, when the register config gps is 1, the tracked location are packed into the item, and
 * the upload service is started if UploadState reports it is not running. On success the activity
 * returns RESULT_OK and closes. For gps registers, location tracking starts in onResume until a
 * permission result for request code 1113 arrives.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import org.apache.commons.lang3.text.WordUtils;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DrugCart;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class SaludSend extends AppCompatActivity implements BarcodeListener {
    private TextView nameView;
    private TextView cedulaView;
    private TextView dataView;
    private TextView descriptionView;
    private TextView titleView;
    private LocationTracker locationTracker;
    private RegisterModel registerModel;
    /**
     * Set to false on load and to true once any result for request 1113 arrives, granted or not;
     * onResume starts tracking only while it is false.
     */
    private Boolean permissionGranted;

    private void startLocationTracking() {
        // Any earlier tracker is stopped before being replaced, so repeated onResume calls keep
        // only one tracker running.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        locationTracker = new LocationTracker(this);
        // Asks for location only when the new tracker has no fix ready.
        if (!locationTracker.isReady()) {
            locationTracker.requestLocation(this);
        }
    }

    private void sendDrugList() {
        // For gps registers without a ready fix, this asks for location and returns without
        // saving, so the user must press continue again once a fix is available.
        if (registerModel != null && registerModel.config.gps == 1 && !locationTracker.isReady()) {
            locationTracker.requestLocation(this);
            return;
        }
        RegisterItem2 item = new RegisterItem2();
        item.registerId = registerModel.id;
        item.cedula = Session.getInstance().user.cedula;
        item.carnet = Session.getInstance().user.carnet;
        item.date = AppUtils.getCurrentDate();
        // The extra info is an object with telf (left out when the phone is empty) and m, the drug
        // array; for example, a drug with esencialId 5, comercialId 0, an empty code and quantity
        // 2 becomes {"e_id":5,"t":2}.
        JSONObject jsonObject = new JSONObject();
        try {
            if (!Session.getInstance().user.phone.isEmpty()) {
                jsonObject.put("telf", Session.getInstance().user.phone);
            }
            JSONArray drugArray = new JSONArray();
            for (int i = 0; i < DrugCart.getInstance().drugs.size(); i++) {
                Drug drug = DrugCart.getInstance().drugs.get(i);
                JSONObject drugJson = new JSONObject();
                // Zero ids and empty codes are left out of each drug entry, but the quantity t is
                // always written.
                if (drug.esencialId != 0) {
                    drugJson.put("e_id", drug.esencialId);
                }
                if (drug.comercialId != 0) {
                    drugJson.put("c_id", drug.comercialId);
                }
                if (!drug.code.isEmpty()) {
                    drugJson.put("c", drug.code);
                }
                drugJson.put("t", drug.quantity);
                drugArray.put(drugJson);
            }
            jsonObject.put("m", drugArray);
        } catch (JSONException ignored) {
        }
        item.extraInfo = jsonObject.toString();
        // Location is attached only for gps registers, using the tracker's current latitude and
        // longitude.
        if (registerModel.config.gps == 1 && locationTracker != null) {
            LatLng latLng = new LatLng(locationTracker.getLatitude(), locationTracker.getLongitude());
            item.location = latLng;
            Log.e("latLong", latLng.latitude + ", " + latLng.longitude);
        }
        // The item is stored locally first; sending it is left to uploadService.
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(item, 1);
        // The upload service is started only when UploadState reports it is not running.
        if (!UploadState.getInstance().running) {
            startService(new Intent(this, uploadService.class));
        }
        AppUtils.showMessage(this, getString(R.string.drug_list_add));
        // RESULT_OK tells the launching activity that the list was saved.
        setResult(-1);
        finish();
    }

    private void populateViews() {
        // The name can still be empty, for example when the background name lookup started in
        // SaludQR has not answered, and then its view is hidden.
        if (Session.getInstance().user.name.isEmpty()) {
            nameView.setVisibility(View.GONE);
        } else {
            // capitalizeFully lowercases each word and capitalises its first letter, so an
            // all-caps name is shown in title case.
            nameView.setText(WordUtils.capitalizeFully(Session.getInstance().user.name));
        }
        cedulaView.setText(Session.getInstance().user.cedula);
        String dataHtml = "";
        for (int i = 0; i < DrugCart.getInstance().drugs.size(); i++) {
            Drug drug = DrugCart.getInstance().drugs.get(i);
            String name = drug.comercialNombre;
            // A drug without a commercial name is listed by its code.
            if (name.isEmpty()) {
                name = drug.code;
            }
            // For quantity 2 and name "X" this adds "<b>2</b>&emsp;X<br><br>".
            dataHtml = dataHtml.concat("<b>" + drug.quantity + "</b>&emsp;" + name + "<br><br>");
        }
        dataView.setText(Html.fromHtml(dataHtml));
        // The description text depends on whether the register id equals the s_sal_r string.
        if (registerModel.id.contentEquals(getString(R.string.s_sal_r))) {
            descriptionView.setText(getString(R.string.drug_send_descrip_register));
        } else {
            descriptionView.setText(getString(R.string.drug_send_descrip_entrega));
        }
        titleView.setText(registerModel.title);
    }

    private void loadRegisterModel() {
        // Reset here because onResume unboxes this Boolean, and onCreate always runs before
        // onResume, even when the model turns out to be missing.
        permissionGranted = Boolean.valueOf(false);
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    private void setupViews() {
        setContentView(R.layout.salud_resume_send);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");
        ((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                SaludSend.this.finish();
            }
        });
        ((FloatingActionButton) findViewById(R.id.button_continue)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                SaludSend.this.sendDrugList();
            }
        });
        nameView = findViewById(R.id.textView_name);
        cedulaView = findViewById(R.id.textView_cedula);
        dataView = findViewById(R.id.textView_data);
        titleView = findViewById(R.id.textView_title);
        descriptionView = findViewById(R.id.textView_description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadRegisterModel();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        populateViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result for 1113 sets the flag, so tracking is not restarted on later resumes; a
        // denial, meaning an empty result or a first result other than PERMISSION_GRANTED (0),
        // also shows a message.
        if (requestCode == 1113) {
            permissionGranted = Boolean.valueOf(true);
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking restarts on each resume only for gps registers whose permission result has not
        // yet arrived.
        if (!permissionGranted && registerModel != null && registerModel.config.gps == 1) {
            startLocationTracking();
        }
    }

    @Override
    protected void onDestroy() {
        // The tracker is stopped before super.onDestroy so location requests end with the
        // activity.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {
    }
}
