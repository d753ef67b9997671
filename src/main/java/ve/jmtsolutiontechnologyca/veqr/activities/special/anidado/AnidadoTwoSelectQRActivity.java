/*
 * Lets the user add members under one family head for one register, taking them from scanned
 * barcodes, a manual entry screen or a screen for members without a cedula, then storing each
 * locally, queueing it for upload and listing it with swipe actions. onCreate runs readIntentData,
 * then initViews, then starts the scanner controller. That order matters because initViews
 * dereferences registerModel and creates familyAdapter, which saving and scanning rely on. A scan
 * goes through onBarcodeScanned, handleBarcode, an optional showConfirmDialog and then
 * saveMemberByCedula, which either saves at once through saveFamilyMember or opens an extra-info
 * screen whose result comes back through onActivityResult. NameLookupTask and lookUpNameOnServer
 * share cachedNameRecord, and familyMembers is changed in place by saveFamilyMember and replaced
 * by reloadFamilyMembers.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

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

import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqSyncTask;
import ve.jmtsolutiontechnologyca.veqr.adapters.FamiliarAdapter;
import ve.jmtsolutiontechnologyca.veqr.listeners.BarcodeListener;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeInfo;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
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

/**
 * The activity itself is passed to ScannerController in onCreate as its listener arguments, and
 * the controller's results arrive through restartScanner, onScanEvent and onBarcodeScanned.
 */
public class AnidadoTwoSelectQRActivity extends AppCompatActivity implements ScanCallback, BarcodeListener  {
    /**
     * Read from the "jefeFamilia" intent extra. Its cedula is the key for loading, checking and
     * saving the members shown here.
     */
    private FamilyHead familyHead;

    /**
     * Loaded by id from the database in readIntentData. When it is null, onCreate finishes before
     * any view is built.
     */
    private RegisterModel registerModel;
    private FamiliarAdapter familyAdapter;
    /**
     * Ordered newest first, because saveFamilyMember inserts at index 0.
     */
    private List<FamilyMember> familyMembers;
    private FloatingActionMenu fabMenu;
    private TextView nameTextView;
    private EditText searchEditText;
    private ImageView searchIcon, searchCloseIcon;
    private InputMethodManager inputMethodManager;
    private LinearLayout filterLayout;
    /**
     * Pixel sizes converted from dp in readIntentData. They are used only when drawing the swipe
     * backgrounds in onChildDraw.
     */
    private int smallIconSize, deleteIconSize, confirmIconSize;
    /**
     * Holds the last scanned code with its spaces removed, as set by handleBarcode.
     */
    private String lastBarcode;
    /**
     * Filled from the database by lookUpNameOnServer or from the server by NameLookupTask, and
     * read by showConfirmDialog to show a name. It is never cleared, so it can still hold the
     * record from an earlier scan.
     */
    private NameRecord cachedNameRecord;
    /**
     * Null until startLocationCapture creates it, and replaced on each later capture.
     */
    private LocationTracker locationHelper;
    private ImageButton switchScannerButton;
    private RelativeLayout scannerContainer;
    private ScannerController scannerController;
    /**
     * Boxed Booleans start as null. readIntentData sets both to false before onResume unboxes
     * scannerVisible.
     */
    private Boolean scannerVisible, permissionRequested;

    /**
     * Fetches a person's name in the background. An empty cedula means the lookup is for the
     * session user, and the result is then written to the head's stored name instead of the name
     * cache.
     */
    private class NameLookupTask extends ServiceTask {
        String cedula;

        @Override
        protected HttpResponse doInBackground(String... params) {
            // Kept in a field so onPostExecute knows which of the two cases this lookup was.
            cedula = params[1];
            return sendRequest(params[0], cedula);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // Runs before any early return, so the task is finished even when the response is
            // ignored.
            super.finishTask();
            int statusCode = result.statusCode;
            // Only 200 and 400 bodies are parsed: 401 returns at once, and any other status, such
            // as 500, falls through with no change.
            if (statusCode == 200 || statusCode == 400 || statusCode == 401) {
                if (statusCode == 401) return;

                // Any parse or database error is swallowed, so a malformed body leaves the header
                // and the cache as they were.
                try {
                    JSONObject root = new JSONObject(result.body);
                    // Only a body whose op is 1 is used. Any other value is ignored.
                    if (root.getInt("op") == 1) {
                        // For a scanned member, the name is cached in memory and stored, so that
                        // later lookups and saves for this cedula find it without the network.
                        if (!cedula.isEmpty()) {
                            cachedNameRecord = new NameRecord();
                            cachedNameRecord.name = WordUtils.capitalizeFully(root.getString("nombres"));
                            cachedNameRecord.cedula = cedula;
                            DatabaseProvider.getInstance(AnidadoTwoSelectQRActivity.this).getDao().insertNameRecord(cachedNameRecord);
                        } else {
                            // The session keeps the raw name, while the header shows it
                            // capitalised. The head's row is updated by the head's cedula.
                            Session.getInstance().user.name = root.getString("nombres");
                            nameTextView.setText(WordUtils.capitalizeFully(root.getString("nombres")));
                            DatabaseProvider.getInstance(AnidadoTwoSelectQRActivity.this).getDao().updateName(familyHead.cedula, Session.getInstance().user.name);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Acts only while the scanner is hidden, so repeated taps do not resume scanning twice. It
     * swaps the filter bar for the scanner and closes the floating menu.
     */
    private void showScanner() {
        if (scannerContainer.getVisibility() == View.GONE) {
            scannerContainer.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.GONE);
            scannerVisible = true;
            fabMenu.close(true);
            scannerController.resumeScanning();
        }
    }

    /**
     * Persists a member, updates local list + adapter, and enqueues upload sync.
     */
    private void saveFamilyMember(FamilyMember member) {
        // When GPS is required and no location is ready yet, only a location request is made and
        // the member is not stored on this call. The adapter is still refreshed at the end.
        if (registerModel != null && registerModel.config.gps == 1 && !locationHelper.isReady()) {
            locationHelper.requestLocation(this);
        } else {
            if (member != null) {
                // A name already cached for this cedula replaces whatever name the member carried.
                NameRecord nr = DatabaseProvider.getInstance(AnidadoTwoSelectQRActivity.this).getDao().findNameRecord(member.cedula);
                if (nr != null) member.name = nr.name;

                // A member whose cedula is already listed is moved to the top instead of being
                // added twice. For example, saving B into [A, B] gives [B, A].
                int idx = indexOfMember(member);
                if (idx != -1) familyMembers.remove(idx);

                familyMembers.add(0, member);
                familyAdapter.notifyDataSetChanged();

                // The timestamp and location are set after the list update. Because the list holds
                // the same object, the shown row gets them too.
                member.timestamp = AppUtils.getCurrentTimestamp();
                if (locationHelper != null) {
                    Location loc = locationHelper.getLastLocation();
                    if (loc != null) member.location = new LatLng(loc.getLatitude(), loc.getLongitude());
                }

                // Order matters: the member is queued as pending, then stored, then its head's
                // family is marked changed, before the upload service is started.
                DatabaseProvider.getInstance(AnidadoTwoSelectQRActivity.this).getDao().queueForUpload(member, 1);

                DatabaseProvider.getInstance(AnidadoTwoSelectQRActivity.this).getDao().insertFamilyMember(member);
                DatabaseProvider.getInstance(AnidadoTwoSelectQRActivity.this).getDao().markFamilyChanged(member.headCedula);

                // The upload service is started only when UploadState reports it is not running
                // already.
                if (!UploadState.getInstance().running) {
                    Intent svc = new Intent(veQrApp.getAppContext(), uploadService.class);
                    veQrApp.getAppContext().startService(svc);
                }
            }
        }
        familyAdapter.notifyDataSetChanged();
    }

    /**
     * Stops any earlier tracker before replacing it, so only one tracker is active at a time.
     * Scanning pauses while a location is being requested.
     */
    private void startLocationCapture() {
        if (locationHelper != null) {
            locationHelper.stop();
        }

        locationHelper = new LocationTracker(AnidadoTwoSelectQRActivity.this);
        if (!locationHelper.isReady()) {
            scannerController.stopScanning();
            locationHelper.requestLocation(AnidadoTwoSelectQRActivity.this);
        }
    }

    /* ---------------------------------------------------------------------
     * Name lookup / barcode handling
     * --------------------------------------------------------------------- */

    private void lookUpNameOnServer(String cedula) {
        // The local name cache is tried first. A server request is queued only when no record, or
        // only an empty name, is found and a network is available.
        cachedNameRecord = DatabaseProvider.getInstance(this).getDao().findNameRecord(cedula);

        if (cachedNameRecord == null || cachedNameRecord.name.isEmpty()) {
            if (AppUtils.isNetworkAvailable(this)) {
                // The cedula is the last argument, which NameLookupTask reads as params[1]. The
                // request key depends only on the session user, not on the cedula being looked up.
                RequestManager.getInstance().enqueue(new ServiceRequest(
                        new NameLookupTask(),
                        "obtenerName" + Session.getInstance().user.cedula,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
                        cedula));
            }
        }
    }

    /**
     * Spaces are stripped before validation, so "V 12 345" is checked and stored as "V12345".
     */
    private void handleBarcode(String raw) {
        final String barcode = raw.replace(" ", "");
        lastBarcode = barcode;

        // A register that is no longer in the database ends the screen.
        if (registerModel == null) {
            AppUtils.showMessage(this, getString(R.string.register_expired));
            finish();
            return;
        }

        // An invalid code only shows a message and resumes scanning, so the user can try again.
        if (!AppUtils.isValidBarcode(barcode, registerModel.config)) {
            AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            scannerController.resumeScanning();
            return;
        }

        // With confirm_register set to 1, the user must accept a dialog before the member is
        // saved.
        if (registerModel.config.confirm_register == 1) {
            showConfirmDialog(lastBarcode);
        } else {
            saveMemberByCedula(lastBarcode);
        }
    }

    /**
     * Accepts either a full barcode or a bare cedula typed on the manual screen. The returned
     * member is checked for duplicates and then saved directly, or sent to the extra-info screen
     * when the register has questions.
     */
    private void saveMemberByCedula(String input) {
        String cedula2 = "";
        String barcode = input;

        try {
            // Long codes carry the cedula inside the barcode; short input is the cedula itself
            if (barcode.length() >= 10) {
                cedula2 = AppUtils.extractCedula(barcode, registerModel.config);
            } else {
                cedula2 = input;
                barcode = "";
            }
        } catch (Exception e) {
        }

        // A member with this cedula already stored under the same register and head is rejected
        // with a message, and scanning resumes.
        if (DatabaseProvider.getInstance(this).getDao().findFamilyMember(registerModel.id, familyHead.cedula, cedula2) != null) {
            AppUtils.showMessage(this, getString(R.string.existe_otro_mismo_nivel));
            scannerController.resumeScanning();
            return;
        }

        // A direct save happens only when both the questions and config.e are empty or "[]".
        // Otherwise the extra-info screen must collect answers first.
        if ((registerModel.questions.isEmpty() || registerModel.questions.contentEquals("[]"))
                && (registerModel.config.e.isEmpty() || registerModel.config.e.contentEquals("[]"))) {

            FamilyMember member = new FamilyMember();
            member.registerId = registerModel.id;
            member.headCedula = familyHead.cedula;
            member.cedula = cedula2;
            member.headCode = familyHead.barcode;

            BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(barcode, registerModel.config);
            // The document type is -1 when no BarcodeInfo matches the code, for example when the
            // code was cleared because the input was short.
            member.documentType = barcodeInfo != null ? barcodeInfo.type : -1;
            member.code = barcode;
            member.status = -1;
            member.registerType = registerModel.type;
            member.parentId = registerModel.config.id_padre;

            saveFamilyMember(member);

            // After a direct save the scanner is closed and the list is shown again.
            scannerContainer.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
            scannerVisible = false;
            scannerController.stopScanning();
        } else {
            Intent intent = new Intent(AnidadoTwoSelectQRActivity.this, ExtraInfoAnidadoActivity.class);

            // config.e takes precedence over questions, and is_questions tells the next screen
            // which of the two it received: 0 for config.e, 1 for questions.
            if (!registerModel.config.e.isEmpty() && !registerModel.config.e.contentEquals("[]")) {
                intent.putExtra("questions", registerModel.config.e);
                intent.putExtra("is_questions", 0);
            } else {
                intent.putExtra("questions", registerModel.questions);
                intent.putExtra("is_questions", 1);
            }

            intent.putExtra("register_id", registerModel.id);
            intent.putExtra("cedula", familyHead.cedula);
            intent.putExtra("cedula2", cedula2);
            intent.putExtra("barcode", barcode);
            intent.putExtra("type", registerModel.type);
            intent.putExtra("h", 1);

            // cp is passed on as a colour only when it is set.
            if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty()) {
                intent.putExtra("color", registerModel.config.cp);
            }

            // The result returns to onActivityResult under 8924, which rebuilds the member from
            // the extras that were sent back.
            startActivityForResult(intent, 8924);
        }
    }

    /* ---------------------------------------------------------------------
     * Dialogs / destructive actions
     * --------------------------------------------------------------------- */

    private void confirmDelete(int position) {
        // Cancelling or pressing No only refreshes the adapter, so the swiped row is drawn back in
        // place. Yes removes the row through the adapter.
        AlertDialog.Builder builder = new AlertDialog.Builder(AnidadoTwoSelectQRActivity.this);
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
        // Runs right after the dialog opens, before the user answers, so the row is redrawn while
        // the dialog is showing.
        familyAdapter.notifyDataSetChanged();
    }

    private void readIntentData() {
        Long.parseLong(AppUtils.getCurrentTimestamp());
        // Null when the extra is missing or the register is not stored. onCreate checks for this.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));

        familyHead = (FamilyHead) getIntent().getSerializableExtra("jefeFamilia");

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // Converted from dp to pixels and truncated by the cast. For example, 25 dp at density 2.0
        // gives 50 px.
        deleteIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
        smallIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        confirmIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());

        // Starts as an empty list, so the adapter gets a non-null list even when the register or
        // head is missing.
        familyMembers = new ArrayList<FamilyMember>();

        if (registerModel != null && familyHead != null) {
            familyMembers = new ArrayList<FamilyMember>();
            familyMembers.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyMembers(registerModel.id, familyHead.cedula));
        }

        deleteIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

        lastBarcode = "";
        // Both flags must be set here, because onResume unboxes scannerVisible.
        permissionRequested = scannerVisible = false;
    }

    /**
     * A linear search on cedula equality that returns the first match, or -1 when none is found.
     */
    private int indexOfMember(FamilyMember member) {
        for (int i = 0; i < familyMembers.size(); i++) {
            if (familyMembers.get(i).cedula.equals(member.cedula)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Works like confirmDelete, but Yes confirms the row through the adapter and there is no
     * refresh right after the dialog opens.
     */
    private void confirmRegister(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AnidadoTwoSelectQRActivity.this);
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
     * Always reloads members from the database, even when the search is already closed. The views
     * are switched back only while the search box is open, which is detected by the search icon
     * being hidden. Errors are swallowed.
     */
    private void closeSearch() {
        try {
            reloadFamilyMembers();
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.GONE);
                searchEditText.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                familyAdapter.resetFilter();
                familyAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) { }
    }

    /**
     * Needs registerModel to be non-null, which onCreate guarantees, and it must run before
     * anything that uses familyAdapter, scannerContainer or fabMenu.
     */
    private void initViews() {
        setContentView(R.layout.familia_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        ((TextView) findViewById(R.id.textView_not_my_list)).setText(getString(R.string.not_elements));

        searchCloseIcon = (ImageView) findViewById(R.id.imageView_search_close);
        IconDrawable mIcon = new IconDrawable(this);
        mIcon.setIcon(IconResources.Icon.ic_close);
        mIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        mIcon.setSizeDp(20);
        searchCloseIcon.setImageDrawable(mIcon);

        searchEditText = (EditText) findViewById(R.id.edt_searView);

        searchIcon = (ImageView) findViewById(R.id.imageView_search);
        IconDrawable rIcon = new IconDrawable(this);
        rIcon.setIcon(IconResources.Icon.ic_search);
        rIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        rIcon.setSizeDp(20);
        searchIcon.setImageDrawable(rIcon);
        // Opening the search hides the scanner and stops scanning, so a scan cannot arrive while
        // the user is typing.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchEditText.setText("");
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEditText, 2);

                scannerContainer.setVisibility(View.GONE);
                scannerController.stopScanning();
            }
        });

        searchCloseIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering starts at 3 characters. For example, "ab" changes nothing and skips
                // the refresh, "abc" filters, and an empty box restores the full list.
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
        ImageView imageView_back = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(this);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(getResources().getColor(R.color.textColor));
        backIcon.setSizeDp(28);
        imageView_back.setImageDrawable(backIcon);

        nameTextView = (TextView) findViewById(R.id.tvNombre);
        // A set cp is parsed as the colour. Otherwise the colour follows the type: 2 gives
        // special, 1 gives personal, and any other value gives global.
        if (!registerModel.config.cp.isEmpty()) {
            nameTextView.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            if (registerModel.type == 2) {
                nameTextView.setTextColor(getResources().getColor(R.color.special));
            } else if (registerModel.type == 1 || registerModel.type == 2) {
                if (registerModel.type == 1) {
                    nameTextView.setTextColor(getResources().getColor(R.color.personal));
                }
            } else {
                nameTextView.setTextColor(getResources().getColor(R.color.global));
            }
        }
        TextView cedulaTextView = (TextView) findViewById(R.id.tvCedula);

        // A head with a cedula but no name starts a lookup with an empty cedula. NameLookupTask
        // and sendRequest treat that as a lookup for the session user.
        if (familyHead.name.isEmpty() && !familyHead.cedula.isEmpty()) {
            RequestManager.getInstance().enqueue(new ServiceRequest(
                    new NameLookupTask(),
                    "obtenerName" + Session.getInstance().user.cedula,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
                    ""));
        }

        if (familyHead != null) {
            nameTextView.setText(WordUtils.capitalizeFully(familyHead.name));
            cedulaTextView.setText(familyHead.cedula);
        }

        if (!registerModel.config.cp.isEmpty()) {
            int colorLevel = Color.parseColor(registerModel.config.cp);
            nameTextView.setTextColor(colorLevel);
        }

        imageView_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        fabMenu = (FloatingActionMenu) findViewById(R.id.fabMenu);
        // This is rechecked below, where the final visibility of the menu and the add button is
        // decided.
        if (registerModel.config.ce == 1) {
            fabMenu.setVisibility(View.GONE);
        }

        // Mayor closes the search and opens the scanner. Menor opens the screen for members
        // without a cedula, under request 1234.
        FloatingActionButton button_continue_Mayor = (FloatingActionButton) findViewById(R.id.button_continue_Mayor);
        FloatingActionButton button_continue_Menor = (FloatingActionButton) findViewById(R.id.button_continue_Menor);
        button_continue_Mayor.setVisibility(View.VISIBLE);
        button_continue_Menor.setVisibility(View.VISIBLE);

        button_continue_Mayor.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
                showScanner();
            }
        });

        button_continue_Menor.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                scannerContainer.setVisibility(View.GONE);
                filterLayout.setVisibility(View.VISIBLE);
                scannerVisible = false;
                fabMenu.close(true);

                Intent intent = new Intent(AnidadoTwoSelectQRActivity.this, AddNoCeduladoAnidado.class);
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("cedula_padre", familyHead.cedula);
                startActivityForResult(intent, 1234);
            }
        });


        // Fully qualified because the other FloatingActionButton type is imported.
        com.google.android.material.floatingactionbutton.FloatingActionButton floatingAddButton = findViewById(R.id.floatingAddButton);
        floatingAddButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                showScanner();
            }
        });

        ImageButton closeScannerButton = (ImageButton) findViewById(R.id.close_scanner);
        closeScannerButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                scannerContainer.setVisibility(View.GONE);
                filterLayout.setVisibility(View.VISIBLE);
                scannerVisible = false;
                scannerController.stopScanning();
            }
        });
        IconDrawable cIcon = new IconDrawable(this);
        cIcon.setIcon(IconResources.Icon.ic_scaner_close);
        cIcon.setColor(ContextCompat.getColor(this, R.color.white));
        cIcon.setSizeDp(28);
        closeScannerButton.setImageDrawable(cIcon);

        // A set cp colours every button. Otherwise the menu uses global, and the add button
        // follows the type: 0 global, 1 personal, 2 special, any other value special_grupo.
        if (!registerModel.config.cp.isEmpty()) {
            ColorStateList color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
            button_continue_Mayor.setColorPressed(color.getDefaultColor());
            button_continue_Menor.setColorPressed(color.getDefaultColor());
            button_continue_Mayor.setColorNormal(color.getDefaultColor());
            button_continue_Menor.setColorNormal(color.getDefaultColor());
            button_continue_Mayor.setBackgroundColor(color.getDefaultColor());
            button_continue_Menor.setBackgroundColor(color.getDefaultColor());
            fabMenu.setMenuButtonColorNormal(color.getDefaultColor());
            fabMenu.setMenuButtonColorPressed(color.getDefaultColor());
            fabMenu.setMenuButtonColorRipple(color.getDefaultColor());
            floatingAddButton.setRippleColor(color.getDefaultColor());
            floatingAddButton.setBackgroundTintList(color);
        } else {
            button_continue_Mayor.setColorPressed(getResources().getColor(R.color.global));
            button_continue_Menor.setColorPressed(getResources().getColor(R.color.global));
            button_continue_Mayor.setColorNormal(getResources().getColor(R.color.global));
            button_continue_Menor.setColorNormal(getResources().getColor(R.color.global));
            button_continue_Mayor.setBackgroundColor(getResources().getColor(R.color.global));
            button_continue_Menor.setBackgroundColor(getResources().getColor(R.color.global));
            fabMenu.setMenuButtonColorNormal(getResources().getColor(R.color.global));
            fabMenu.setMenuButtonColorPressed(getResources().getColor(R.color.global));
            fabMenu.setMenuButtonColorRipple(getResources().getColor(R.color.global));

            int color;
            switch (registerModel.type) {
                case 0:
                    color = R.color.global;
                    break;
                case 1:
                    color = R.color.personal;
                    break;
                case 2:
                    color = R.color.special;
                    break;
                default:
                    color = R.color.special_grupo;
                    break;
            }

            floatingAddButton.setRippleColor(ContextCompat.getColor(this, color));
            floatingAddButton.setBackgroundTintList(ContextCompat.getColorStateList(this, color));
        }

        // ce set to 1 hides both entry points. Otherwise nce set to 1 shows only the menu, and any
        // other value shows only the add button.
        if (registerModel.config.ce == 1) {
            fabMenu.setVisibility(View.GONE);
            floatingAddButton.hide();

        } else {
            if (registerModel.config.nce == 1) {
                fabMenu.setVisibility(View.VISIBLE);
                floatingAddButton.hide();
            } else {
                fabMenu.setVisibility(View.GONE);
                floatingAddButton.show();
            }
        }

        LinearLayout notMyListLay = (LinearLayout) findViewById(R.id.not_my_list_lay);
        // The empty-state view is also given to the adapter below.
        if (familyMembers.size() != 0) {
            notMyListLay.setVisibility(View.GONE);
        }

        RecyclerView familyListView = (RecyclerView) findViewById(R.id.rv_list_familiares);
        familyListView.setLayoutManager(new LinearLayoutManager(this));
        // familyAdapter is first assigned here, so methods that use it must not run before
        // initViews.
        familyListView.setAdapter(familyAdapter = new FamiliarAdapter(AnidadoTwoSelectQRActivity.this, familyMembers, registerModel, notMyListLay));

        // Swiping is enabled only when deleting or confirming is allowed and ce is 0.
        if ((registerModel.config.delete_permission == 1 || registerModel.config.confirmation == 1) && registerModel.config.ce == 0) {
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // 4 and 8 are the values of ItemTouchHelper.LEFT and RIGHT. A swipe in a
                    // direction the config does not allow only refreshes, so the row springs back.
                    if (swipeDir == 4 && registerModel.config.delete_permission == 1) { // Swipe Izquierda (Eliminar)
                        confirmDelete(viewHolder.getAdapterPosition());
                    } else if (swipeDir == 8 && registerModel.config.confirmation == 1) { //Swipe Derecha (Confirmar)
                        confirmRegister(viewHolder.getAdapterPosition());
                    } else {
                        familyAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Header and footer rows return no movement flags, so they cannot be swiped.
                    if (viewHolder instanceof HeaderViewHolder)
                        return 0;

                    if (viewHolder instanceof FooterViewHolder)
                        return 0;

                    return super.getMovementFlags(recyclerView, viewHolder);
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // A right swipe paints personal from the left edge to dX and draws the confirm
                    // icon. A left swipe paints global from right + dX and draws the delete icon.
                    // When that direction is not allowed, the method returns before super, so the
                    // row is not moved.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;
                        Paint p = new Paint();

                        if (dX > 0 && registerModel.config.confirmation == 1) {
                            p.setColor(getResources().getColor(R.color.personal));

                            RectF background = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom());

                            c.drawRoundRect(background, 0, 0, p);

                            Bitmap editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico_blanco);
                            editIcon = AppUtils.scaleBitmap(editIcon, confirmIconSize, smallIconSize);
                            // The icon is centred vertically and placed 2.5 icon widths before the
                            // swipe edge. For example, with left 0, dX 300 and a 20 px wide icon,
                            // x is 300 − 40 − 10 = 250.
                            c.drawBitmap(editIcon, (float) itemView.getLeft() + dX - ((float) editIcon.getWidth() * 2) - ((float) editIcon.getWidth() / 2), (float) itemView.getTop() + ((float) (itemView.getBottom() - itemView.getTop()) / 2) - (editIcon.getHeight() / 2.0F), null);
                        } else if (dX < 0 && registerModel.config.delete_permission == 1) {
                            p.setColor(getResources().getColor(R.color.global));
                            RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                            c.drawRoundRect(background, 0, 0, p);

                            Bitmap deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                            deleteIcon = AppUtils.scaleBitmap(deleteIcon, smallIconSize, deleteIconSize);
                            c.drawBitmap(deleteIcon, (float) itemView.getRight() + dX + deleteIcon.getWidth() + (float) smallIconSize, (float) itemView.getTop() + ((float) (itemView.getBottom() - itemView.getTop()) / 2) - (deleteIcon.getHeight() / 2.0F), null);

                            p.setColor(getResources().getColor(R.color.backColorGray));
                            RectF backgroundrigth = new RectF((float) itemView.getRight(), (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                            c.drawRoundRect(backgroundrigth, 10, 10, p);
                        } else {
                            return;
                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(familyListView);
        }

        // Hidden at first. The click handlers above use this field, and they cannot run before
        // initViews returns.
        scannerContainer = (RelativeLayout) findViewById(R.id.barcode_scanner_content);
        scannerContainer.setVisibility(View.GONE);

        filterLayout = (LinearLayout) findViewById(R.id.filter_data);

        switchScannerButton = (ImageButton) findViewById(R.id.switch_scanner_manual);
        // scp set to 1 hides manual entry. Otherwise the button stops scanning and opens the
        // manual screen under request 123.
        if (registerModel.config.scp == 1) {
            switchScannerButton.setVisibility(View.GONE);
        } else {
            IconDrawable iconDraw = new IconDrawable(this);
            iconDraw.setIcon(IconResources.Icon.ic_edit_plus);
            iconDraw.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
            iconDraw.setSizeDp(28);
            switchScannerButton.setImageDrawable(iconDraw);
            switchScannerButton.setVisibility(View.VISIBLE);
            switchScannerButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    scannerContainer.setVisibility(View.GONE);
                    filterLayout.setVisibility(View.VISIBLE);
                    scannerVisible = false;
                    scannerController.stopScanning();

                    Intent intent = new Intent(AnidadoTwoSelectQRActivity.this, AnidadoScannerManualActivity.class);
                    intent.putExtra("registerModelId", registerModel.id);
                    startActivityForResult(intent, 123);
                }
            });
        }
    }

    /**
     * Scanning stops while the dialog is open. When nothing is cached, a lookup starts but the
     * message is built at once with an empty name. A record found earlier by onBarcodeScanned or
     * in the database supplies the name.
     */
    private void showConfirmDialog(final String barcode) {
        scannerController.stopScanning();
        String name = "";
        if (cachedNameRecord != null) {
            name = cachedNameRecord.name;
        } else {
            lookUpNameOnServer(AppUtils.extractCedula(barcode, registerModel.config));
        }
        // Produces "<manual_confirm> <Name> (<cedula>)?" with the name capitalised, and the cedula
        // extracted from the barcode again.
        final String message = getString(R.string.manual_confirm) + " " + WordUtils.capitalizeFully(name) + " (" + AppUtils.extractCedula(barcode, registerModel.config) + ")?";
        final String title = getString(R.string.aviso);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_layout, null);
        TextView tv_title = (TextView) dialogLayout.findViewById(R.id.textView_title);
        tv_title.setText(Html.fromHtml(title));
        TextView tv_message = (TextView) dialogLayout.findViewById(R.id.textView_message);
        tv_message.setText(Html.fromHtml(message));
        ImageView iv_image = (ImageView) dialogLayout.findViewById(R.id.imageView_img);
        iv_image.setImageResource(R.drawable.aviso_ico);
        dialogLayout.findViewById(R.id.lay_img).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        LinearLayout button_accept_t = (LinearLayout) dialogLayout.findViewById(R.id.button_accept_t);
        if (!registerModel.config.cp.isEmpty()) {
            button_accept_t.setBackgroundColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
            tv_title.setTextColor(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
        } else {
            tv_title.setTextColor(getResources().getColor(R.color.special));
            button_accept_t.setBackgroundColor(getResources().getColor(R.color.special));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        // Not cancelable, so only the accept or cancel button closes the dialog.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        button_accept_t.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // When GPS is required and no tracker exists yet, accepting starts location
                // capture instead of saving, and this barcode is not stored on this tap.
                if (registerModel.config.gps == 1 && locationHelper == null) {
                    startLocationCapture();
                } else {
                    saveMemberByCedula(barcode);
                }
            }
        });
        LinearLayout button_cancel_t = (LinearLayout) dialogLayout.findViewById(R.id.button_cancel_t);
        button_cancel_t.setVisibility(View.VISIBLE);
        button_cancel_t.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Cancelling resumes scanning, because it was stopped when the dialog opened.
                dialog.dismiss();
                scannerController.resumeScanning();
            }
        });
    }

    /**
     * Builds a fresh list from the database and hands it to the adapter. Nothing happens when
     * there is no head.
     */
    private void reloadFamilyMembers() {
        if (familyHead != null) {
            familyMembers = new ArrayList<FamilyMember>();
            familyMembers.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyMembers(registerModel.id, familyHead.cedula));
            familyAdapter.setItems(familyMembers);
        }
    }

    /**
     * Identity comes from the session account; the cedula asked about is the one being looked up,
     * or the session user's for the family head. The request is tied to register rid.
     */
    private HttpResponse sendRequest(String serviceUrl, String lookupCedula) {
        // Runs inside NameLookupTask.doInBackground, so the blocking post happens there. The
        // screenname and token are both built from the session account id with the "P" prefix.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        // A lookup for a scanned member asks for that member's cedula; an empty one asks for the
        // session user, the family head.
        if (lookupCedula.isEmpty()) {
            params.put("cedula", Session.getInstance().user.cedula);
            params.put("carnet", Session.getInstance().user.carnet);
        } else {
            params.put("cedula", lookupCedula);
            params.put("carnet", "");
        }
        // The register id is sent as rid.
        params.put("rid", registerModel.id);

        HttpClient httpClient = new HttpClient();
        return httpClient.post(serviceUrl, params);
    }

    /**
     * Dispatches on the request code: 123 is manual entry, 1234 is a member without a cedula, 8924
     * is the extra-info screen, and 573 passes success back to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 573) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Returns the intent this screen was started with as its own result, then closes.
                setResult(android.app.Activity.RESULT_OK, getIntent());
                finish();
            }
        } else if (requestCode == 123 && resultCode == android.app.Activity.RESULT_OK) {
            // The manual screen returns a cedula, which goes through the same duplicate and
            // question checks as a scan.
            String cedula = data.getExtras().getString("cedula");
            data.getExtras().getString("name");
            saveMemberByCedula(cedula);
        } else if (requestCode == 123 && resultCode == 3) {
            // Reopens the scanner only while ccq is above the member count. For example, with ccq
            // 3, two members reopen it and three show not_more_scanner.
            if (registerModel.config.ccq > familyMembers.size()) {
                scannerContainer.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                scannerVisible = true;
                fabMenu.close(true);
                scannerController.resumeScanning();
            } else {
                AppUtils.showMessage(AnidadoTwoSelectQRActivity.this, getString(R.string.not_more_scanner));
            }
        } else if (requestCode == 1234 && resultCode == android.app.Activity.RESULT_OK) {
            String cedula2 = data.getExtras().getString("cedula");
            String name = data.getExtras().getString("name");
            String extraInfo = data.getExtras().getString("extra_info");

            // Members without a cedula get no code, document type or head code. The returned name
            // is kept only when it is present.
            FamilyMember member = new FamilyMember();
            member.registerId = registerModel.id;
            member.parentId = registerModel.config.id_padre;
            member.headCedula = familyHead.cedula;
            member.cedula = cedula2;
            member.extraInfo = extraInfo;
            member.registerType = registerModel.type;
            member.timestamp = AppUtils.getCurrentTimestamp();

            if (name != null) {
                member.name = name;
            }

            saveFamilyMember(member);

            scannerContainer.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);

            scannerVisible = false;
        } else if (requestCode == 8924 && resultCode == android.app.Activity.RESULT_OK) {
            // The extras come back from the values sent in saveMemberByCedula, and missing ones
            // default to "".
            String extraInfo = data.getExtras().getString("extra_info");
            String barcode = data.getExtras().getString("barcode", "");
            data.getExtras().getString("cedula", "");
            String cedula2 = data.getExtras().getString("cedula2", "");

            FamilyMember member = new FamilyMember();
            member.registerId = registerModel.id;
            member.headCedula = familyHead.cedula;
            member.cedula = cedula2;
            member.headCode = familyHead.barcode;

            BarcodeInfo barcodeInfo = AppUtils.findBarcodeInfo(barcode, registerModel.config);
            member.documentType = (barcodeInfo != null) ? barcodeInfo.type : -1;
            member.code = barcode;
            member.status = -1;
            member.registerType = registerModel.type;
            member.extraInfo = extraInfo;
            member.parentId = registerModel.config.id_padre;

            saveFamilyMember(member);

            scannerContainer.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);

            scannerVisible = false;
            scannerController.stopScanning();
            familyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentData();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();

        // Created after initViews because it needs the inflated mlkit_scanner_content view.
        scannerController = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scannerController.initialize();
        scannerController.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is not created when onCreate finished early
        if (scannerController != null) {
            scannerController.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses scanning while the screen is in the background. onResume resumes it only if the
        // scanner was showing.
        scannerController.pause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded to the scanner controller first. Request 1113 is then handled
        // here.
        scannerController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1113) {
            // Setting this makes the next onResume skip location capture once, so the resume that
            // follows the permission prompt does not request again. An empty result counts as a
            // denial.
            permissionRequested = true;
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning resumes only if the scanner was showing when the screen left the foreground.
        if (scannerVisible) scannerController.resume();

        if (!permissionRequested && registerModel != null && registerModel.config.gps == 1)
            startLocationCapture();
        // Cleared here so that every later resume starts location capture again.
        permissionRequested = false;

        // The head's family is brought up to date from the server on every resume.
        CcqSyncTask.create(AnidadoTwoSelectQRActivity.this, registerModel, familyHead.cedula).start();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void restartScanner() {
        // Resumes scanning when the controller asks for it.
        scannerController.resumeScanning();
    }

    @Override
    public void onScanEvent(ScanEvent event) {

    }

    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        // A result with no text is ignored, and scanning keeps running.
        if (scanResult.getText() != null) {
            // With confirmation on, the name lookup starts now, so cachedNameRecord may already be
            // filled when showConfirmDialog opens.
            if (registerModel.config.confirm_register == 1) {
                String scanned = scanResult.getText().replace(" ", "");
                if (AppUtils.isValidBarcode(scanned, registerModel.config)) {
                    lookUpNameOnServer(AppUtils.extractCedula(scanned, registerModel.config));
                }
            }
            scannerController.stopScanning();

            // When GPS is required and no location is ready, only a location request is made and
            // this barcode is not handled. handleBarcode is given the raw text and strips the
            // spaces itself.
            if (registerModel != null && registerModel.config.gps == 1 && !locationHelper.isReady()) {
                locationHelper.requestLocation(this);
            } else {
                handleBarcode(scanResult.getText());
            }
        }
    }
}
