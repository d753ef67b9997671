/*
 * Shows a server verification result for a scanned carnet, or for a cedula and plate typed by
 * hand, then stores a local registration record when the user confirms. onCreate loads the
 * register model from the local database, builds the screen and queues a verification request. The
 * request's background step posts credentials, identifiers and optional coordinates, and its UI
 * step fills the title, alert and HTML body from the JSON reply. The accept button checks the GPS
 * and network requirements in order, may detour through ExtraInfoActivity for answers, and ends in
 * saveRegistration, which writes the item and closes with RESULT_OK. The isManual flag chooses
 * between the typed-values path and the QR code path throughout.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class InfoChapaCedulaActivity extends AppCompatActivity implements BarcodeListener {

    /**
     * Loaded from the database in readIntentExtras; null means the register id no longer resolves,
     * and the screen closes at once.
     */
    private RegisterModel registerModel;
    /**
     * 1 when the cedula and plate were typed by hand; any other value, including the default 0,
     * means qrCode is used instead.
     */
    private int isManual;
    private TextView htmlText, alertText, titleText;
    private LinearLayout alertLayout;
    private RelativeLayout contentLayout;
    private ImageView alertImage;
    private ProgressBar loadingBar;
    /**
     * Set true by onRequestPermissionsResult so that the onResume following the permission dialog
     * does not restart location tracking; onResume clears it again.
     */
    private Boolean permissionGranted;
    /**
     * Created lazily by startLocationTracking; while it is null, no coordinates are sent or
     * stored.
     */
    private LocationTracker locationTracker;
    private String qrCode, cedula, plate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        // Checked before setupViews, which reads registerModel.type and config; returning here
        // keeps those reads from running on a null model.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        // The request tag joins a fixed prefix with the QR code, and the URL is the configured
        // service base plus the verification path.
        RequestManager.getInstance().enqueue(new ServiceRequest(new VerificationTask(), "InfoChapaCedula" + qrCode, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registrar/persona/verificar"));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    private void readIntentExtras() {
        qrCode = getIntent().getStringExtra("qr");
        cedula = getIntent().getStringExtra("cedula");
        plate = getIntent().getStringExtra("chapa");
        isManual = getIntent().getIntExtra("isManual", 0);
        permissionGranted = false;
        // The register id arrives as a string extra; whether this lookup finds a model decides in
        // onCreate if the screen continues.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
    }

    private void setupViews() {
        setContentView(R.layout.activity_info_chapa_cedula);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        final ImageView toolbarBack = findViewById(R.id.toolbar_back);
        final IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawable.setColor(getResources().getColor(R.color.textColor));
        iconDrawable.setSizeDp(36);
        toolbarBack.setImageDrawable(iconDrawable);
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        htmlText = findViewById(R.id.tvHTML);
        alertLayout = findViewById(R.id.llAlert);
        alertText = findViewById(R.id.tvAlert);
        titleText = findViewById(R.id.tvTilte);
        contentLayout = findViewById(R.id.rlContent);
        alertImage = findViewById(R.id.imgAlerta);
        loadingBar = findViewById(R.id.pb_load);
        htmlText.setMovementMethod(new ScrollingMovementMethod());
        final FloatingActionButton floatingAceptButton = findViewById(R.id.floatingAceptButton);
        final ColorStateList colorStateList;
        // Each register type has its own default tint, and type values other than 0, 1 or 2 fall
        // to the default branch; a non-empty config.cp overrides the tint and is parsed as a color
        // string such as "#FF0000" by Color.parseColor, which throws on malformed text.
        switch (registerModel.type) {
            case 0:
                colorStateList = registerModel.config.cp.isEmpty() ? ContextCompat.getColorStateList(this, R.color.global) : ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                break;
            case 1:
                colorStateList = registerModel.config.cp.isEmpty() ? ContextCompat.getColorStateList(this, R.color.personal) : ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                break;
            case 2:
                colorStateList = registerModel.config.cp.isEmpty() ? ContextCompat.getColorStateList(this, R.color.special) : ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                break;
            default:
                colorStateList = registerModel.config.cp.isEmpty() ? ContextCompat.getColorStateList(this, R.color.special_grupo) : ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                break;
        }
        floatingAceptButton.setBackgroundTintList(colorStateList);
        floatingAceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and only the first match acts: a GPS-required register
                // with no tracker yet starts tracking on that tap, so the user must tap again to
                // continue; a network-required register then blocks while offline.
                if (registerModel.config.gps == 1 && locationTracker == null) {
                    startLocationTracking();
                } else if (registerModel.config.red == 1 && !AppUtils.isNetworkAvailable(InfoChapaCedulaActivity.this)) {
                    AppUtils.showMessage(InfoChapaCedulaActivity.this, InfoChapaCedulaActivity.this.getString(R.string.network_connection_required));
                } else if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")) || (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))) {
                    final Intent intent = new Intent(InfoChapaCedulaActivity.this, ExtraInfoActivity.class);
                    // extraInfo wins over questions when both are present, as in the other
                    // scanners; is_questions is 0 for extraInfo and 1 for questions.
                    if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                        intent.putExtra("questions", registerModel.config.e);
                        intent.putExtra("is_questions", 0);
                    } else {
                        intent.putExtra("questions", registerModel.questions);
                        intent.putExtra("is_questions", 1);
                    }
                    intent.putExtra("register_id", registerModel.id);
                    // The cedula passed on is the typed one for manual entry; otherwise it is
                    // extracted from the QR code using the register configuration.
                    intent.putExtra("cedula", isManual == 1 ? cedula : AppUtils.extractCedula(qrCode, registerModel.config));
                    intent.putExtra("type", registerModel.type);
                    if (!registerModel.config.cp.isEmpty()) {
                        intent.putExtra("color", registerModel.config.cp);
                    }
                    // Request code 1909 is matched in onActivityResult, which either saves the
                    // answers or shows a message.
                    startActivityForResult(intent, 1909);
                } else {
                    // With no extra steps, the record is saved with an empty extra-info string,
                    // which saveRegistration treats as having no answers.
                    saveRegistration("");
                }
            }
        });
    }

    private void startLocationTracking() {
        // Stops any previous tracker before replacing it, so two trackers never run at once.
        if (locationTracker != null) locationTracker.stop();
        locationTracker = new LocationTracker(this);
        // A location is requested only from a tracker that is not yet ready.
        if (!locationTracker.isReady())
            locationTracker.requestLocation(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1909) {
            if (resultCode == RESULT_OK) {
                // Missing extras fall back to an empty string, which saveRegistration stores as
                // having no answers.
                String extraInfo = data.getExtras() != null ? data.getExtras().getString("extra_info") : "";
                saveRegistration(extraInfo);
            } else
                AppUtils.showMessage(this, getString(R.string.extra_info_need));
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed(), which finishes the screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Runs on the background thread of VerificationTask; params[0] is the URL given to the request
     * in onCreate.
     */
    private HttpResponse requestVerification(String... params) {
        final HashMap<String, String> urlParameters = new HashMap<>();
        // Both the screen name and the token use the session user id with a "P" prefix; for
        // example, user 42 gives screenname "P42".
        urlParameters.put("screenname", "P" + AppSession.getInstance().user.id);
        urlParameters.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        urlParameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
        urlParameters.put("id", registerModel.id);
        urlParameters.put("tipo", String.valueOf(registerModel.type));
        // Manual entry sends cedula and placa; a scan sends only the raw QR code as carnet.
        if (isManual == 1) {
            urlParameters.put("cedula", cedula);
            urlParameters.put("placa", plate);
        } else
            urlParameters.put("carnet", qrCode);
        // Coordinates are added only when a tracker exists and reports ready; otherwise the
        // request goes out without lat and lon.
        if (locationTracker != null && locationTracker.isReady()) {
            urlParameters.put("lat", String.valueOf(locationTracker.getLastLocation().getLatitude()));
            urlParameters.put("lon", String.valueOf(locationTracker.getLastLocation().getLongitude()));
        }
        // fecha reads the clock again, separately from current_timestamp.
        urlParameters.put("fecha", AppUtils.getCurrentTimestamp());
        return new HttpClient().post(params[0], urlParameters);
    }

    /**
     * Builds a RegisterItem2 from the local name record, the identifiers, optional answers and the
     * last location, stores it, notifies, and closes the screen; extraInfo is either a JSON array
     * string or empty.
     */
    private void saveRegistration(String extraInfo) {
        NameRecord nameRecord = null;
        if (isManual == 1)
            nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        else
            try {
                // Errors while extracting from the QR code are swallowed, leaving nameRecord null,
                // so the item is saved without a looked-up name.
                nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(AppUtils.extractCedula(qrCode, registerModel.config));
            } catch (Exception e) {
                //ignore
            }
        RegisterItem2 registerItem = new RegisterItem2();
        registerItem.date = AppUtils.getCurrentDate();
        // A found record supplies the name and cedula; the branches below then overwrite the
        // cedula with the typed or extracted value.
        if (nameRecord != null) {
            registerItem.name = nameRecord.name;
            registerItem.cedula = nameRecord.cedula;
        }
        if (isManual == 1) {
            registerItem.cedula = cedula;
            try {
                // Manual items store a JSON object with the plate under ch and any answers under
                // r, for example {"ch":"ABC123","r":[...]}.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ch", plate);
                if (extraInfo != null && !extraInfo.isEmpty()) {
                    // If the answers fail to parse as a JSON array, the exception skips the
                    // assignment below, so not even the plate is stored.
                    final JSONArray jsonArray = new JSONArray(extraInfo);
                    jsonObject.put("r", jsonArray);
                }
                registerItem.extraInfo = jsonObject.toString();
            } catch (Exception e) {
                //ignore
            }
        } else {
            // Scanned items keep the raw code as carnet and derive the cedula from it again;
            // unlike the lookup above, this extraction has no try block.
            registerItem.carnet = qrCode;
            registerItem.cedula = AppUtils.extractCedula(registerItem.carnet, registerModel.config);
            BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(qrCode, registerModel.config);
            // -1 is stored when findBarcodeInfo returns null.
            registerItem.barcodeType = barcodeInfo != null ? barcodeInfo.type : -1;
            try {
                // Scanned items get extra info only when answers exist, stored as {"r":[...]};
                // otherwise the field is left unset.
                if (extraInfo != null && !extraInfo.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray(extraInfo);
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("r", jsonArray);
                    registerItem.extraInfo = jsonObject.toString();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        registerItem.registerId = registerModel.id;
        registerItem.type = registerModel.type;
        // Uses the tracker's last fix, which may be null if none has arrived yet, in which case no
        // location is stored.
        if (locationTracker != null) {
            Location location = locationTracker.getLastLocation();
            if (location != null)
                registerItem.location = new LatLng(location.getLatitude(), location.getLongitude());
        }
        // Runs after both branches, so the stored name is always passed through WordUtils,
        // even when no record was found.
        registerItem.name = WordUtils.capitalizeFully(registerItem.name);
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(registerItem, 1);
        AppUtils.notifyRecordSaved(this);
        // RESULT_OK is set only here, after the item has been saved.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1113 is handled; other codes are ignored.
        switch (requestCode) {
            case 1113: {
                // Set whatever the outcome, so the next onResume skips restarting tracking whether
                // the permission was granted or denied.
                permissionGranted = true;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showMessage(this, getString(R.string.not_permission_granted));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts tracking for GPS-required registers, replacing the old tracker,
        // except for the resume right after a permission result.
        if (!permissionGranted && registerModel != null && registerModel.config.gps == 1)
            startLocationTracking();
        permissionGranted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any tracker created by startLocationTracking.
        if (locationTracker != null) locationTracker.stop();
    }

    /**
     * Required by BarcodeListener and left empty here.
     */
    @Override
    public void restartScanner() {
    }

    /**
     * Request task queued in onCreate: the background step posts the verification, and the UI step
     * either renders the reply or closes the screen.
     */
    private class VerificationTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... urls) {
            return requestVerification(urls);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask is called first, before any of the return paths below.
            super.finishTask();
            // An empty body means there is no reply to render: 426 asks for an update, 408 asks
            // for a faster network, 400 reports a service error, and any other code reports a
            // service or connection error depending on whether the device is online; the screen
            // then closes as cancelled.
            if (response.body.isEmpty()) {
                switch (response.statusCode) {
                    case 426:
                        AppUtils.showUpdateRequired(InfoChapaCedulaActivity.this);
                        break;
                    case 408:
                        AppUtils.showMessage(InfoChapaCedulaActivity.this, getString(R.string.network_fast_required));
                        break;
                    case 400:
                        AppUtils.showMessage(InfoChapaCedulaActivity.this, getString(R.string.connection_service_error));
                        break;
                    default:
                        final int resId = AppUtils.isNetworkAvailable(InfoChapaCedulaActivity.this) ? R.string.connection_service_error : R.string.network_connection_required;
                        AppUtils.showMessage(InfoChapaCedulaActivity.this, getString(resId));
                        break;
                }
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // With a body, only 200, 400 and 401 go on; for example, a 500 shows a service
                // error and closes the screen.
                if (response.statusCode != 200 && response.statusCode != 400 && response.statusCode != 401) {
                    AppUtils.showMessage(InfoChapaCedulaActivity.this, getString(R.string.service_error));
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                // A 401 with a body returns without touching the screen, so the loading bar stays
                // visible and the content stays hidden.
                if (response.statusCode == 401) {
                    return;
                }
                // The reply must hold ti, html and a, where a is itself a JSON string with cf
                // (alert background), ic (an IconResources.Icon name), ci (icon and text color)
                // and t (alert text); any missing key, bad color or unknown icon name lands in the
                // catch, which closes the screen.
                try {
                    final JSONObject jsonObject = new JSONObject(response.body);
                    // The loading bar is hidden only after the body has parsed as JSON.
                    loadingBar.setVisibility(View.GONE);
                    titleText.setText(Html.fromHtml(jsonObject.getString("ti")));
                    JSONObject jsonObject2 = new JSONObject(jsonObject.getString("a"));
                    Drawable drawable = alertLayout.getBackground();
                    DrawableCompat.setTint(drawable, Color.parseColor(jsonObject2.getString("cf")));
                    IconDrawable iconDrawable = new IconDrawable(InfoChapaCedulaActivity.this);
                    iconDrawable.setIcon(IconResources.Icon.valueOf(jsonObject2.getString("ic")));
                    iconDrawable.setColor(Color.parseColor(jsonObject2.getString("ci")));
                    iconDrawable.setSizeDp(25);
                    alertImage.setImageDrawable(iconDrawable);
                    alertText.setText(Html.fromHtml(jsonObject2.getString("t")));
                    alertText.setTextColor(Color.parseColor(jsonObject2.getString("ci")));
                    htmlText.setText(Html.fromHtml(jsonObject.getString("html")));
                    contentLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    AppUtils.showMessage(InfoChapaCedulaActivity.this, getString(R.string.service_error));
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }


}
