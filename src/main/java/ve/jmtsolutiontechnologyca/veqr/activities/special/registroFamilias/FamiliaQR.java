/*
 * Turns a scanned or typed code into a family head for a special register and then hands off to
 * FamiliaSelectQR. Camera results go from onBarcodeScanned to handleBarcode and then
 * processScannedCode. Manual entries come back through onActivityResult. Either way the code finds
 * a stored head, shows a confirmation dialog, or records the person as their own head and queues
 * that entry for upload. The Session singleton's user is replaced on each scan and is read by the
 * dialogs and by both background tasks. The familyHead field carries the result to the selection
 * screen. The register model must be loaded before the views and the scanner are built.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import thirdparty.html.HtmlParser;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class FamiliaQR extends AppCompatActivity implements ScanCallback, BarcodeListener {

    /**
     * Loaded in onCreate from the intent extra "registerModelId". When it is null, the screen
     * closes and no views are set up.
     */
    private RegisterModel registerModel;
    /**
     * Head for the current scan, passed to selection as "jefeFamilia". A null DAO lookup result
     * means no head was found, and showConfirmDialog rebuilds it from the session user.
     */
    private FamilyHead familyHead;
    /**
     * Most recent confirmation dialog. onResume leaves the scanner paused while it is showing.
     */
    private AlertDialog dialog;
    private ScannerController scanner;
    private ImageButton manualScanButton;
    private LocationTracker locationTracker;
    /**
     * Set to true by the 1113 permission result, whether the permission was granted or denied, and
     * cleared at the end of every onResume. The resume right after a permission answer therefore
     * does not restart location tracking.
     */
    private Boolean permissionGranted;
    /**
     * Name record from the last loadPersonName call. NameLookupTask fills it in and stores it when
     * the server returns a name.
     */
    private NameRecord foundMember;

    //region Service calls
    private HttpResponse sendServiceRequest(String function) {
        // Every request identifies the app user with a "P" prefix, a generated token and the
        // current timestamp. Endpoint-specific fields are chosen by the URL suffix, and any other
        // path sends only these three fields.
        HashMap<String, String> fields = new HashMap<>();
        fields.put("screenname", "P" + AppSession.getInstance().user.id);
        fields.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        fields.put("current_timestamp", AppUtils.getCurrentTimestamp());
        // These values are read from the Session user when the task runs, not when it is queued,
        // so a newer scan changes what is sent.
        if (function.endsWith("registro/especial/obtener/nombres")) {
            fields.put("cedula", Session.getInstance().user.cedula);
            fields.put("carnet", Session.getInstance().user.carnet);
            fields.put("rid", registerModel.id);
        } else if (function.endsWith("registro/especial/validar/registro")) {
            fields.put("id", registerModel.id);
            fields.put("cedula", Session.getInstance().user.cedula);
            fields.put("datos", Session.getInstance().user.cedula);
        }
        // Blocking network call; it is only reached from the tasks' doInBackground.
        return new HttpClient().post(function, fields);
    }
    //endregion

    //region Helpers
    private void processScannedCode(String code) {
        // A fresh ScannedPerson for each scan, so the name and cedula of the previous person are
        // not carried over.
        Session.getInstance().user = new ScannedPerson();
        // Codes longer than 9 characters are treated as full card content, and the cedula is
        // extracted according to the register config. Shorter codes are the cedula itself, so
        // "12345678" (8 characters) is used as is.
        if (code.length() > 9) {
            Session.getInstance().user.cedula = AppUtils.extractCedula(code, registerModel.config);
        } else {
            Session.getInstance().user.cedula = code;
        }
        // The carnet always keeps the whole code as scanned.
        Session.getInstance().user.carnet = code;
        // A cached name is set immediately. Otherwise a lookup is only queued, so the name may
        // still be null when the dialog or entry below is built.
        loadPersonName(Session.getInstance().user.cedula);
        // A stored head with this cedula skips every dialog and goes straight to selection.
        familyHead = DatabaseProvider.getInstance(this).getDao().findFamilyHead(registerModel.id, Session.getInstance().user.cedula);
        if (familyHead != null) {
            openFamilySelect();
            return;
        }
        int status = 0;
        // A hit here means the person is already linked to another head, which leads to the type 3
        // alert dialog.
        familyHead = DatabaseProvider.getInstance(this).getDao().findHeadByCarnet(registerModel.id, Session.getInstance().user.cedula);
        if (familyHead != null) {
            status = 3;
        }
        // Only the register whose id equals R.string.familia asks for confirmation. Any other
        // register records the person at once as their own head.
        if (registerModel.id.contentEquals(getString(R.string.familia))) {
            if (status == 0) {
                // The code argument is only used by the type 3 message, so it does not affect this
                // type 0 dialog.
                showConfirmDialog(0, AppUtils.extractCedula(code, registerModel.config), "");
            } else if (status == 3) {
                showConfirmDialog(3, AppUtils.extractCedula(code, registerModel.config), "");
            }
        } else {
            // The person is their own head: cedula and headCedula are equal, and code and headCode
            // are both the carnet.
            FamilyMember entry = new FamilyMember();
            entry.registerId = registerModel.id;
            entry.cedula = Session.getInstance().user.cedula;
            entry.headCedula = Session.getInstance().user.cedula;
            entry.headCode = Session.getInstance().user.carnet;
            entry.code = Session.getInstance().user.carnet;
            entry.registerType = registerModel.type;
            entry.name = Session.getInstance().user.name;
            entry.headName = Session.getInstance().user.name;
            entry.date = AppUtils.getCurrentDate();
            // A location is attached only when a tracker exists and has a last fix; otherwise the
            // entry is saved without one.
            if (locationTracker != null) {
                Location location = locationTracker.getLastLocation();
                if (location != null) {
                    entry.location = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
            // A minimal head with just name and cedula for the selection screen. The name is null
            // if the lookup is still pending.
            familyHead = new FamilyHead();
            familyHead.name = Session.getInstance().user.name;
            familyHead.cedula = Session.getInstance().user.cedula;
            // The entry is saved locally first and then queued with 1. The upload service is
            // started only when UploadState says it is not already running.
            DatabaseProvider.getInstance(this).getDao().insertFamilyMember(entry);
            DatabaseProvider.getInstance(this).getDao().queueForUpload(entry, 1);
            if (!UploadState.getInstance().running) {
                Intent intent = new Intent(veQrApp.getAppContext(), uploadService.class);
                veQrApp.getAppContext().startService(intent);
            }
            openFamilySelect();
        }
    }

    private void startLocationTracking() {
        // The previous tracker is stopped so that two trackers never run at once.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        locationTracker = new LocationTracker(this);
        // While no fix is available, the loading overlay is shown and a location is requested with
        // this activity passed in.
        if (!locationTracker.isReady()) {
            scanner.showLoading();
            locationTracker.requestLocation(this);
        }
    }

    private void loadPersonName(String personId) {
        // Resolution order: a local record with a non-empty name is used immediately. Without one,
        // and only when the network is available, NameLookupTask is queued. Offline with no
        // record, the name stays unset.
        foundMember = DatabaseProvider.getInstance(this).getDao().findNameRecord(personId);
        if (foundMember == null || foundMember.name.isEmpty()) {
            if (AppUtils.isNetworkAvailable(this)) {
                // The request key combines "obtenerName" with the cedula, for example
                // "obtenerName12345678".
                RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(),
                        "obtenerName" + Session.getInstance().user.cedula,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"));
            }
        } else if (foundMember != null && !foundMember.name.isEmpty()) {
            Session.getInstance().user.name = foundMember.name;
        }
    }

    private void handleBarcode(String barcode) {
        // The model can be null here if this is reached after onCreate gave up, so the scan is
        // rejected and the screen closes.
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        // All spaces are removed before validation, so "1234 5678" becomes "12345678".
        barcode = barcode.replace(" ", "");
        RegisterConfigModel config = registerModel.config;
        // On GPS registers without a tracker, this scan is dropped and tracking starts; the user
        // has to scan again.
        if (config.gps == 1) {
            if (locationTracker == null) {
                startLocationTracking();
                return;
            }
        }

        // Invalid codes hide the loading overlay so the next scan can be read.
        if (AppUtils.isValidBarcode(barcode, config)) {
            processScannedCode(barcode);
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            scanner.hideLoading();
        }
    }

    private void openFamilySelect() {
        Intent intent = new Intent(this, FamiliaSelectQR.class);
        intent.putExtra("registerModelId", registerModel.id);
        intent.putExtra("jefeFamilia", familyHead);
        // This screen stays under selection and closes when selection returns RESULT_OK (573).
        startActivityForResult(intent, 573);
        // Loading is hidden after launch, so the scanner is usable again if selection returns
        // without RESULT_OK.
        scanner.hideLoading();
    }
    //endregion

    //region Lifecycle
    @Override
    public void onResume() {
        super.onResume();
        // An open confirmation dialog keeps the scanner paused, so new scans cannot overlap it.
        if (dialog == null || !dialog.isShowing()) {
            scanner.resume();
        }

        // GPS registers restart location tracking on every resume except the one directly after a
        // permission answer.
        if (!permissionGranted) {
            if (registerModel != null) {
                if (registerModel.config.gps == 1) {
                    startLocationTracking();
                }
            }
        }

        // Cleared so that only a single resume is skipped after each permission answer.
        permissionGranted = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the resume in onResume.
        scanner.pause();
    }

    @Override
    public void onBackPressed() {
        // No setResult here, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is not created when onCreate finishes early.
        if (scanner != null) {
            scanner.release();
        }
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch resets the app-wide inactivity timer.
        InactivityTimer.getInstance().reset();
    }
    //endregion

    //region Activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // An OK from selection is passed up to this screen's caller and this screen finishes, so
        // the whole flow unwinds. Any other result keeps this screen open to scan again.
        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                String code = intent.getExtras().getString("cedula");
                // For the familia register, the value is used directly as the cedula with no
                // extraction, and the carnet stays unset.
                if (registerModel.id.contentEquals(getString(R.string.familia))) {
                    scanner.showLoading();
                    Session.getInstance().user = new ScannedPerson();
                    Session.getInstance().user.cedula = code;
                    loadPersonName(code);
                    familyHead = DatabaseProvider.getInstance(this).getDao().findFamilyHead(registerModel.id, code);
                    if (familyHead != null) {
                        openFamilySelect();
                        return;
                    }
                    int status = 0;
                    familyHead = DatabaseProvider.getInstance(this).getDao().findHeadByCarnet(registerModel.id, code);
                    if (familyHead != null) {
                        // Unlike the scan path, the session cedula is replaced by the found head's
                        // cedula before the alert is shown.
                        Session.getInstance().user.cedula = familyHead.cedula;
                        status = 3;
                    }
                    if (status == 0) {
                        showConfirmDialog(0, code, "");
                    } else if (status == 3) {
                        showConfirmDialog(3, code, "");
                    }
                } else {
                    // Other registers go through processScannedCode, where the length of the value
                    // decides whether a cedula is extracted.
                    processScannedCode(code);
                }
            }
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model has to exist before the views, because the views and the colors read it.
        loadRegisterModel();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupViews();
        // Created after setContentView so that the scanner container view can be found; this
        // activity is also its callback.
        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scanner.initialize();
        scanner.start();

        // Frame and manual-button color by register type: 0 is global, 1 is personal, 2 is special
        // (special_familia for the familia id). Any other type uses config.cp when set, otherwise
        // special_grupo. Type 5 with cp "#FF0000" gives red for both.
        int buttonColor;
        switch (registerModel.type) {
            case 0: {
                scanner.setFrameColor(ColorStateList.valueOf(getResources().getColor(R.color.global)).getDefaultColor());
                buttonColor = getResources().getColor(R.color.global);
                break;
            }
            case 1: {
                scanner.setFrameColor(ColorStateList.valueOf(getResources().getColor(R.color.personal)).getDefaultColor());
                buttonColor = getResources().getColor(R.color.personal);
                break;
            }
            case 2: {
                if (registerModel.id.contentEquals(getResources().getString(R.string.familia))) {
                    scanner.setFrameColor(ColorStateList.valueOf(getResources().getColor(R.color.special_familia)).getDefaultColor());
                    buttonColor = getResources().getColor(R.color.special_familia);
                } else {
                    scanner.setFrameColor(ColorStateList.valueOf(getResources().getColor(R.color.special)).getDefaultColor());
                    buttonColor = getResources().getColor(R.color.special);
                }
                break;
            }
            default: {
                if (!registerModel.config.cp.isEmpty()) {
                    // cp must be a string Color.parseColor accepts, such as "#RRGGBB"; any other
                    // text throws.
                    scanner.setFrameColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
                    buttonColor = Color.parseColor(registerModel.config.cp);
                } else {
                    scanner.setFrameColor(ColorStateList.valueOf(getResources().getColor(R.color.special_grupo)).getDefaultColor());
                    buttonColor = getResources().getColor(R.color.special_grupo);
                }
                break;
            }
        }
        // The manual entry icon uses the same color as the frame.
        IconDrawable editIcon = new IconDrawable(this);
        editIcon.setIcon(IconResources.Icon.ic_edit_plus);
        editIcon.setColor(ColorStateList.valueOf(buttonColor).getDefaultColor());
        editIcon.setSizeDp(28);
        manualScanButton.setImageDrawable(editIcon);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to the scanner first. Only request 1113 is also handled
        // here, with a warning on denial or an empty result.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            permissionGranted = true;
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    //region Model loading
    private void loadRegisterModel() {
        // The flag is reset and the head is blank before the model lookup. A missing extra or an
        // unknown id leaves registerModel null for onCreate to handle.
        permissionGranted = false;
        familyHead = new FamilyHead();
        String modelId = this.getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(modelId);
    }
    //endregion

    //region UI setup
    private void setupViews() {
        setContentView(R.layout.special_qr);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ImageView backButton = findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(28);
        backButton.setImageDrawable(backIcon);

        TextView title = findViewById(R.id.textView_option_main);
        // The model title may contain HTML; only its text is shown.
        title.setText(HtmlParser.parse(registerModel.title).text());
        // The title uses the register's cp color when set, otherwise the global color.
        if (!registerModel.config.cp.isEmpty()) {
            title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            title.setTextColor(getResources().getColor(R.color.global));
        }

        ((TextView) findViewById(R.id.textView_register)).setText(getString(R.string.read_carnet));
        ImageView info = findViewById(R.id.imageView_info);
        IconDrawable infoIcon = new IconDrawable(this);
        infoIcon.setIcon(IconResources.Icon.ic_info_lite);
        infoIcon.setColor(getResources().getColor(R.color.textColor));
        infoIcon.setSizeDp(28);
        info.setImageDrawable(infoIcon);
        // The info icon is only ever made visible, and only when config.info has text.
        if (!registerModel.config.info.isEmpty()) {
            info.setVisibility(View.VISIBLE);
        }
        info.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Opens the Familia screen for this register, with "from_qr" set so it knows it
                // was opened from here.
                Intent intent = new Intent(FamiliaQR.this, Familia.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("from_qr", true);
                startActivity(intent);
            }
        });
        manualScanButton = findViewById(R.id.switch_scanner_manual);
        // Manual entry is hidden when either config.scp or config.ce is 1.
        if (registerModel.config.scp == 1 || registerModel.config.ce == 1) {
            manualScanButton.setVisibility(View.GONE);
        } else {
            manualScanButton.setVisibility(View.VISIBLE);
        }
        manualScanButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent2 = new Intent(FamiliaQR.this, ScannerManualActivity.class);
                intent2.putExtra("registerModelId", registerModel.id);
                // Coordinates are only sent when a tracker exists. The result comes back to
                // onActivityResult as request 123.
                if (locationTracker != null) {
                    intent2.putExtra("lat", locationTracker.getLatitude());
                    intent2.putExtra("lon", locationTracker.getLongitude());
                }
                startActivityForResult(intent2, 123);
            }
        });
    }
    //endregion

    //region Dialogs
    private void showConfirmDialog(final int dialogType, String code, String message) {
        // Dialog types: 0 confirms a new head, 1 shows a notice and then opens selection, 2 shows
        // a notice only, 3 warns that the person belongs to another head. Types 0 and 3 build
        // their own message. Types 1 and 2 show the message passed in. Any other type shows an
        // empty body with no icon.
        scanner.showLoading();
        // Later steps read familyHead.cedula, so a head is built from the session user when the
        // lookups returned none.
        if (familyHead == null) {
            familyHead = new FamilyHead();
            if (Session.getInstance().user.name != null) {
                familyHead.name = Session.getInstance().user.name;
            }
            familyHead.cedula = Session.getInstance().user.cedula;
        }
        String displayName = WordUtils.capitalizeFully(Session.getInstance().user.name);
        String titleText = "";
        int iconResId = R.drawable.aviso_ico;
        if (dialogType == 0) {
            // For example, the prefix string followed by "Ana Perez (12345678)".
            message = getString(R.string.dosqr_confirm_jefe) + " " + displayName + " (" + Session.getInstance().user.cedula + ")";
            titleText = getString(R.string.aviso);
        } else if (dialogType != 1 && dialogType != 2) {
            if (dialogType == 3) {
                titleText = getString(R.string.alert);
                iconResId = R.drawable.alerta_ico;
                // The type 3 text uses the scanned person's stored record and the head's name
                // record. It falls back to the head's own name when the head has no record, and to
                // the raw code when the scanned person has none.
                NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(Session.getInstance().user.cedula);
                if (nameRecord != null) {
                    NameRecord spouseRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(familyHead.cedula);
                    message = nameRecord.name + " (" + nameRecord.cedula + ") " + getString(R.string.dialogoFamiliaJ1) + " " + (spouseRecord != null ? spouseRecord.name : familyHead.name) + " (" + familyHead.cedula + "). " + getString(R.string.dialogoFamiliaJ2);
                } else {
                    message = code + " " + getString(R.string.dialogoFamiliaJ1) + " " + familyHead.name + " (" + familyHead.cedula + "). " + getString(R.string.dialogoFamiliaJ2);
                }
            } else {
                message = "";
                iconResId = 0;
            }
        } else {
            titleText = getString(R.string.aviso);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        TextView titleView = dialogView.findViewById(R.id.textView_title);
        // Html.fromHtml renders markup in resource strings and server messages.
        titleView.setText(Html.fromHtml(titleText));
        TextView bodyView = dialogView.findViewById(R.id.textView_message);
        bodyView.setText(Html.fromHtml(message));
        ImageView iconView = dialogView.findViewById(R.id.imageView_img);
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // The layout's image section is hidden and only the text section is shown.
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);

        LinearLayout acceptButton = dialogView.findViewById(R.id.button_accept_t);
        // The accept button and the title use the cp color when set, otherwise the special color.
        if (!registerModel.config.cp.isEmpty()) {
            acceptButton.setBackgroundColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.special));
            acceptButton.setBackgroundColor(getResources().getColor(R.color.special));
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(dialogView);
        // Not cancelable, so back or an outside touch cannot close it; only the buttons can.
        alertBuilder.setCancelable(false);
        dialog = alertBuilder.create();
        // Color 0 makes the window background fully transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                switch (dialogType) {
                    case 0:
                        // With validation on, ValidationTask's reply decides the next step.
                        // Offline, nothing is sent and the scanner simply returns to reading
                        // codes.
                        if (registerModel.config.validation == 1) {
                            if (AppUtils.isNetworkAvailable(FamiliaQR.this)) {
                                RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(),
                                        "FamiliaValidacionQR" + Session.getInstance().user.cedula,
                                        ServiceRequest.RequestPriority.MEDIUM,
                                        getResources().getString(R.string.service_url) + "registro/especial/validar/registro"));
                            }
                            dialog.dismiss();
                            scanner.hideLoading();
                            return;
                        } else {
                            dialog.dismiss();
                            // Without validation, the head is recorded locally as their own head.
                            // The document type comes from the barcode info matched against the
                            // config, or -1 when nothing matches.
                            FamilyMember entry = new FamilyMember();
                            entry.registerId = registerModel.id;
                            entry.cedula = familyHead.cedula;
                            entry.headCedula = familyHead.cedula;
                            entry.headCode = Session.getInstance().user.carnet;
                            entry.code = Session.getInstance().user.carnet;
                            entry.registerType = registerModel.type;
                            BarcodeInfo info = AppUtils.findBarcodeInfo(Session.getInstance().user.carnet, registerModel.config);
                            entry.documentType = info != null ? info.type : -1;
                            entry.name = Session.getInstance().user.name;
                            entry.headName = Session.getInstance().user.name;
                            entry.date = AppUtils.getCurrentDate();
                            if (locationTracker != null) {
                                Location location = locationTracker.getLastLocation();
                                if (location != null) {
                                    entry.location = new LatLng(location.getLatitude(), location.getLongitude());
                                }
                            }
                            DatabaseProvider.getInstance(FamiliaQR.this).getDao().insertFamilyMember(entry);
                            DatabaseProvider.getInstance(FamiliaQR.this).getDao().queueForUpload(entry, 1);
                            if (!UploadState.getInstance().running) {
                                Intent intent = new Intent(veQrApp.getAppContext(), uploadService.class);
                                veQrApp.getAppContext().startService(intent);
                            }
                        }
                        openFamilySelect();
                        return;
                    case 1:
                        dialog.dismiss();
                        openFamilySelect();
                        return;
                    case 2:
                        dialog.dismiss();
                        scanner.hideLoading();
                        return;
                    case 3:
                        // Type 3 asks the server only when validation is on and the network is
                        // available. Otherwise it opens selection with the head that was found.
                        if (registerModel.config.validation == 1 && AppUtils.isNetworkAvailable(FamiliaQR.this)) {
                            dialog.dismiss();
                            RequestManager.getInstance().enqueue(new ServiceRequest(new ValidationTask(),
                                    "FamiliaValidacionQR" + Session.getInstance().user.cedula,
                                    ServiceRequest.RequestPriority.MEDIUM,
                                    getResources().getString(R.string.service_url) + "registro/especial/validar/registro"));
                            scanner.hideLoading();
                        } else {
                            dialog.dismiss();
                            openFamilySelect();
                        }
                        return;
                    default:
                        return;
                }
            }
        });

        LinearLayout cancelButton = dialogView.findViewById(R.id.button_cancel_t);
        // Cancel is made visible for every type except 2. It closes this screen without a result.
        if (dialogType != 2) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                scanner.hideLoading();
                finish();
            }
        });
    }
    //endregion

    //region Scanner callbacks
    @Override
    public void restartScanner() {
        // Called when the scanner should read again; only the loading overlay is hidden.
        scanner.hideLoading();
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }
    //endregion

    //region BarcodeListener
    @Override
    public void onBarcodeScanned(ScanResult result) {
        // On GPS registers, a scan made before a fix is available is dropped and a location is
        // requested.
        if (registerModel != null && registerModel.config.gps == 1) {
            if (!locationTracker.isReady()) {
                locationTracker.requestLocation(this);
                return;
            }
        }
        // The raw text is passed on; spaces are removed in handleBarcode.
        handleBarcode(result.getText());
    }
    //endregion

    //region Inner task classes
    private class ValidationTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... functions) {
            return sendServiceRequest(functions[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // Bodies of 200 and 400 replies are parsed. 401 and every other status end here with
            // nothing shown.
            if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode == 401) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body);
                    // The reply's "op" field chooses what happens next; values other than 0 and 1
                    // do nothing.
                    switch (json.getInt("op")) {
                        case 0:
                            if (json.has("m") && !json.getString("m").isEmpty()) {
                                // Reopens the type 0 confirmation, but only when "m" is present
                                // and not empty.
                                showConfirmDialog(0, Session.getInstance().user.cedula, json.getString("m"));
                            }
                            return;
                        case 1:
                            // On op 1 the notice, if any, is shown and selection opens on accept;
                            // otherwise selection opens at once.
                            if (json.has("m") && !json.getString("m").isEmpty()) {
                                showConfirmDialog(1, Session.getInstance().user.cedula, json.getString("m"));
                            } else {
                                openFamilySelect();
                            }
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fetches a person's names from the server when no usable local record exists.
     */
    private class NameLookupTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... functions) {
            return sendServiceRequest(functions[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // Same status handling as ValidationTask: only 200 and 400 bodies are read. Parse
            // errors below are swallowed without a message.
            if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode == 401) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body);
                    if (json.getInt("op") == 1) {
                        // With op 1, the name goes into the session user and into the local
                        // database, so the next scan of this cedula resolves without the network.
                        Session.getInstance().user.name = json.getString("nombres");
                        // Nothing was kept for this cedula when the lookup was queued, so the
                        // record is made here.
                        if (foundMember == null) {
                            foundMember = new NameRecord();
                            foundMember.cedula = Session.getInstance().user.cedula;
                        }
                        foundMember.name = json.getString("nombres");
                        DatabaseProvider.getInstance(FamiliaQR.this).getDao().insertNameRecord(foundMember);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    //endregion
}
