/*
 * Shows the members of one family head, passed in the launching Intent, under a register model
 * loaded from the local database, and adds members by camera scan, by the manual-entry screen or
 * by the minor-entry screen. Scan results go from onBarcodeScanned to processBarcode, then to
 * handleFamiliaCode or registerPersonal, and end in saveNewMember. saveNewMember writes the member
 * to the database, queues it for upload and starts uploadService when the device is online. A
 * person already listed under another head goes through showResultDialog, which can move them to
 * this family. The fields familiares, scanning and registerModel.config.ccq (the member cap) are
 * shared by all these paths. onCreate must load the register data before setupViews builds the
 * views, and the ScannerController is created only after the layout exists.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.adapters.FamiliarAdapter;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class FamiliaSelectQR extends AppCompatActivity
        implements ScanCallback, BarcodeListener {

    /**
     * Loaded from the database by the "registerModelId" Intent extra. When it is null, onCreate
     * shows a message and finishes before any view is built. Its config supplies the member cap
     * (ccq), the custom colour (cp), the GPS flag and the switches that show or hide buttons.
     */
    private RegisterModel registerModel;
    /**
     * Created in onCreate once setupViews has inflated the layout. Button handlers in setupViews
     * call it, but they only run on user taps, which come after it exists.
     */
    private ScannerController scanner;
    private LinearLayout notMyListLayout;
    /**
     * Holds the dialog most recently built by showResultDialog. onResume reads isShowing() on it
     * so it does not restart the scanner behind an open dialog.
     */
    private AlertDialog resultDialog;
    private InputMethodManager inputMethodManager;

    private RecyclerView recyclerView;
    private FamiliarAdapter adapter;
    private TextView nameText;
    private TextView cedulaText;
    private RelativeLayout barcodeScannerContent;
    private LinearLayout filterDataLayout;
    /**
     * The last scanned code with its spaces removed. It is the value that is validated and
     * dispatched.
     */
    private String lastCode;
    private Boolean scannerPaused;
    /**
     * True while the scanner panel is open. onResume uses it to decide whether to call refreshView
     * and resume the camera.
     */
    private Boolean scanning;
    /**
     * Set to true only by the 1113 permission result. The onResume that follows then skips
     * startLocationCheck once, and onResume clears the flag at its end.
     */
    private Boolean permissionGranted;
    /**
     * Pixel size of the delete icon drawn behind a swiped row. It is computed in loadRegisterData
     * from 25 dp by 30 dp, so a screen with density 2.0 gives 50 by 60 pixels.
     */
    private int iconWidth;
    private int iconHeight;
    private FloatingActionButton continueMayorButton;
    private FloatingActionMenu fabMenu;
    private LocationTracker locationHelper;
    private EditText searchEdit;
    private ImageView searchImage, searchCloseImage;
    private ImageButton switchScannerButton;
    /**
     * The head whose family this screen edits, deserialized from the "jefeFamilia" extra. Its
     * cedula becomes headCedula of every member added here.
     */
    private FamilyHead jefeFamilia;
    /**
     * The name record looked up most recently. Depending on the path it belongs to the scanned
     * person or to another head, and showResultDialog reads it to build its message, so it must be
     * assigned before that call.
     */
    private NameRecord jefeInfo;
    /**
     * The in-memory member list given to FamiliarAdapter. Its size is compared with config.ccq to
     * allow or refuse more members, and isAlreadyMember checks duplicates against it.
     */
    private List<FamilyMember> familiares;

    /**
     * Opens the scanner panel only while the member count is below config.ccq. For example, with
     * ccq 5, four members open the panel and five show the not_more_scanner message. refreshView
     * then resumes the camera.
     */
    private void openScannerIfRoom() {
        if (registerModel.config.ccq > familiares.size()) {
            barcodeScannerContent.setVisibility(View.VISIBLE);
            filterDataLayout.setVisibility(View.GONE);
            scanning = true;
            fabMenu.close(true);
            refreshView();
        } else {
            AppUtils.showMessage(this, getString(R.string.not_more_scanner));
        }
    }

    /**
     * Fills in and persists a member whose identity fields are already set. It prepends the member
     * to the visible list, stamps the time and location, queues the upload, stores the row, marks
     * the head's family as changed and starts the upload service. A null member does nothing.
     */
    private void saveNewMember(FamilyMember m) {
        if (m == null) return;
        // A name stored for the member's cedula replaces any name the caller set.
        NameRecord nameRecord = DatabaseProvider.getInstance(this)
                .getDao()
                .findNameRecord(m.cedula);

        if (nameRecord != null) {
            m.name = nameRecord.name;
        }
        // Index 0 puts the newest member at the top of the list.
        familiares.add(0, m);
        adapter.notifyDataSetChanged();
        // The timestamp and location are set after the list update but before any database call,
        // so the queued and stored rows both carry them.
        m.timestamp = AppUtils.getCurrentTimestamp();

        if (locationHelper != null) {
            Location l = locationHelper.getLastLocation();
            if (l != null) {
                m.location = new LatLng(l.getLatitude(), l.getLongitude());
            }
        }

        // The flag is 1 on every insertion in this class. The only 0 is in showResultDialog, for
        // the entry queued when a member is removed from another head.
        DatabaseProvider.getInstance(this).getDao().queueForUpload(m, 1);
        DatabaseProvider.getInstance(this).getDao().insertFamilyMember(m);
        DatabaseProvider.getInstance(this).getDao().markFamilyChanged(m.headCedula);

        // The service is started only when a network is available and UploadState shows no upload
        // running, which avoids a second start while one is active.
        if (AppUtils.isNetworkAvailable(this)) {
            if (!UploadState.getInstance().running) {
                Intent intent = new Intent(veQrApp.getAppContext(), uploadService.class);
                veQrApp.getAppContext().startService(intent);
            }
        }
    }

    /**
     * Handles codes for the family register. The lookup can return a member whose headCedula
     * differs from this head, and there are three outcomes. A member of another head opens the
     * move dialog (type 1). An unknown cedula is saved, unless that cedula heads a family in this
     * register. A member already under this head only gets the isInFamily toast.
     */
    private void handleFamiliaCode(String code) {
        DatabaseHelper familiarDao = DatabaseProvider.getInstance(this).getDao();

        FamilyMember member = familiarDao.findFamilyMember(
                registerModel.id,
                jefeFamilia.cedula,
                AppUtils.extractCedula(
                        code,
                        registerModel.config
                )
        );

        if (member != null && !member.headCedula.contentEquals(jefeFamilia.cedula)) {
            jefeInfo = DatabaseProvider.getInstance(this).getDao().findNameRecord(member.headCedula);
            showResultDialog(1, code, member);
        } else {
            if (member == null) {
                FamilyMember m = new FamilyMember();
                m.registerId = registerModel.id;
                m.headCedula = jefeFamilia.cedula;
                m.cedula = AppUtils.extractCedula(
                        code,
                        registerModel.config
                );
                m.carnet = Session.getInstance().user.carnet;

                BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(
                        code,
                        registerModel.config
                );
                // documentType becomes -1 when no barcode format in config matches the code.
                m.documentType = barcodeInfo != null ? barcodeInfo.type : -1;
                m.code = code;
                // New members start with status -1. The same value is used by every creation path
                // in this class.
                m.status = -1;
                m.registerType = registerModel.type;

                if (locationHelper != null) {
                    Location l = locationHelper.getLastLocation();
                    if (l != null) {
                        m.location = new LatLng(l.getLatitude(), l.getLongitude());
                    }
                }

                // Here jefeInfo holds the scanned person's own record. If that person turns out to
                // head another family, showResultDialog type 0 uses it to name them in the error.
                jefeInfo = DatabaseProvider.getInstance(this).getDao().findNameRecord(m.cedula);

                if (jefeInfo != null) {
                    // The member takes the name kept for its cedula; the session user, the
                    // family head, keeps its own.
                    m.name = jefeInfo.name;
                }

                // Someone registered as a family head in this register cannot be added as a
                // member. Another head gets the type 0 dialog, and this same head gets a toast.
                FamilyHead mm = DatabaseProvider.getInstance(this)
                        .getDao()
                        .findFamilyHead(
                                registerModel.id,
                                m.cedula
                        );

                if (mm != null) {
                    if (!jefeFamilia.cedula.contentEquals(m.cedula)) {
                        showResultDialog(0, code, null);
                    } else {
                        Toast.makeText(
                                this,
                                getResources().getString(R.string.isBossThisFamilia),
                                Toast.LENGTH_SHORT
                        ).show();
                        barcodeScannerContent.setVisibility(View.GONE);
                        filterDataLayout.setVisibility(View.VISIBLE);
                        scanning = false;
                        scanner.stopScanning();
                    }
                    // This return skips the shared close-scanner block below. Both branches above
                    // already close the scanner, directly or through showResultDialog.
                    return;
                } else {
                    saveNewMember(m);
                }
            } else {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.isInFamily),
                        Toast.LENGTH_SHORT
                ).show();
            }

            // Reached after a save or after the isInFamily toast. The panel goes back to the list
            // and the camera stops.
            barcodeScannerContent.setVisibility(View.GONE);
            filterDataLayout.setVisibility(View.VISIBLE);
            scanning = false;
            scanner.stopScanning();
        }
    }

    /**
     * Replaces any previous LocationTracker with a new one. When the new tracker is not ready,
     * scanning stops and a location request starts, so no code is read until a position can be
     * attached. onResume calls it when config.gps is 1.
     */
    private void startLocationCheck() {
        if (locationHelper != null) {
            locationHelper.stop();
        }

        locationHelper = new LocationTracker(this);
        if (!locationHelper.isReady()) {
            scanner.stopScanning();
            locationHelper.requestLocation(this);
        }
    }

    /**
     * Removes all spaces before validation, so "V 12 345" becomes "V12345". An expired register
     * ends the screen. A valid code goes to the family flow when the register id equals the
     * familia string and to registerPersonal otherwise. An invalid code shows a message and
     * refreshView resumes scanning.
     */
    private void processBarcode(String barcode) {
        barcode = barcode.replace(" ", "");
        lastCode = barcode;

        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }

        if (AppUtils.isValidBarcode(lastCode, registerModel.config)) {
            if (registerModel.id.contentEquals(getString(R.string.familia))) {
                handleFamiliaCode(lastCode);
            } else {
                registerPersonal(lastCode);
            }
        } else {
            AppUtils.showMessage(this,
                    getString(R.string.not_valid_barcode)
            );
            refreshView();
        }
    }

    /**
     * Builds a member the same way as the family flow but checks no other family and no head
     * record. It only compares the code with the head's cedula and with the members already loaded
     * in memory.
     */
    private void registerPersonal(String personalCode) {
        FamilyMember m = new FamilyMember();
        m.registerId = registerModel.id;
        m.headCedula = jefeFamilia.cedula;
        m.cedula = AppUtils.extractCedula(
                personalCode,
                registerModel.config
        );
        m.carnet = Session.getInstance().user.carnet;
        m.code = personalCode;

        BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(
                personalCode,
                registerModel.config
        );
        m.documentType = barcodeInfo != null ? barcodeInfo.type : -1;
        m.status = -1;
        m.registerType = registerModel.type;

        // A code carrying the head's own cedula, or one already in the in-memory list, is
        // not saved. Either way the scanner closes without a message.
        if (!m.cedula.contentEquals(m.headCedula) && !isAlreadyMember(m)) {
            saveNewMember(m);
        }

        barcodeScannerContent.setVisibility(View.GONE);
        filterDataLayout.setVisibility(View.VISIBLE);
        scanning = false;
        scanner.stopScanning();
    }

    /**
     * Asks before removing the swiped row. "No" cancels the dialog, which fires the cancel
     * listener, and notifyDataSetChanged redraws the swiped row back in place. "Yes" hands the
     * position to adapter.removeItem.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_text));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                adapter.removeItem(position);
            }
        });
        builder.show();
    }

    private void loadRegisterData() {
        Long.parseLong(AppUtils.getCurrentTimestamp());
        // The register id comes from the launching Intent. It and jefeFamilia must both be present
        // for members to load, otherwise familiares stays an empty list.
        registerModel = DatabaseProvider.getInstance(this)
                .getDao()
                .getRegisterModel(getIntent().getStringExtra("registerModelId"));

        jefeFamilia = (FamilyHead) getIntent().getSerializableExtra("jefeFamilia");
        familiares = new ArrayList<>();

        if (registerModel != null && jefeFamilia != null) {
            familiares = new ArrayList<>();
            familiares.addAll(DatabaseProvider.getInstance(this).getDao()
                    .getFamilyMembers(registerModel.id, jefeFamilia.cedula));
        }

        // applyDimension converts density-independent units to pixels for this screen. The cast to
        // int drops the fraction.
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f,
                getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f,
                getResources().getDisplayMetrics());

        // Initial state: the scanner is not open, no code has been read and no permission result
        // is pending.
        scannerPaused = false;
        lastCode = "";
        scanning = false;
        permissionGranted = false;
    }

    /**
     * Linear scan comparing cedulas with equals. An empty list returns false, and members loaded
     * after the last reload are not seen.
     */
    private boolean isAlreadyMember(FamilyMember newFamiliar) {
        for (FamilyMember familiar : familiares) {
            if (familiar.cedula.equals(newFamiliar.cedula)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always reloads the members from the database. The search controls are restored only when the
     * search field is open, which the hidden search icon shows. Any exception is swallowed, so
     * callers such as the continue button still go on to open the scanner.
     */
    private void closeSearch() {
        try {
            reloadMembers();

            if (searchImage.getVisibility() != View.VISIBLE) {
                searchImage.setVisibility(View.VISIBLE);
                searchCloseImage.setVisibility(View.GONE);
                searchEdit.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                adapter.resetFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Stops the camera first, then resumes it only while there is room below config.ccq. When the
     * family is full, for example three members with ccq 3, the panel closes and the continue
     * button shows if at least one member exists.
     */
    private void refreshView() {
        scanner.stopScanning();

        if (registerModel.config.ccq > familiares.size()) {
            scanner.resumeScanning();
        } else {
            barcodeScannerContent.setVisibility(View.GONE);
            filterDataLayout.setVisibility(View.VISIBLE);
            scanning = false;

            if (familiares.size() > 0) {
                continueMayorButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the layout and wires every control. It assumes registerModel is non-null, which
     * onCreate checks before calling it. The member count from loadRegisterData decides whether
     * the empty-list layout starts hidden.
     */
    private void setupViews() {
        setContentView(R.layout.familia_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);

        //cerrar busqueda
        searchCloseImage = findViewById(R.id.imageView_search_close);
        // Close-search icon, tinted with textColor at 20 dp.
        IconDrawable cIcon = new IconDrawable(this);
        cIcon.setIcon(IconResources.Icon.ic_close);
        cIcon.setColor(ColorStateList
                .valueOf(getResources().getColor(R.color.textColor))
                .getDefaultColor()
        );
        cIcon.setSizeDp(20);
        searchCloseImage.setImageDrawable(cIcon);

        searchEdit = findViewById(R.id.edt_searView);
        searchImage = findViewById(R.id.imageView_search);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_search);
        icon.setColor(ColorStateList
                .valueOf(getResources().getColor(R.color.textColor))
                .getDefaultColor()
        );
        icon.setSizeDp(20);
        searchImage.setImageDrawable(icon);
        // Opening the search hides the toolbar image and the scanner panel, stops the camera and
        // shows the keyboard on an emptied field.
        searchImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchImage.setVisibility(View.GONE);
                searchCloseImage.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                searchEdit.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
                barcodeScannerContent.setVisibility(View.GONE);
                scanner.stopScanning();
            }
        });

        searchCloseImage.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
            }
        });

        // Search filtering: more than two characters filter the list and an empty field resets it.
        // One or two characters return early, so "Ma" leaves the list as it is and "Mar" filters
        // it.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 2) {
                    adapter.filter(s.toString());
                } else if (s.length() == 0) {
                    adapter.resetFilter();
                } else {
                    return;
                }

                adapter.notifyDataSetChanged();
            }
        });

        searchImage.setVisibility(View.VISIBLE);

        setTitle("");

        ImageView back = (ImageView) findViewById(R.id.toolbar_back);

        IconDrawable drawable = new IconDrawable(this);
        drawable.setIcon(IconResources.Icon.ic_arrow_left);
        drawable.setColor(getResources().getColor(R.color.textColor));
        drawable.setSizeDp(28);
        back.setImageDrawable(drawable);

        nameText = findViewById(R.id.tvNombre);

        // A non-empty config.cp is parsed as a colour string and wins. Otherwise type 2 uses
        // special, type 1 uses personal and any other type uses global. The block at 553 applies
        // cp again after the name is set.
        if (!registerModel.config.cp.isEmpty()) {
            nameText.setTextColor(
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp))
            );
        } else {
            if (registerModel.type == 2) {
                nameText.setTextColor(
                        getResources().getColor(R.color.special)
                );
            } else if (registerModel.type == 1 || registerModel.type == 2) {
                if (registerModel.type == 1) {
                    nameText.setTextColor(
                            getResources().getColor(R.color.personal)
                    );
                }
            } else {
                nameText.setTextColor(
                        getResources().getColor(R.color.global)
                );
            }
        }

        cedulaText = findViewById(R.id.tvCedula);

        TextView mylistText = findViewById(R.id.textView_not_my_list);

        // Registers other than the family one replace the empty-list text with not_elements.
        if (!registerModel.id.contentEquals(getString(R.string.familia))) {
            mylistText.setText(getString(R.string.not_elements));
        }

        // The head's name is fetched from the service only when online, when the name is empty and
        // when a cedula exists. The request key joins "obtenerName" with the user's cedula, and
        // NameFetchTask posts to the URL built here.
        if (AppUtils.isNetworkAvailable(this)) {
            if (jefeFamilia.name.isEmpty() && !jefeFamilia.cedula.isEmpty()) {
                ServiceRequest request = new ServiceRequest(
                        new NameFetchTask(),
                        "obtenerName" + Session.getInstance().user.cedula,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres"
                );

                RequestManager.getInstance().enqueue(request);
            }
        }

        if (jefeFamilia != null) {
            nameText.setText(
                    WordUtils.capitalizeFully(jefeFamilia.name)
            );
            cedulaText.setText(jefeFamilia.cedula);
        }
        if (!registerModel.config.cp.isEmpty()) {
            int color = Color.parseColor(registerModel.config.cp);
            nameText.setTextColor(color);
        }

        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        // config.ce of 1 hides the menu, but the nce check at the end of this method sets the
        // menu's visibility again and decides the final state.
        fabMenu = findViewById(R.id.fabMenu);

        if (registerModel.config.ce == 1) {
            fabMenu.setVisibility(View.GONE);
        }

        continueMayorButton = findViewById(R.id.button_continue_Mayor);
        FloatingActionButton continueMenorButton = findViewById(
                R.id.button_continue_Menor
        );
        continueMayorButton.setVisibility(View.VISIBLE);
        continueMenorButton.setVisibility(View.VISIBLE);

        // Closes any open search, which also reloads the members from the database, before the cap
        // check in openScannerIfRoom.
        continueMayorButton
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        closeSearch();
                        openScannerIfRoom();
                    }
                });

        // Opens AddMenor with request 1234 while below the cap. It passes the register id, the
        // head's cedula and the head's name under "jefeFamilia". The result returns to
        // onActivityResult.
        continueMenorButton
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (registerModel.config.ccq > familiares.size()) {
                            barcodeScannerContent.setVisibility(View.GONE);
                            filterDataLayout.setVisibility(View.VISIBLE);
                            scanning = false;
                            fabMenu.close(true);
                            Intent intent = new Intent(FamiliaSelectQR.this, AddMenor.class);
                            intent.putExtra("registerModelId", registerModel.id);
                            intent.putExtra("jefeCedula", jefeFamilia.cedula);
                            intent.putExtra("jefeFamilia", jefeFamilia.name);
                            startActivityForResult(intent, 1234);
                            scanner.stopScanning();
                        } else {
                            AppUtils.showMessage(
                                    FamiliaSelectQR.this,
                                    getString(R.string.not_more_scanner)
                            );
                        }
                    }
                });

        // The single add button is shown instead of the menu when config.nce is 0 (see 877).
        final com.google.android.material.floatingactionbutton.FloatingActionButton actionButton =
                findViewById(R.id.floatingAddButton);
        actionButton
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        openScannerIfRoom();
                    }
                });

        // Closes the scanner panel without reading a code and returns to the list.
        final ImageButton closeScannerBtn = findViewById(R.id.close_scanner);
        closeScannerBtn
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        barcodeScannerContent.setVisibility(View.GONE);
                        filterDataLayout.setVisibility(View.VISIBLE);
                        scanning = false;

                        scanner.stopScanning();
                    }
                });

        // Colour scheme. A cp value tints every button and the close-scanner icon. Without one,
        // the menu buttons use global, while the add button and the close icon use personal for
        // type 1, special for type 2, special_grupo for other non-zero types and global for type
        // 0.
        if (!registerModel.config.cp.isEmpty()) {
            ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
            continueMayorButton.setColorPressed(color.getDefaultColor());
            continueMenorButton.setColorPressed(color.getDefaultColor());
            continueMayorButton.setColorNormal(color.getDefaultColor());
            continueMenorButton.setColorNormal(color.getDefaultColor());
            continueMayorButton.setBackgroundColor(color.getDefaultColor());
            continueMenorButton.setBackgroundColor(color.getDefaultColor());
            fabMenu.setMenuButtonColorNormal(color.getDefaultColor());
            fabMenu.setMenuButtonColorPressed(color.getDefaultColor());
            fabMenu.setMenuButtonColorRipple(color.getDefaultColor());

            IconDrawable iconDrawable = new IconDrawable(this);
            iconDrawable.setIcon(
                    IconResources.Icon.ic_scaner_close
            );
            iconDrawable.setColor(color.getDefaultColor());
            iconDrawable.setSizeDp(28);

            closeScannerBtn.setImageDrawable(iconDrawable);

            actionButton.setRippleColor(color.getDefaultColor());
            actionButton.setBackgroundTintList(color);
        } else {
            continueMayorButton.setColorPressed(getResources().getColor(R.color.global));
            continueMenorButton.setColorPressed(getResources().getColor(R.color.global));
            continueMayorButton.setColorNormal(getResources().getColor(R.color.global));
            continueMenorButton.setColorNormal(getResources().getColor(R.color.global));
            continueMayorButton
                    .setBackgroundColor(getResources().getColor(R.color.global));
            continueMenorButton
                    .setBackgroundColor(getResources().getColor(R.color.global));
            fabMenu.setMenuButtonColorNormal(getResources().getColor(R.color.global));
            fabMenu.setMenuButtonColorPressed(getResources().getColor(R.color.global));
            fabMenu.setMenuButtonColorRipple(getResources().getColor(R.color.global));
            actionButton.setRippleColor(
                    ContextCompat.getColor(this, R.color.global)
            );
            actionButton.setBackgroundTintList(
                    ContextCompat.getColorStateList(this, R.color.global)
            );

            if (registerModel.type != 0) {
                int color;

                if (registerModel.type == 1) {
                    color = R.color.personal;
                    actionButton.setRippleColor(
                            ContextCompat.getColor(this, R.color.personal)
                    );
                    actionButton.setBackgroundTintList(
                            ContextCompat.getColorStateList(this, R.color.personal)
                    );
                } else if (registerModel.type == 2) {
                    color = R.color.special;
                    actionButton.setRippleColor(
                            ContextCompat.getColor(this, R.color.special)
                    );
                    actionButton.setBackgroundTintList(
                            ContextCompat.getColorStateList(this, R.color.special)
                    );
                } else {
                    color = R.color.special_grupo;
                    actionButton.setRippleColor(
                            ContextCompat.getColor(this, R.color.special_grupo)
                    );
                    actionButton.setBackgroundTintList(
                            ContextCompat.getColorStateList(this, R.color.special_grupo)
                    );
                }

                IconDrawable iconDrawable = new IconDrawable(this);

                iconDrawable.setIcon(
                        IconResources.Icon.ic_scaner_close
                );
                iconDrawable.setColor(
                        getResources().getColor(color)
                );
                iconDrawable.setSizeDp(28);

                closeScannerBtn.setImageDrawable(iconDrawable);
            } else {
                actionButton.setRippleColor(
                        ContextCompat.getColor(this, R.color.global)
                );
                actionButton.setBackgroundTintList(
                        ContextCompat.getColorStateList(this, R.color.global)
                );

                IconDrawable iconDrawable = new IconDrawable(this);
                iconDrawable.setIcon(
                        IconResources.Icon.ic_scaner_close
                );
                iconDrawable.setColor(
                        getResources().getColor(R.color.global)
                );
                iconDrawable.setSizeDp(28);

                closeScannerBtn.setImageDrawable(iconDrawable);
            }
        }

        TextView lista = (TextView)
                findViewById(R.id.textView_not_list);

        notMyListLayout = (LinearLayout)
                findViewById(R.id.not_my_list_lay);

        // The empty-state layout is hidden when members exist. The adapter also receives this
        // layout.
        if (familiares.size() != 0) {
            notMyListLayout.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.rv_list_familiares);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new FamiliarAdapter(this, familiares, registerModel, notMyListLayout);
        recyclerView.setAdapter(adapter);

        // Swipe-to-delete is attached only when config.delete_permission is 1. SimpleCallback(0,
        // 4) allows no drag and only left swipes, since 4 is ItemTouchHelper.LEFT.
        if(registerModel.config.delete_permission == 1) {
            // swipe to the left to delete a relative
            ItemTouchHelper.SimpleCallback
                    itemTouchHelperCallback =
                    new ItemTouchHelper.SimpleCallback(0, 4) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        // Header and footer holders return 0 flags, so they cannot be swiped.
                        @Override
                        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                            if (viewHolder
                                    instanceof
                                    HeaderViewHolder
                            ) {
                                return 0;
                            } else if (viewHolder
                                    instanceof
                                    FooterViewHolder
                            ) {
                                return 0;
                            }

                            return super.getMovementFlags(recyclerView, viewHolder);
                        }

                        // The row is not removed here. confirmDelete decides, and a cancel redraws
                        // the row in place.
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                            int position = viewHolder.getAdapterPosition();
                            confirmDelete(position);
                        }

                        // actionState 1 is ItemTouchHelper.ACTION_STATE_SWIPE. For a left swipe it
                        // paints the uncovered area and centres the icon vertically. For example,
                        // with right edge 1080, dX -300 and a 50-pixel icon, the strip spans 780
                        // to 1080 and the icon's left is 780 + 100 = 880. With a row height of 200
                        // and an icon height of 60, the icon's top is the row top plus 70.
                        @Override
                        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      float dX, float dY, int actionState, boolean isCurrentlyActive) {

                            if (actionState == 1) {
                                View itemView = viewHolder.itemView;

                                Paint p = new Paint();
                                if (dX < 0) {
                                    p.setColor(FamiliaSelectQR.this
                                            .getResources().getColor(R.color.global));
                                    RectF background = new RectF(itemView.getRight() + dX,
                                            itemView.getTop(),
                                            itemView.getRight(),
                                            itemView.getBottom());
                                    canvas.drawRoundRect(background, 0, 0, p);

                                    Bitmap deleteIcon = AppUtils.scaleBitmap(BitmapFactory.decodeResource(
                                            FamiliaSelectQR.this.getResources(),
                                            R.drawable.delete
                                    ), iconWidth, iconHeight);

                                    int itemHeight = itemView.getBottom() - itemView.getTop();
                                    float left = itemView.getRight() + dX + deleteIcon.getWidth() * 2;
                                    float top = itemView.getTop() +
                                            itemHeight / 2f -
                                            deleteIcon.getHeight() / 2f;

                                    canvas.drawBitmap(deleteIcon, left, top, null);

                                    p.setColor(FamiliaSelectQR.this
                                            .getResources()
                                            .getColor(R.color.backColorGray));

                                    background = new RectF(
                                            itemView.getRight(),
                                            itemView.getTop(),
                                            itemView.getRight(),
                                            itemView.getBottom()
                                    );

                                    canvas.drawRoundRect(
                                            background,
                                            10,
                                            10,
                                            p
                                    );

                                    // super.onChildDraw is called only inside the left-swipe
                                    // branch, and it is the call that moves the row by dX.
                                    super.onChildDraw(
                                            canvas,
                                            recyclerView,
                                            viewHolder,
                                            dX,
                                            dY,
                                            actionState,
                                            isCurrentlyActive
                                    );
                                }
                            }
                        }
                    };

            new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        }

        // The scanner panel starts hidden, and the list is shown until the user asks to scan.
        barcodeScannerContent = findViewById(R.id.barcode_scanner_content);
        barcodeScannerContent.setVisibility(View.GONE);

        filterDataLayout = findViewById(R.id.filter_data);

        // config.scp of 1 hides the button that opens manual entry.
        ImageButton switchBtn = findViewById(R.id.switch_scanner_manual);
        switchScannerButton = switchBtn;
        if (registerModel.config.scp == 1) {
            switchScannerButton.setVisibility(View.GONE);
        } else {
            switchScannerButton.setVisibility(View.VISIBLE);
        }
        // Manual entry closes the scanner and opens ScannerManualActivity with request 123. A
        // result of RESULT_OK adds the returned cedula, and result code 3 reopens the scanner.
        switchBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                barcodeScannerContent.setVisibility(View.GONE);
                filterDataLayout.setVisibility(View.VISIBLE);
                scanning = false;
                scanner.stopScanning();

                Intent intent = new Intent(FamiliaSelectQR.this, ScannerManualActivity.class);
                intent.putExtra("registerModelId", registerModel.id);
                startActivityForResult(intent, 123);
            }
        });

        // config.nce of 0 shows the single add button and hides the menu. Any other value shows
        // the menu with its two continue buttons.
        if (registerModel.config.nce == 0) {
            fabMenu.setVisibility(View.GONE);
            actionButton.show();
        } else {
            fabMenu.setVisibility(View.VISIBLE);
            actionButton.hide();
        }
    }

    /**
     * Shows a blocking dialog about a person who cannot simply be added. Type 0 means the person
     * heads another family and only offers OK. Type 1 means they belong to another head and offers
     * to move them here. The scanner always closes first, and nothing is shown once the activity
     * is finishing.
     */
    private void showResultDialog(final int resultType, String identCard, FamilyMember fm) {
        barcodeScannerContent.setVisibility(View.GONE);
        filterDataLayout.setVisibility(View.VISIBLE);
        scanning = false;
        scanner.stopScanning();

        if (isFinishing())
            return;

        // Values that are not 9, 11 or 12 characters long are reduced to a cedula with the
        // register's config before they appear in the message. A value of one of those lengths is
        // shown as it came in.
        if (identCard.length() != 9
                && identCard.length() != 11
                && identCard.length() != 12
        ) {
            identCard = AppUtils.extractCedula(
                    identCard,
                    registerModel.config
            );
        }

        String message = "";
        String title = "";
        int iconId = 0;

        switch (resultType) {
            case 0:
                iconId = R.drawable.error_ico;
                title = getString(R.string.alert);

                // jefeInfo here is the record of the scanned person, who heads another family.
                // Without a record, the raw identity value is shown instead.
                if (jefeInfo != null) {
                    message = WordUtils.capitalizeFully(jefeInfo.name) +
                            " (" +
                            jefeInfo.cedula +
                            ") " +
                            getString(R.string.error_jefeFamilia);
                } else {
                    message = identCard + " " +
                            getString(R.string.error_jefeFamilia);
                }

                break;

            case 1:
                iconId = R.drawable.alerta_ico;
                title = getString(R.string.alert);

                // For type 1, jefeInfo is the other head's record looked up by the caller. Without
                // it, the head name and cedula stored on the member are used.
                if (jefeInfo != null) {
                    message =
                            WordUtils.capitalizeFully(fm.name)
                                    + " (" + fm.cedula + ") "
                                    + getString(R.string.es_familiar_1)
                                    + " " + WordUtils.capitalizeFully(jefeInfo.name) +
                                    " (" + jefeInfo.cedula + ") " +
                                    getString(R.string.es_familiar_2);

                } else {
                    message =
                            WordUtils.capitalizeFully(fm.name)
                                    + " (" + fm.cedula + ") "
                                    + getString(R.string.es_familiar_1)
                                    + " " + WordUtils.capitalizeFully(fm.headName)
                                    + " (" + fm.headCedula + ") "
                                    + getString(R.string.es_familiar_2);
                }
                break;
        }

        LayoutInflater inflate =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View addView = inflate.inflate(
                R.layout.dialog_layout,
                null
        );

        TextView titleTextView = (TextView) addView
                .findViewById(R.id.textView_title);
        titleTextView.setText(Html.fromHtml(title));
        if (!registerModel.config.cp.isEmpty()) {
            titleTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        }

        TextView messageTextView = (TextView) addView
                .findViewById(R.id.textView_message);
        messageTextView.setText(" " + message);

        ImageView imgView = (ImageView) addView.findViewById(R.id.imageView_img);

        LinearLayout okButton = (LinearLayout) addView
                .findViewById(R.id.button_accept_t);
        if (!registerModel.config.cp.isEmpty()) {
            okButton.setBackgroundColor(
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor()
            );
        }

        // The dialog is not cancelable, so it closes only through its own buttons, each of which
        // also resets the scanner state.
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this);
        alertDialog.setView(addView);
        alertDialog.setCancelable(false);

        resultDialog = alertDialog.create();

        Window window = resultDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        resultDialog.show();

        // The OK button colour is set again after show(), falling back to special_familia when
        // config.cp is empty.
        okButton.setBackgroundColor(
                !registerModel.config.cp.isEmpty() ?
                        Color.parseColor(registerModel.config.cp) :
                        getResources().getColor(R.color.special_familia)
        );

        if (iconId != 0) {
            imgView.setImageResource(iconId);
        } else {
            imgView.setVisibility(View.GONE);
        }

        View lay_img = addView.findViewById((R.id.lay_img));

        // Type 1 shows the text layout with OK and cancel. Type 0 shows the image layout with a
        // single accept button and hides the cancel button.
        if (resultType != 0) {
            lay_img.setVisibility(View.GONE);
            addView.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        } else {
            lay_img.setVisibility(View.VISIBLE);
            addView.findViewById(R.id.lay_text).setVisibility(View.GONE);
            addView.findViewById(R.id.button_cancel).setVisibility(View.GONE);

            ImageButton acceptButton = (ImageButton) addView
                    .findViewById(R.id.button_accept);
            acceptButton.setBackgroundColor(
                    !registerModel.config.cp.isEmpty() ?
                            ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor() :
                            getResources().getColor(R.color.special_familia)
            );
            acceptButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (resultType == 0) {
                        resultDialog.dismiss();
                        barcodeScannerContent.setVisibility(View.GONE);
                        filterDataLayout.setVisibility(View.VISIBLE);
                        scanning = false;
                        refreshView();
                    }
                }
            });
        }

        // On OK, type 1 moves the member. It deletes the old row and queues it with flag 0, marks
        // the current head's family as changed, reassigns the member to this head with the same
        // timestamp, queues it with flag 1 and inserts it. Then the list is reloaded.
        okButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                resultDialog.dismiss();

                switch (resultType) {
                    case 1:
                        String timestamp = AppUtils.getCurrentTimestamp();

                        //mover el familiar de la familia anterior a otra
                        DatabaseProvider.getInstance(FamiliaSelectQR.this).getDao()
                                .removeFamilyMember(registerModel.id, fm.headCedula, fm.cedula);

                        fm.timestamp = timestamp;

                        if (locationHelper != null) {
                            Location l = locationHelper.getLastLocation();
                            if (l != null) {
                                fm.location = new LatLng(l.getLatitude(), l.getLongitude());
                            }
                        }

                        DatabaseProvider.getInstance(FamiliaSelectQR.this).getDao().queueForUpload(fm, 0);
                        DatabaseProvider.getInstance(FamiliaSelectQR.this).getDao().markFamilyChanged(jefeFamilia.cedula);
                        //agregar el familiar a la familia actual
                        fm.headCedula = jefeFamilia.cedula;
                        fm.headName = jefeFamilia.name;
                        fm.timestamp = timestamp;

                        DatabaseProvider.getInstance(FamiliaSelectQR.this).getDao().queueForUpload(fm, 1);
                        DatabaseProvider.getInstance(FamiliaSelectQR.this).getDao().insertFamilyMember(fm);

                        // After clear(), familiares is pointed at the list the DAO returns, so a
                        // new adapter is built around that list and set on the RecyclerView.
                        familiares.clear();
                        familiares = DatabaseProvider.getInstance(FamiliaSelectQR.this)
                                .getDao()
                                .getFamilyMembers(registerModel.id, jefeFamilia.cedula);
                        adapter = new FamiliarAdapter(FamiliaSelectQR.this, familiares, registerModel, notMyListLayout);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        barcodeScannerContent.setVisibility(View.GONE);
                        filterDataLayout.setVisibility(View.VISIBLE);
                        scanning = false;
                        resultDialog.dismiss();

                        // Same upload start rule as saveNewMember: online and no upload running.
                        if (AppUtils.isNetworkAvailable(FamiliaSelectQR.this)) {
                            if (!UploadState.getInstance().running) {
                                Intent intent = new Intent(veQrApp.getAppContext(), uploadService.class);
                                veQrApp.getAppContext().startService(intent);
                            }
                        }

                        break;
                    case 0:
                        resultDialog.dismiss();
                        barcodeScannerContent.setVisibility(View.GONE);
                        filterDataLayout.setVisibility(View.VISIBLE);
                        scanning = false;
                        break;
                    // Only types 0 and 1 reach refreshView. Any other type returns with the
                    // scanner stopped.
                    default:
                        return;
                }
                refreshView();
            }
        });

        // Cancel leaves the member where they are and only restores the list and the scanner.
        if (resultType != 0) {
            LinearLayout cancelButton =
                    (LinearLayout) addView.findViewById(R.id.button_cancel_t);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new SafeClickListener() {

                @Override
                public void onSafeClick(View v) {
                    barcodeScannerContent.setVisibility(View.GONE);
                    filterDataLayout.setVisibility(View.VISIBLE);
                    scanning = false;
                    resultDialog.dismiss();
                    refreshView();
                }
            });
        }
    }

    /**
     * Replaces familiares with a fresh copy of the stored members and gives it to the adapter.
     * When jefeFamilia is null, nothing changes.
     */
    private void reloadMembers() {
        if (jefeFamilia != null) {
            familiares = new ArrayList<>();
            familiares.addAll(
                    DatabaseProvider.getInstance(this).getDao()
                            .getFamilyMembers(registerModel.id, jefeFamilia.cedula)
            );

            adapter.setItems(familiares);
        }
    }

    /**
     * Runs a blocking HTTP POST, so it is called only from NameFetchTask.doInBackground. Every
     * request carries screenname ("P" plus the user id), a generated token and the current
     * timestamp. The URL suffix adds fields: "registro/especial/obtener/nombres" adds cedula,
     * carnet and rid, "2qr/persona/lecturas" adds id, cedula and timestamp, and any other URL
     * sends only the common three.
     */
    private HttpResponse buildRequest(String protocol) {
        Map<String, String> fields = new HashMap<>();
        String screenname = "P" + AppSession.getInstance().user.id;
        String identification = AppUtils.generateToken(
                this,
                AppSession.getInstance().user.id,
                "P"
        );
        String timestamp = AppUtils.getCurrentTimestamp();

        fields.put("screenname", screenname);
        fields.put("token", identification);
        fields.put("current_timestamp", timestamp);

        if (protocol.endsWith("2qr/persona/lecturas")) {
            fields.put("id", registerModel.id);
            fields.put("cedula", Session.getInstance().user.cedula);
            fields.put("timestamp", registerModel.timestamp);
        } else if (protocol.endsWith("registro/especial/obtener/nombres")) {
            fields.put("cedula", jefeFamilia.cedula);
            fields.put("carnet", Session.getInstance().user.carnet);
            fields.put("rid", registerModel.id);
        }

        HttpClient httpClient = new HttpClient();

        return httpClient.post(protocol, fields);
    }

    /**
     * Four request codes are handled. For 573 with RESULT_OK, this screen returns RESULT_OK and
     * finishes. For 123 with RESULT_OK (manual entry) and 1234 with RESULT_OK (minor entry), the
     * returned cedula goes through the same three-way check as handleFamiliaCode. For 123 with
     * result 3, the scanner reopens if there is room. Everything else is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 573) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getIntent());
                finish();
            }
            return;
        } else if (requestCode == 123
                && resultCode == RESULT_OK) {
            // Both returned extras are read from data.getExtras(), so a RESULT_OK reply must
            // include a bundle.
            String cedula = data.getExtras().getString("cedula");
            String oldFamilia = data.getExtras().getString("name");

            FamilyMember familyMember = DatabaseProvider
                    .getInstance(this)
                    .getDao()
                    .findFamilyMember(registerModel.id, jefeFamilia.cedula, cedula);

            //es familiar de otro jefe familia, cambiarle la familia
            if (familyMember != null && !familyMember.headCedula.contentEquals(jefeFamilia.cedula)) {
                jefeInfo = DatabaseProvider.getInstance(this).getDao().findNameRecord(familyMember.headCedula);
                showResultDialog(1, cedula, familyMember);
            } else {
                //no es familiar de nadie, enviarlo a registrar a esta familia
                if (familyMember == null) {
                    // Unlike the scan path, this member has no code, carnet or documentType. The
                    // timestamp is set here as well as in saveNewMember.
                    FamilyMember m = new FamilyMember();
                    m.registerId = registerModel.id;
                    m.headCedula = jefeFamilia.cedula;
                    m.cedula = cedula;
                    m.status = -1;
                    m.registerType = registerModel.type;
                    m.timestamp = AppUtils.getCurrentTimestamp();

                    if (locationHelper != null) {
                        Location loc = locationHelper.getLastLocation();
                        if (loc != null) {
                            m.location = new LatLng(loc.getLatitude(), loc.getLongitude());
                        }
                    }

                    jefeInfo = DatabaseProvider.getInstance(this).getDao().findNameRecord(m.cedula);

                    if (jefeInfo != null) {
                        m.name = jefeInfo.name;
                    }

                    FamilyHead existingRecord = DatabaseProvider
                            .getInstance(this)
                            .getDao()
                            .findFamilyHead(registerModel.id, m.cedula);

                    if (existingRecord != null) {
                        if (!jefeFamilia.cedula.contentEquals(m.cedula)) {
                            showResultDialog(0, cedula, null);
                        } else {
                            Toast.makeText(
                                    this,
                                    getResources().getString(R.string.isBossThisFamilia),
                                    Toast.LENGTH_SHORT
                            ).show();

                            barcodeScannerContent.setVisibility(View.GONE);
                            filterDataLayout.setVisibility(View.VISIBLE);
                            scanning = false;
                        }
                    } else {
                        // A non-null name returned by the entry screen overrides the name found in
                        // the local record.
                        if (oldFamilia != null) {
                            m.name = oldFamilia;
                        }
                        saveNewMember(m);
                    }
                } else {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.isInFamily),
                            Toast.LENGTH_SHORT
                    ).show();

                    barcodeScannerContent.setVisibility(View.GONE);
                    filterDataLayout.setVisibility(View.VISIBLE);
                    scanning = false;
                }
            }
        } else if (requestCode == 123
                && resultCode == 3) {
            // Result code 3 from manual entry reopens the scanner under the same ccq cap as
            // openScannerIfRoom.
            if (registerModel.config.ccq > familiares.size()) {
                barcodeScannerContent.setVisibility(View.VISIBLE);
                filterDataLayout.setVisibility(View.GONE);
                scanning = true;
                fabMenu.close(true);
                refreshView();
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.not_more_scanner),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                // Same flow as request 123, plus "extra_info", which is stored on the new member.
                String cedula = data.getExtras().getString("cedula");
                String oldFamilia = data.getExtras().getString("name");
                String extraInfo = data.getExtras().getString("extra_info");

                FamilyMember familyMember = DatabaseProvider
                        .getInstance(this)
                        .getDao()
                        .findFamilyMember(registerModel.id, jefeFamilia.cedula, cedula);

                //es familiar de otro jefe familia, cambiarle la familia
                if (familyMember != null && !familyMember.headCedula.contentEquals(jefeFamilia.cedula)) {
                    jefeInfo = DatabaseProvider
                            .getInstance(this)
                            .getDao()
                            .findNameRecord(familyMember.headCedula);
                    showResultDialog(1, cedula, familyMember);
                } else {
                    //no es familiar de nadie, enviarlo a registrar a esta familia
                    if (familyMember == null) {
                        FamilyMember m = new FamilyMember();
                        m.registerId = registerModel.id;
                        m.headCedula = jefeFamilia.cedula;
                        m.cedula = cedula;
                        m.extraInfo = extraInfo;
                        m.status = -1;
                        m.registerType = registerModel.type;
                        m.timestamp = AppUtils.getCurrentTimestamp();

                        if (locationHelper != null) {
                            Location loc = locationHelper.getLastLocation();
                            if (loc != null) {
                                m.location = new LatLng(loc.getLatitude(), loc.getLongitude());
                            }
                        }

                        jefeInfo = DatabaseProvider.getInstance(this).getDao().findNameRecord(m.cedula);

                        if (jefeInfo != null) {
                            m.name = jefeInfo.name;
                        }

                        FamilyHead existingRecord = DatabaseProvider
                                .getInstance(this)
                                .getDao()
                                .findFamilyHead(registerModel.id, m.cedula);

                        if (existingRecord != null) {
                            if (!jefeFamilia.cedula.contentEquals(m.cedula)) {
                                showResultDialog(0, cedula, null);
                            } else {
                                Toast.makeText(
                                        this,
                                        getResources().getString(R.string.isBossThisFamilia),
                                        Toast.LENGTH_SHORT
                                ).show();

                                barcodeScannerContent.setVisibility(View.GONE);
                                filterDataLayout.setVisibility(View.VISIBLE);
                                scanning = false;
                            }
                        } else {
                            if (oldFamilia != null) {
                                m.name = oldFamilia;
                            }

                            saveNewMember(m);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getResources().getString(R.string.isInFamily),
                                Toast.LENGTH_SHORT
                        ).show();

                        barcodeScannerContent.setVisibility(View.GONE);
                        filterDataLayout.setVisibility(View.VISIBLE);
                        scanning = false;
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * Order matters. loadRegisterData must run first, and setupViews must inflate the layout
     * before the ScannerController is given the mlkit_scanner_content view. The switch that
     * follows colours the scanner frame and the manual-entry icon by register type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRegisterData();

        if (registerModel == null) {
            Toast.makeText(
                    this,
                    getString(R.string.register_expired),
                    Toast.LENGTH_SHORT
            ).show();
            finish();
            return;
        } else {
            setupViews();
        }

        scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scanner.initialize();
        scanner.start();

        // Type 0 uses global and type 1 uses personal. Type 2 uses special_familia for the family
        // register and special otherwise. Any other type uses config.cp when set and special_grupo
        // when not.
        switch (registerModel.type) {
            case 0:
                scanner.setFrameColor(ColorStateList
                        .valueOf(getResources()
                                .getColor(R.color.global)).getDefaultColor());

                IconDrawable icon0 = new IconDrawable(this);
                icon0.setIcon(
                        IconResources.Icon.ic_edit_plus
                );
                icon0.setColor(
                        getResources().getColor(R.color.global)
                );
                icon0.setSizeDp(28);
                switchScannerButton.setImageDrawable(icon0);
                break;

            case 1:
                scanner.setFrameColor(
                        ColorStateList
                                .valueOf(getResources()
                                        .getColor(R.color.personal))
                                .getDefaultColor()
                );

                IconDrawable icon1 = new IconDrawable(this);
                icon1.setIcon(
                        IconResources.Icon.ic_edit_plus
                );
                icon1.setColor(
                        getResources().getColor(R.color.personal)
                );
                icon1.setSizeDp(28);

                switchScannerButton.setImageDrawable(icon1);
                break;

            case 2:
                if (registerModel
                        .id
                        .contentEquals(getResources()
                                .getString(R.string.familia))
                ) {
                    scanner.setFrameColor(
                            ColorStateList.valueOf(
                                    getResources().getColor(R.color.special_familia)
                            ).getDefaultColor());

                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(
                            IconResources.Icon.ic_edit_plus
                    );
                    icon2.setColor(
                            getResources().getColor(R.color.special_familia)
                    );
                    icon2.setSizeDp(28);

                    switchScannerButton.setImageDrawable(icon2);
                } else {
                    scanner.setFrameColor(
                            ColorStateList
                                    .valueOf(getResources()
                                            .getColor(R.color.special))
                                    .getDefaultColor());

                    IconDrawable icon2 = new IconDrawable(this);
                    icon2.setIcon(
                            IconResources.Icon.ic_edit_plus
                    );
                    icon2.setColor(
                            getResources().getColor(R.color.special)
                    );
                    icon2.setSizeDp(28);

                    switchScannerButton.setImageDrawable(icon2);
                }

                break;

            default:
                if (!registerModel.config.cp.isEmpty()) {
                    scanner.setFrameColor(
                            ColorStateList
                                    .valueOf(
                                            Color.parseColor(registerModel.config.cp)
                                    )
                                    .getDefaultColor()
                    );

                    IconDrawable icon3 = new IconDrawable(this);

                    icon3.setIcon(
                            IconResources.Icon.ic_edit_plus
                    );
                    icon3.setColor(
                            Color.parseColor(registerModel.config.cp)
                    );
                    icon3.setSizeDp(28);

                    switchScannerButton.setImageDrawable(icon3);
                } else {
                    scanner.setFrameColor(
                            ColorStateList
                                    .valueOf(
                                            getResources().getColor(R.color.special_grupo)
                                    )
                                    .getDefaultColor()
                    );

                    IconDrawable icon3 = new IconDrawable(this);
                    icon3.setIcon(
                            IconResources.Icon.ic_edit_plus
                    );
                    icon3.setColor(
                            getResources().getColor(R.color.special_grupo)
                    );
                    icon3.setSizeDp(28);

                    switchScannerButton.setImageDrawable(icon3);
                }
        }
    }

    /**
     * Releases the camera and stops location updates. Both are checked for null because onCreate
     * can finish before they are created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null) {
            scanner.release();
        }
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * The scanner handles the result first. For code 1113 the flag is set even when permission is
     * denied, so the next onResume skips one location check, and a denial also shows a long toast.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1113:
                permissionGranted = true;
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(this,
                            getString(R.string.not_permission_granted),
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
        }
    }

    /**
     * The scanner resumes only when it was open and no result dialog is showing. Location checking
     * restarts when config.gps is 1, unless this resume follows the 1113 permission result.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (scanning && !scannerPaused && (resultDialog == null || !resultDialog.isShowing())) {
            refreshView();
        }

        if (scanning) {
            scannerPaused = false;
        }

        if (!permissionGranted) {
            if (registerModel != null) {
                //activar manejador de ubicación
                if (registerModel.config.gps == 1) {
                    startLocationCheck();
                }
            }
        }

        scannerPaused = false;
        permissionGranted = false;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Callback from the scanner side. It reapplies the cap check and resumes or closes the panel.
     */
    @Override
    public void restartScanner() {
        refreshView();
    }

    @Override
    public void onScanEvent(ScanEvent event) {

    }

    /**
     * Scans with null text are ignored. With GPS required and no fix yet, a location request
     * starts and the scan is dropped, so the code must be read again.
     */
    @Override
    public void onBarcodeScanned(ScanResult result) {
        if (result.getText() != null) {
            if (registerModel != null) {
                //activar manejador de ubicación
                if (registerModel.config.gps == 1 && !locationHelper.isReady()) {
                    locationHelper.requestLocation(this);
                    return;
                }
            }

            processBarcode(result.getText());
        }
    }

    /**
     * Fetches the head's name in the background. The first parameter is used as the request URL,
     * and the result updates the header and the local record.
     */
    private class NameFetchTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // finishTask runs before any status check, so the request is released even when the
            // response is ignored.
            super.finishTask();

            // Only 200 and 400 responses are parsed. A 401 returns at once, and any other status
            // is ignored.
            if (result.statusCode == 200 ||
                    result.statusCode == 400 ||
                    result.statusCode == 401
            ) {
                if (result.statusCode == 401) {
                    return;
                }

                try {
                    JSONObject res = new JSONObject(result.body);
                    int op = res.getInt("op");

                    // Only op 1 has an effect. The name goes to jefeFamilia, the header text
                    // and the stored record for jefeFamilia.cedula. JSON errors are swallowed.
                    switch (op) {
                        case 1:
                            jefeFamilia.name = res.getString("nombres");
                            nameText.setText(
                                    WordUtils.capitalizeFully(res.getString("nombres"))
                            );
                            DatabaseProvider.getInstance(FamiliaSelectQR.this)
                                    .getDao()
                                    .updateName(jefeFamilia.cedula, jefeFamilia.name);
                            break;
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }
}
