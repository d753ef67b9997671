/*
 * Collects the people of one family for a register, up to registerModel.config.ccq entries, by
 * camera scan, manual cedula entry, or a form for members without a card. A scan goes from
 * onBarcodeScanned through processBarcode and, when config.confirm_register is 1, a confirmation
 * dialog, to handleCedula. handleCedula either sends the member to ExtraInfoCCQActivity, which
 * comes back through onActivityResult with request 8924, or builds a FamilyMember itself; both
 * routes end in saveRecord, which stores the member, queues it for upload and puts it first in
 * familyList. familyList is the same list object the FamiliarAdapter shows, and the scanner panel,
 * filterLayout and scannerVisible are switched together on every open and close. onCreate has to
 * call readIntentData before setupViews, because setupViews reads registerModel, familyHead and
 * familyList.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.adapters.FamiliarAdapter;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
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
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import icons.drawable.core.IconDrawable;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Implements ScanCallback, which gives restartScanner, and BarcodeListener, which gives
 * onScanEvent and onBarcodeScanned, so the ScannerController built in onCreate reports back to
 * this activity.
 */
public class CcqTwoSelectQRActivity extends AppCompatActivity implements ScanCallback, BarcodeListener {
    private FamilyHead familyHead;
    private RegisterModel registerModel;
    /**
     * Pixel sizes for the swipe icons, converted from dp in readIntentData and used only by the
     * swipe drawing in setupViews.
     */
    private int deleteIconSize;
    private int confirmIconSize;
    private int swipeIconSize;
    private List<FamilyMember> familyList;
    private FamiliarAdapter familyAdapter;
    private LinearLayout filterLayout;
    /**
     * The last scanned value with spaces removed, kept so the confirmation path and the extra-info
     * hand-off send the full code and not just the extracted cedula.
     */
    private String lastBarcode;
    private InputMethodManager inputManager;
    private EditText searchField;
    private ImageView searchCloseIcon;
    private TextView nameView;
    private ImageView searchIcon;
    private FloatingActionButton adultContinueButton;
    private RelativeLayout scannerContainer;
    private ImageButton switchScannerButton;
    private FloatingActionMenu actionMenu;
    private ScannerController scannerController;
    /**
     * Name found for the most recent lookup. requestNameLookup fills it from the local database
     * and NameLookupTask fills it from the server; confirmManualEntry reads it for the dialog
     * text.
     */
    private NameRecord cachedName;
    private LocationTracker locationHelper;
    /**
     * True while the scanner panel is open; onResume uses it to resume the camera only when the
     * panel was showing.
     */
    private Boolean scannerVisible;
    /**
     * Set by the result for permission request 1113 and cleared at the end of onResume, so the
     * onResume that follows the permission dialog skips startLocation once.
     */
    private Boolean permissionGranted;

    /**
     * Opens the scanner panel only while the list is below the limit. With ccq 3 and two members
     * it opens; with three it shows not_more_scanner, and only when the panel is already hidden.
     */
    private void openScanner() {
        if (registerModel.config.ccq > familyList.size()) {
            if (scannerContainer.getVisibility() == View.GONE) {
                scannerContainer.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                scannerVisible = true;
                // actionMenu.close(true) is called every time the scanner is shown, as it is in the
                // other scanner-opening paths.
                actionMenu.close(true);
                resetScanner();
            }
        } else {
            if (scannerContainer.getVisibility() == View.GONE) {
                AppUtils.showMessage(this, getString(R.string.not_more_scanner));
            }
        }
    }

    /**
     * When the register needs GPS and no fix is ready, this call only asks for location and stores
     * nothing. Otherwise it stores the member, and the list refresh at the end runs on both
     * branches.
     */
    private void saveRecord(FamilyMember member) {
        if (registerModel != null && registerModel.config.gps == 1 && !locationHelper.isReady()) {
            locationHelper.requestLocation(this);
        } else if (member != null) {
            // A name saved locally for this cedula replaces any name the caller set.
            NameRecord nameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(member.cedula);
            if (nameRecord != null) member.name = nameRecord.name;
            // Members are unique by cedula: scanning the same cedula again removes the old row and
            // puts the new one first.
            int index = indexOfRecord(member);
            if (index != -1) familyList.remove(index);
            familyList.add(0, member);
            familyAdapter.notifyDataSetChanged();
            // The timestamp is set here on every save, replacing any value the caller gave.
            member.timestamp = AppUtils.getCurrentTimestamp();
            if (locationHelper != null) {
                Location location = locationHelper.getLastLocation();
                if (location != null) {
                    member.location = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
            // The member is queued for upload and then inserted; the upload service is started
            // only when UploadState says no upload is running.
            DatabaseProvider.getInstance(this).getDao().queueForUpload(member, 1);
            DatabaseProvider.getInstance(this).getDao().insertFamilyMember(member);
            // The change mark is keyed by member.headCedula. That is the session user for scanned
            // members and the family head for members added through the other two screens.
            DatabaseProvider.getInstance(this).getDao().markFamilyChanged(member.headCedula);
            if (!UploadState.getInstance().running) {
                Intent intent = new Intent(veQrApp.getAppContext(), uploadService.class);
                veQrApp.getAppContext().startService(intent);
            }
        }
        familyAdapter.notifyDataSetChanged();
    }

    /**
     * Any earlier tracker is stopped before it is replaced so two do not run at once. Scanning
     * stops while a fix is requested and is not restarted here.
     */
    private void startLocation() {
        if (locationHelper != null) {
            locationHelper.stop();
        }
        locationHelper = new LocationTracker(this);
        if (!locationHelper.isReady()) {
            scannerController.stopScanning();
            locationHelper.requestLocation(this);
        }
    }

    /**
     * Looks up the local name record first. The server is asked only when there is no record or
     * its name is empty, and only when the network is up; the reply comes later through
     * NameLookupTask.
     */
    private void requestNameLookup(String cedula) {
        cachedName = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);
        if (cachedName == null || cachedName.name.isEmpty()) {
            if (AppUtils.isNetworkAvailable(this)) {
                // The request key holds the session user's cedula, and the last argument is the
                // cedula to look up, which NameLookupTask reads as its second parameter.
                RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(),
                        "obtenerName" + Session.getInstance().user.cedula,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", cedula));
            }
        }
    }

    /**
     * Spaces are removed before validation and before the value is kept in lastBarcode.
     */
    private void processBarcode(String rawValue) {
        rawValue = rawValue.replace(" ", "");
        lastBarcode = rawValue;
        // A register can be missing, for example after it expires, so the screen closes here
        // before config is read.
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }
        if (AppUtils.isValidBarcode(rawValue, registerModel.config)) {
            if (registerModel.config.confirm_register == 1) {
                confirmManualEntry(lastBarcode);
            } else {
                handleCedula(lastBarcode);
            }
        } else {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            resetScanner();
        }
    }

    /**
     * Turns a scanned or typed value into a cedula, then saves it as a member or hands it on for
     * extra questions. It closes the scanner panel afterwards unless it started the extra-info
     * screen.
     */
    private void handleCedula(String barcode) {
        String cedula = "";
        try {
            // Long codes carry the cedula encoded; short ones are the cedula itself and keep no barcode
            if (barcode.length() >= 10 ) {
                cedula = AppUtils.extractCedula(barcode, registerModel.config);
            } else {
                cedula = barcode;
                barcode = "";
            }
        } catch (Exception e) {
        }
        // The family head's own cedula is never added as a member; that case only closes the
        // scanner panel.
        if (!cedula.contentEquals(familyHead.cedula)) {
            // The extra-info screen is considered when either config.e or questions holds
            // something other than empty or "[]".
            if ((!registerModel.questions.isEmpty() && !registerModel.questions.contentEquals("[]")) || (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]"))) {
                try
                {
                    Intent intent = new Intent(this, ExtraInfoCCQActivity.class);
                    JSONObject obj=null;
                    // config.e takes precedence over questions. is_questions tells the next
                    // screen which of the two was sent (0 for extra text, 1 for questions).
                    if ( !registerModel.config.e.isEmpty() &&  !registerModel.config.e.contentEquals("[]")){
                        obj = new JSONObject(registerModel.config.e);
                        intent.putExtra("is_questions", 0);
                    }else{
                        obj = new JSONObject(registerModel.questions);
                        intent.putExtra("is_questions", 1);
                    }


                    // The hand-off happens only when the chosen JSON has an "h" entry that is
                    // neither empty nor "[]". Otherwise, or on a JSONException, the member is
                    // saved directly below.
                    if (obj.has("h")) {
                        if (!obj.getString("h").isEmpty()) {
                            if (!obj.getString("h").contentEquals("[]")) {
                                intent.putExtra("questions", obj.getString("h"));
                                intent.putExtra("register_id", registerModel.id);
                                intent.putExtra("cedula", familyHead.cedula);
                                intent.putExtra("cedula2", cedula);
                                intent.putExtra("h", 1);
                                intent.putExtra("barcode", lastBarcode);
                                intent.putExtra("type", registerModel.type);
                                if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty())
                                    intent.putExtra("color", registerModel.config.cp);
                                // Request code 8924 is matched in onActivityResult. The return
                                // leaves the panel as it is until that result arrives.
                                startActivityForResult(intent, 8924);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            FamilyMember member = new FamilyMember();
            member.registerId = registerModel.id;
            member.headCedula = Session.getInstance().user.cedula;
            member.cedula = cedula;
            member.carnet = Session.getInstance().user.carnet;
            // The barcode info is looked up from the scanned barcode, as in the 8924 result path.
            BarcodeInfo info = AppUtils.findBarcodeInfo(barcode, registerModel.config);
            member.documentType = info == null ? -1 : info.type;
            member.code = barcode;
            // status -1 is set the same way on every creation path in this class.
            member.status = -1;
            member.registerType = registerModel.type;
            saveRecord(member);
        }
        // Reached both after saving and after a scan of the head's cedula, so the panel closes in
        // both cases.
        scannerContainer.setVisibility(View.GONE);
        filterLayout.setVisibility(View.VISIBLE);
        scannerVisible = false;
        scannerController.stopScanning();
    }

    /**
     * position is the adapter position captured when the swipe finished. Cancelling or answering
     * no triggers the cancel listener, which redraws the list so the swiped row comes back; yes
     * passes removal to the adapter.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                familyAdapter.notifyDataSetChanged();
            }
        });
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_text));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                familyAdapter.removeItem(position);
            }
        });
        builder.show();
    }

    private void readIntentData() {
        Long.parseLong(AppUtils.getCurrentTimestamp());
        // The register is loaded from the database by the id in the intent, and the family head
        // comes from the "jefeFamilia" serializable extra.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        familyHead = (FamilyHead) getIntent().getSerializableExtra("jefeFamilia");
        familyList = new ArrayList();
        // The member list is filled only when both register and head exist; otherwise it stays
        // empty and onCreate closes the screen when the register is missing.
        if (!(registerModel == null || familyHead == null)) {
            familyList = new ArrayList();
            familyList.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyMembers(registerModel.id, familyHead.cedula));
        }
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so at density 2.0 the 25 dp delete size becomes
        // 50 px.
        deleteIconSize = (int) TypedValue.applyDimension(1, 25.0f, getResources().getDisplayMetrics());
        TypedValue.applyDimension(1, 30.0f, getResources().getDisplayMetrics());
        swipeIconSize = (int) TypedValue.applyDimension(1, 18.0f, getResources().getDisplayMetrics());
        confirmIconSize = (int) TypedValue.applyDimension(1, 23.0f, getResources().getDisplayMetrics());
        lastBarcode = "";
        // One Boolean object is shared by both flags; this is harmless because both are later
        // reassigned, not changed in place.
        Boolean valueOf = Boolean.valueOf(false);
        scannerVisible = valueOf;
        permissionGranted = valueOf;
    }

    /**
     * Linear search by cedula equality; returns -1 when no member matches.
     */
    private int indexOfRecord(FamilyMember member) {
        for (int i = 0; i < familyList.size(); i++) {
            if (((FamilyMember) familyList.get(i)).cedula.equals(member.cedula)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Works like showDeleteDialog, but yes asks the adapter to confirm the item at the swiped
     * position.
     */
    private void showConfirmDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                familyAdapter.notifyDataSetChanged();
            }
        });
        builder.setTitle(getString(R.string.confirmacion_title));
        builder.setMessage(getString(R.string.confirmacion_text));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                familyAdapter.confirmItem(position);
            }
        });
        builder.show();
    }

    /**
     * Reloads the members from the database every time it is called, then closes the search bar
     * and clears the filter only if the bar is open. Exceptions are ignored, so a failed reload
     * leaves the screen as it was.
     */
    private void hideSearch() {
        try {
            reloadFamily();
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                familyAdapter.resetFilter();
                familyAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * After a scan, restarts the camera only while there is room for more members. With ccq 2 and
     * two members it closes the panel instead and shows the continue button.
     */
    private void resetScanner() {
        scannerController.stopScanning();
        if (registerModel.config.ccq > familyList.size()) {
            scannerController.start();
            return;
        }
        scannerContainer.setVisibility(View.GONE);
        filterLayout.setVisibility(View.VISIBLE);
        scannerVisible = false;
        if (familyList.size() > 0) {
            adultContinueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the toolbar, search bar, action buttons, colours, member list with swipe actions and
     * scanner controls; it reads registerModel.config throughout and so needs a loaded register.
     */
    private void setupViews() {
        int iconColor;
        setContentView((int) R.layout.familia_select);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        inputManager = (InputMethodManager) getSystemService("input_method");
        searchCloseIcon = (ImageView) findViewById(R.id.imageView_search_close);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_close);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(20);
        searchCloseIcon.setImageDrawable(icon);
        searchField = (EditText) findViewById(R.id.edt_searView);
        searchIcon = (ImageView) findViewById(R.id.imageView_search);
        icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_search);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(20);
        searchIcon.setImageDrawable(icon);
        // Opening the search also hides the scanner panel and stops the camera, so the list and
        // the scanner never show together from here.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchField.setText("");
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                // Flag 2 is InputMethodManager.SHOW_FORCED, which opens the keyboard even without
                // a hardware-keyboard hint.
                inputManager.showSoftInput(searchField, 2);
                scannerContainer.setVisibility(View.GONE);
                scannerController.stopScanning();
            }
        });
        ((TextView) findViewById(R.id.textView_not_my_list)).setText(getString(R.string.not_elements));
        searchCloseIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter runs only from the third character: typing "ab" keeps the previous
                // filter, "abc" filters, and clearing the field resets it.
                if (s.length() > 2) {
                    familyAdapter.filter(s.toString());
                } else if (s.length() == 0) {
                    familyAdapter.resetFilter();
                } else {
                    return;
                }
                familyAdapter.notifyDataSetChanged();
            }
        });
        searchIcon.setVisibility(View.VISIBLE);
        setTitle("");
        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable backDrawable = new IconDrawable(this);
        backDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        backDrawable.setColor(getResources().getColor(R.color.textColor));
        backDrawable.setSizeDp(28);
        backButton.setImageDrawable(backDrawable);
        nameView = (TextView) findViewById(R.id.tvNombre);
        // config.cp is a colour string read by Color.parseColor. Without it, type 2 is special,
        // type 1 personal and any other type global.
        if (!registerModel.config.cp.isEmpty()) {
            nameView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            int i = registerModel.type;
            if (i == 2) {
                nameView.setTextColor(getResources().getColor(R.color.special));
            } else if (i != 1) {
                nameView.setTextColor(getResources().getColor(R.color.global));
            } else {
                nameView.setTextColor(getResources().getColor(R.color.personal));
            }
        }
        TextView cedulaView = (TextView) findViewById(R.id.tvCedula);
        // An empty cedula argument makes buildRequest ask for the session user's name, which
        // NameLookupTask then writes into the header.
        if (AppUtils.isNetworkAvailable(this) && familyHead.name.isEmpty() && !familyHead.cedula.isEmpty()) {
            RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(), "obtenerName" + Session.getInstance().user.cedula, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", ""));
        }
        if (familyHead != null) {
            nameView.setText(WordUtils.capitalizeFully(familyHead.name));
            cedulaView.setText(familyHead.cedula);
        }
        if (!registerModel.config.cp.isEmpty()) {
            iconColor = Color.parseColor(registerModel.config.cp);
            nameView.setTextColor(iconColor);
        }
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        // config.ce equal to 1 hides the adult/minor menu here, and the block further down applies
        // the same rule again.
        actionMenu = (FloatingActionMenu) findViewById(R.id.fabMenu);
        if (registerModel.config.ce == 1) {
            actionMenu.setVisibility(View.GONE);
        }
        adultContinueButton = (FloatingActionButton) findViewById(R.id.button_continue_Mayor);
        FloatingActionButton minorButton = (FloatingActionButton) findViewById(R.id.button_continue_Menor);
        adultContinueButton.setVisibility(View.VISIBLE);
        minorButton.setVisibility(View.VISIBLE);
        // Closes any open search first, so the list is reloaded and unfiltered before scanning
        // starts.
        adultContinueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
                openScanner();
            }
        });
        // Below the limit, opens the form for a member without a card under request code 1234,
        // passing the register id and the head's cedula.
        minorButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (registerModel.config.ccq > familyList.size()) {
                    scannerContainer.setVisibility(View.GONE);
                    filterLayout.setVisibility(View.VISIBLE);
                    scannerVisible = false;
                    actionMenu.close(true);
                    Intent noCeduladoIntent = new Intent(CcqTwoSelectQRActivity.this, AddNoCeduladoCCQ.class);
                    noCeduladoIntent.putExtra("registerModelId", registerModel.id);
                    noCeduladoIntent.putExtra("cedula_padre", familyHead.cedula);
                    startActivityForResult(noCeduladoIntent, 1234);
                } else {
                    AppUtils.showMessage(CcqTwoSelectQRActivity.this, getString(R.string.not_more_scanner));
                }
            }
        });
        // Fully qualified because the com.github.clans FloatingActionButton import already uses
        // the short name.
        com.google.android.material.floatingactionbutton.FloatingActionButton scanFab = (com.google.android.material.floatingactionbutton.FloatingActionButton) findViewById(R.id.floatingAddButton);
        scanFab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openScanner();
            }
        });
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_scanner);
        closeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                scannerContainer.setVisibility(View.GONE);
                filterLayout.setVisibility(View.VISIBLE);
                scannerVisible = false;
                scannerController.stopScanning();
            }
        });
        IconDrawable closeDrawable = new IconDrawable(this);
        closeDrawable.setIcon(IconResources.Icon.ic_scaner_close);
        closeDrawable.setColor(ContextCompat.getColor(this, R.color.white));
        closeDrawable.setSizeDp(28);
        closeButton.setImageDrawable(closeDrawable);
        // The register colour, when set, is applied to every action button, the menu and the scan
        // button alike.
        if (!registerModel.config.cp.isEmpty()) {
            ColorStateList colorDefault = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
            adultContinueButton.setColorPressed(colorDefault.getDefaultColor());
            minorButton.setColorPressed(colorDefault.getDefaultColor());
            adultContinueButton.setColorNormal(colorDefault.getDefaultColor());
            minorButton.setColorNormal(colorDefault.getDefaultColor());
            adultContinueButton.setBackgroundColor(colorDefault.getDefaultColor());
            minorButton.setBackgroundColor(colorDefault.getDefaultColor());
            actionMenu.setMenuButtonColorNormal(colorDefault.getDefaultColor());
            actionMenu.setMenuButtonColorPressed(colorDefault.getDefaultColor());
            actionMenu.setMenuButtonColorRipple(colorDefault.getDefaultColor());
            scanFab.setRippleColor(colorDefault.getDefaultColor());
            scanFab.setBackgroundTintList(colorDefault);
        } else {
            // Without a register colour the button colour follows the type: 0 global, 1 personal,
            // 2 special, any other special_grupo.
            int type = registerModel.type;
            if (type != 0) {
                if (type == 1) {
                    iconColor = R.color.personal;
                } else if (type != 2) {
                    iconColor = R.color.special_grupo;
                } else {
                    iconColor = R.color.special;
                }
            } else {
                iconColor = R.color.global;
            }
            scanFab.setRippleColor(ContextCompat.getColor(this, iconColor));
            scanFab.setBackgroundTintList(ContextCompat.getColorStateList(this, iconColor));
            adultContinueButton.setColorPressed(getResources().getColor(iconColor));
            minorButton.setColorPressed(getResources().getColor(iconColor));
            adultContinueButton.setColorNormal(getResources().getColor(iconColor));
            minorButton.setColorNormal(getResources().getColor(iconColor));
            adultContinueButton.setBackgroundColor(getResources().getColor(iconColor));
            minorButton.setBackgroundColor(getResources().getColor(iconColor));
            actionMenu.setMenuButtonColorNormal(getResources().getColor(iconColor));
            actionMenu.setMenuButtonColorPressed(getResources().getColor(iconColor));
            actionMenu.setMenuButtonColorRipple(getResources().getColor(iconColor));
        }
        RegisterConfigModel config = registerModel.config;
        // ce 1 hides both entry points; otherwise nce 1 shows the adult/minor menu instead of the
        // single scan button; in any other case only the scan button shows.
        if (config.ce == 1) {
            actionMenu.setVisibility(View.GONE);
            scanFab.hide();
        } else if (config.nce == 1) {
            actionMenu.setVisibility(View.VISIBLE);
            scanFab.hide();
        } else {
            actionMenu.setVisibility(View.GONE);
            scanFab.show();
        }

        // The empty-state view is hidden here when members exist and is also passed to the
        // adapter.
        LinearLayout emptyState = (LinearLayout) findViewById(R.id.not_my_list_lay);
        if (familyList.size() != 0) {
            emptyState.setVisibility(View.GONE);
        }

        RecyclerView familyRecycler = (RecyclerView) findViewById(R.id.rv_list_familiares);
        familyRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same list object that saveRecord changes, which is why saveRecord
        // only needs notifyDataSetChanged; reloadFamily swaps in a new list through setItems.
        familyRecycler.setAdapter(familyAdapter = new FamiliarAdapter(this, familyList, registerModel, emptyState));

        // The swipe helper is attached only when deleting or confirming is allowed and config.ce
        // is 0.
        if ((config.delete_permission == 1 || config.confirmation == 1) && config.ce == 0) {
            // Swipe left deletes, swipe right confirms
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 12) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Header and footer rows return 0 so they cannot be swiped.
                    if (viewHolder instanceof HeaderViewHolder) {
                        return 0;
                    }
                    if (viewHolder instanceof FooterViewHolder) {
                        return 0;
                    }
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // 4 is LEFT and 8 is RIGHT. A swipe in a direction whose permission is off
                    // only redraws the list, so the row slides back.
                    if (direction == 4 && registerModel.config.delete_permission == 1) {
                        showDeleteDialog(viewHolder.getAdapterPosition());
                    } else if (direction == 8 && registerModel.config.confirmation == 1) {
                        showConfirmDialog(viewHolder.getAdapterPosition());
                    } else {
                        familyAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // actionState 1 is ItemTouchHelper.ACTION_STATE_SWIPE; in other states nothing
                    // is drawn and super is not called.
                    if (actionState == 1) {
                        View itemView = viewHolder.itemView;
                        Paint paint = new Paint();
                        Bitmap icon;
                        int top;
                        int bottom;
                        float left;
                        float intrinsicWidth;
                        float verticalCenter;
                        float width;
                        // A right swipe paints the uncovered strip from the row's left edge to
                        // left + dX and places the icon two and a half icon widths back from the
                        // strip's edge. With left 0, dX 300 and a 40 px icon, it is drawn at x
                        // 200, centred vertically.
                        if (dX > 0.0f && registerModel.config.confirmation == 1) {
                            paint.setColor(getResources().getColor(R.color.personal));
                            c.drawRoundRect(new RectF(itemView.getLeft(), itemView.getTop(), ((float) itemView.getLeft()) + dX, (float) itemView.getBottom()), 0.0f, 0.0f, paint);
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico_blanco);
                            icon = AppUtils.scaleBitmap(icon, confirmIconSize, swipeIconSize);
                            top = itemView.getTop();
                            bottom = itemView.getBottom();
                            c.drawBitmap(icon, (((((float) itemView.getLeft()) + dX) - ((float) icon.getWidth())) - ((float) icon.getWidth())) - (((float) icon.getWidth()) / 2.0f), ((float) top) + (((float) (bottom - top)) / 2.0f) - (((float) icon.getHeight()) / 2.0f), null);
                        } else if (dX >= 0.0f || registerModel.config.delete_permission != 1) {
                            return;
                        } else {
                            paint.setColor(getResources().getColor(R.color.global));
                            // A left swipe paints from right + dX to the right edge. With right
                            // 1080, dX -300, a 36 px icon and a swipeIconSize of 36, the icon
                            // starts at x 852.
                            c.drawRoundRect(new RectF(((float) itemView.getRight()) + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom()), 0.0f, 0.0f, paint);
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                            icon = AppUtils.scaleBitmap(icon, swipeIconSize, deleteIconSize);
                            top = itemView.getTop();
                            bottom = itemView.getBottom();
                            c.drawBitmap(icon, ((((float) itemView.getRight()) + dX) + ((float) icon.getWidth())) + ((float) swipeIconSize), ((float) top) + (((float) (bottom - top)) / 2.0f) - (((float) icon.getHeight()) / 2.0f), null);
                            paint.setColor(getResources().getColor(R.color.backColorGray));
                            left = (float) itemView.getRight();
                            intrinsicWidth = (float) itemView.getTop();
                            verticalCenter = (float) itemView.getRight();
                            width = (float) itemView.getBottom();
                            c.drawRoundRect(new RectF(left, intrinsicWidth, verticalCenter, width), 10.0f, 10.0f, paint);
                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }).attachToRecyclerView(familyRecycler);
        }
        // The scanner panel and filter layout are looked up before the early return below, so they
        // are set whatever config.scp is.
        scannerContainer = (RelativeLayout) findViewById(R.id.barcode_scanner_content);
        scannerContainer.setVisibility(View.GONE);
        filterLayout = (LinearLayout) findViewById(R.id.filter_data);
        switchScannerButton = (ImageButton) findViewById(R.id.switch_scanner_manual);
        // config.scp equal to 1 removes the manual-entry button and ends setup here.
        if (config.scp == 1) {
            switchScannerButton.setVisibility(View.GONE);
            return;
        }
        switchScannerButton.setVisibility(View.VISIBLE);
        ImageButton manualButton = switchScannerButton;
        IconDrawable plusDrawable = new IconDrawable(this);
        plusDrawable.setIcon(IconResources.Icon.ic_edit_plus);
        plusDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        plusDrawable.setSizeDp(28);
        manualButton.setImageDrawable(plusDrawable);
        // Closes the scanner and opens manual entry with request code 123; onActivityResult treats
        // result -1 as a typed cedula and result 3 as a request to go back to scanning.
        switchScannerButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                scannerContainer.setVisibility(View.GONE);
                filterLayout.setVisibility(View.VISIBLE);
                scannerVisible = false;
                scannerController.stopScanning();
                Intent manualIntent = new Intent(CcqTwoSelectQRActivity.this, ScannerManualActivity.class);
                manualIntent.putExtra("registerModelId", registerModel.id);
                startActivityForResult(manualIntent, 123);
            }
        });
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it and asks the user to confirm
     * the member before handleCedula runs. The camera is stopped while the dialog is open.
     */
    private void confirmManualEntry(final String barcode) {
        scannerController.stopScanning();
        String displayName;
        // onBarcodeScanned has usually already called requestNameLookup, so cachedName holds the
        // local record if one exists. A server reply arrives too late for this dialog, which then
        // shows no name.
        if (cachedName != null) {
            displayName = cachedName.name;
        } else {
            requestNameLookup(AppUtils.extractCedula(barcode, registerModel.config));
            displayName = "";
        }
        // The message reads "<manual_confirm> <name> (<cedula>)?", with the name capitalized word
        // by word and the cedula extracted again from the barcode.
        final String message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(displayName) + " (" + AppUtils.extractCedula(barcode, registerModel.config) + ")?";
        String title = getString(R.string.aviso);
        View dialogView = ((LayoutInflater) this.getSystemService("layout_inflater")).inflate(R.layout.dialog_layout, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.textView_title);
        titleView.setText(Html.fromHtml(title));
        ((TextView) dialogView.findViewById(R.id.textView_message)).setText(Html.fromHtml(message));
        ((ImageView) dialogView.findViewById(R.id.imageView_img)).setImageResource(R.drawable.aviso_ico);
        dialogView.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        LinearLayout acceptLayout = (LinearLayout) dialogView.findViewById(R.id.button_accept_t);
        if (!registerModel.config.cp.isEmpty()) {
            acceptLayout.setBackgroundColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            titleView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.special));
            acceptLayout.setBackgroundColor(getResources().getColor(R.color.special));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // Colour 0 is fully transparent, so the dialog window shows only the shape of the inflated
        // layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        acceptLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // When GPS is required and no tracker exists yet, this tap starts location
                // tracking and handleCedula is not called.
                if (registerModel.config.gps == 1 && locationHelper == null) {
                    startLocation();
                } else {
                    handleCedula(barcode);
                }
            }
        });
        LinearLayout cancelLayout = (LinearLayout) dialogView.findViewById(R.id.button_cancel_t);
        cancelLayout.setVisibility(View.VISIBLE);
        cancelLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // Cancelling resumes scanning, or closes the panel when the limit is already
                // reached.
                resetScanner();
            }
        });
    }

    /**
     * Does nothing without a family head. Otherwise it replaces familyList with a new list loaded
     * from the database and passes it to the adapter, so both keep pointing at the same list.
     */
    private void reloadFamily() {
        if (familyHead != null) {
            familyList = new ArrayList();
            familyList.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyMembers(registerModel.id, familyHead.cedula));
            familyAdapter.setItems(familyList);
        }
    }

    /**
     * Runs inside NameLookupTask.doInBackground and posts synchronously. Every call sends
     * screenname and token built from the AppSession user id plus the current timestamp; the URL
     * ending chooses the extra fields.
     */
    private HttpResponse buildRequest(String url, String lookupCedula) {
        Map<String, String> params = new HashMap();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        // The readings endpoint identifies the register, the session user's cedula and the
        // register's timestamp.
        if (url.endsWith("2qr/persona/lecturas")) {
            params.put("id", registerModel.id);
            params.put("cedula", Session.getInstance().user.cedula);
            params.put("timestamp", registerModel.timestamp);
        } else if (url.endsWith("registro/especial/obtener/nombres")) {
            // A lookup for a scanned member asks for that member's cedula; an empty one asks for
            // the session user, the family head.
            if (lookupCedula.isEmpty()) {
                params.put("cedula", Session.getInstance().user.cedula);
                params.put("carnet", Session.getInstance().user.carnet);
            } else {
                params.put("cedula", lookupCedula);
                params.put("carnet", "");
            }
            // rid ties the name lookup to the current register in both cases.
            params.put("rid", registerModel.id);
        }
        return new HttpClient().post(url, params);
    }

    /**
     * Result code -1 is Activity.RESULT_OK, and the request codes match the ones used in
     * setupViews, handleCedula and the minor button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the screen started with 573 succeeds, this screen also finishes with RESULT_OK and
        // passes back the intent it received.
        if (requestCode == 573) {
            if (resultCode == -1) {
                setResult(-1, getIntent());
                finish();
            }
        } else if (requestCode == 123 && resultCode == -1) {
            // The typed cedula goes through handleCedula as if scanned; a value shorter than 10
            // characters is used directly as the cedula, with no barcode.
            String cedula = data.getExtras().getString("cedula");
            data.getExtras().getString("name");
            handleCedula(cedula);
        } else if (requestCode == 123 && resultCode == 3) {
            if (registerModel.config.ccq > familyList.size()) {
                scannerContainer.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                scannerVisible = true;
                actionMenu.close(true);
                resetScanner();
            } else {
                AppUtils.showMessage(this, getString(R.string.not_more_scanner));
            }
        } else if (requestCode == 1234 && resultCode == -1) {
            // name is applied only when the form returned one; a locally saved name for the cedula
            // still replaces it in saveRecord.
            String cedula = data.getExtras().getString("cedula");
            String name = data.getExtras().getString("name");
            String extra = data.getExtras().getString("extra_info");
            FamilyMember member = new FamilyMember();
            member.registerId = registerModel.id;
            // Members added without a cedula card are filed under the family head's cedula as
            // headCedula and get no barcode.
            member.headCedula = familyHead.cedula;
            member.cedula = cedula;
            member.extraInfo = extra;
            member.status = -1;
            member.registerType = registerModel.type;
            member.timestamp = AppUtils.getCurrentTimestamp();
            if (name != null) {
                member.name = name;
            }
            saveRecord(member);
            scannerContainer.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
            scannerVisible = false;
        } else if (requestCode == 8924 && resultCode == -1) {
            // Completes the hand-off from handleCedula. The extra-info screen returns the barcode
            // and cedulas that were sent to it (cedula2 is the member's), plus the collected
            // extra_info.
            String extraInfo = data.getExtras().getString("extra_info");
            String barcode = data.getExtras().getString("barcode", "");
            String cedula = data.getExtras().getString("cedula2", "");
            FamilyMember member = new FamilyMember();
            member.registerId = registerModel.id;
            member.headCedula = familyHead.cedula;
            member.cedula = cedula;
            // On this path the carnet comes from the family head, while a direct save in
            // handleCedula uses the session user's carnet.
            member.carnet = familyHead.carnet;
            member.code = barcode;
            BarcodeInfo info = AppUtils.findBarcodeInfo(barcode, registerModel.config);
            member.documentType = info == null ? -1 : info.type;
            member.status = -1;
            member.registerType = registerModel.type;
            member.extraInfo = extraInfo;
            member.timestamp = AppUtils.getCurrentTimestamp();
            saveRecord(member);
            scannerContainer.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
            scannerVisible = false;
            scannerController.stopScanning();
        }
    }

    /**
     * The register is checked before any view is built, because setupViews and the scanner setup
     * dereference registerModel.config.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentData();
        if (registerModel == null) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, getString(R.string.register_expired), 0).show();
            finish();
            return;
        }
        setupViews();
        // The controller is created after setupViews, so callbacks such as restartScanner find the
        // panel and list views in place.
        scannerController = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scannerController.initialize();
        scannerController.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is not created when onCreate finishes early.
        if (scannerController != null) {
            scannerController.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerController.pause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Every permission result is passed to the scanner controller first. Only request 1113 sets
     * the skip flag, and a denied or empty result shows not_permission_granted; 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        scannerController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            permissionGranted = true;
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera resumes only when the panel was open at pause time.
        if (scannerVisible) {
            scannerController.resume();
        }
        // Location is restarted on each resume of a GPS register, except the resume that directly
        // follows the 1113 permission result.
        if (!permissionGranted && registerModel != null && registerModel.config.gps == 1) {
            startLocation();
        }
        permissionGranted = false;
    }

    /**
     * Every touch or key press resets the shared inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Goes through resetScanner so the ccq limit also applies when the scanner asks to restart.
     */
    @Override
    public void restartScanner() {
        resetScanner();
    }

    @Override
    public void onScanEvent(ScanEvent scanEvent) {
    }

    /**
     * Ignores results with no text. With confirm_register set, a valid code starts the name lookup
     * now, so the confirmation dialog built later in processBarcode can show a cached name.
     */
    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        if (scanResult.getText() != null) {
            if (registerModel.config.confirm_register == 1) {
                if (AppUtils.isValidBarcode(scanResult.getText(), registerModel.config)) {
                    requestNameLookup(AppUtils.extractCedula(scanResult.getText(), registerModel.config));
                } else {
                    AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
                }
            }
            // Scanning stops before processing, so one code is handled once; resetScanner or the
            // dialogs restart it.
            scannerController.stopScanning();
            // For a GPS register with no fix yet, the scan is not processed; only a location
            // request is made.
            if (registerModel == null || registerModel.config.gps != 1 || locationHelper.isReady()) {
                processBarcode(scanResult.getText());
            } else {
                locationHelper.requestLocation(this);
            }
        }
    }

    /**
     * Fetches a person's name from the server. The cedula from the second parameter is kept in a
     * field so onPostExecute knows whether the reply is for a member or for the family head.
     */
    private class NameLookupTask extends ServiceTask {
        String cedula;

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is the URL and params[1] the cedula to look up, which is empty for the
            // head.
            cedula = params[1];
            return buildRequest(params[0], cedula);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // finishTask runs first, so it runs on every outcome, including 401, unparsed bodies
            // and exceptions.
            super.finishTask();
            int status = result.statusCode;
            // Only 200 and 400 bodies are parsed; 401 returns at once and any other status is
            // ignored.
            if (status == 200 || status == 400 || status == 401) {
                if (status == 401) {
                    return;
                }
                try {
                    JSONObject response = new JSONObject(result.body);
                    // op equal to 1 marks a successful lookup; any other value changes nothing.
                    if (response.getInt("op") == 1) {
                        // A member's name is cached and saved locally so later scans of that
                        // cedula skip the network.
                        if (!cedula.isEmpty()) {
                            cachedName = new NameRecord();
                            cachedName.name = WordUtils.capitalizeFully(response.getString("nombres"));
                            cachedName.cedula = cedula;
                            DatabaseProvider.getInstance(CcqTwoSelectQRActivity.this).getDao().insertNameRecord(cachedName);
                        } else {
                            // An empty cedula means the head's own name: it updates the session
                            // user, the header text and the stored name keyed by
                            // familyHead.cedula.
                            Session.getInstance().user.name = response.getString("nombres");
                            nameView.setText(WordUtils.capitalizeFully(response.getString("nombres")));
                            DatabaseProvider.getInstance(CcqTwoSelectQRActivity.this).getDao().updateName(familyHead.cedula, Session.getInstance().user.name);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
