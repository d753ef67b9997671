/*
 * Shows the family heads stored locally for one register model, whose id comes in the
 * "registerModelId" intent extra, and keeps them in step with the server. onCreate loads the
 * register and pixel sizes, builds the toolbar, search box, add button and list, then runs a local
 * upload-or-sync pass and a paged download from "2qr/persona/verificados"; pull-to-refresh runs
 * the same pair again. The items list is one object shared with the adapter and refilled in place
 * by reloadItems after syncs, resumes, search closes and returned entries. Downloads run through
 * SyncDataTask, which reads and advances the page held in syncState and enqueues itself again
 * while replies carry a "p" field. New entries open CcqQRActivity, and an empty list after
 * creation or after that screen returns closes this one.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.app.Activity;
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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter3;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.PersonEntry;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.model.SyncInfo;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;
import icons.drawable.core.IconDrawable;

/**
 * Registers itself as the refresh listener at the end of setupViews, so pulling the list down
 * calls onRefresh.
 */
public class CcqRegisterItemListActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only checked in onRequestPermissionsResult, where a denial under this code shows the
     * not-permitted message.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 341;
    /**
     * Sent with the CcqQRActivity launch; onActivityResult does not compare it, so any returning
     * result triggers a sync and reload.
     */
    private static final int REQUEST_NEW_ACTIVITY = 543;
    /**
     * The same list object is handed to the adapter in setupViews, so it is always cleared and
     * refilled in place rather than reassigned.
     */
    private List<FamilyHead> items;
    /**
     * Null when the intent id matches no stored model; onCreate finishes before setupViews in that
     * case, which is why later methods dereference it and its config without checks.
     */
    private RegisterModel register;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Pixel sizes used by the swipe-to-delete drawing, computed once from dp values in
     * readIntentAndDimensions.
     */
    private int cardInsetPx;
    private int swipeWidthPx;
    private int iconWidthPx;
    private int iconHeightPx;
    /**
     * Assigned by syncRemoteData before any download is enqueued; fetchData sends its page and
     * onPostExecute increments it, so chained page requests for this register share one counter.
     */
    private SyncInfo syncState;
    public RegisterItemAdapter3 adapter;
    private ImageView closeSearchIcon;
    private EditText searchEditText;
    private InputMethodManager inputMethodManager;
    private ImageView searchIcon;

    /**
     * Pulls the register's family heads from the DAO into the shared list and shows the whole list
     * again, dropping any search filter. Needs adapter, so it can only run after setupViews; with
     * no register the list is left empty.
     */
    private void reloadItems() {
        items.clear();
        if (register != null) {
            items.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyHeads(
                    register.id));
        }
        adapter.resetFilter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run before setupViews, which reads items, register.config and the pixel sizes set here.
     */
    private void readIntentAndDimensions() {
        items = new ArrayList<>();
        // Read parameter from intent
        register = DatabaseProvider
                .getInstance(this)
                .getDao()
                .getRegisterModel(
                        getIntent().getStringExtra(
                                "registerModelId"));
        // applyDimension multiplies dp by the display density: at density 2.0, 7dp gives 14px,
        // 20dp 40px, 25dp 50px and 30dp 60px; the int cast truncates, so 7dp at density 2.625 is
        // 18.375 and becomes 18.
        cardInsetPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
                        .getDisplayMetrics());
        swipeWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                        .getDisplayMetrics());
        iconWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
                        .getDisplayMetrics());
        iconHeightPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                        .getDisplayMetrics());
    }

    /**
     * Builds every view and listener and colours them from register.config and register.type; it
     * reads register.config directly, so register must already be non-null. It also creates
     * adapter, which reloadItems and the search handlers depend on.
     */
    private void setupViews() {
        setContentView(R.layout.register_item_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        closeSearchIcon = (ImageView) findViewById(R.id.imageView_search_close);
        // Close icon for the search bar, tinted with the text colour; it stays hidden until the
        // search icon is tapped.
        IconDrawable searhDrawableClose = new IconDrawable(this);
        searhDrawableClose.setIcon(IconResources.Icon.ic_close);
        searhDrawableClose.setColor(ColorStateList
                .valueOf(getResources().getColor(R.color.textColor))
                .getDefaultColor());
        searhDrawableClose.setSizeDp(20);
        closeSearchIcon.setImageDrawable(searhDrawableClose);

        searchEditText = (EditText) findViewById(R.id.edt_searView);

        searchIcon = (ImageView) findViewById(R.id.imageView_search);
        IconDrawable searhDrawable = new IconDrawable(this);
        searhDrawable.setIcon(IconResources.Icon.ic_search);
        searhDrawable.setColor(ColorStateList
                .valueOf(getResources().getColor(R.color.textColor))
                .getDefaultColor());
        searhDrawable.setSizeDp(20);
        searchIcon.setImageDrawable(searhDrawable);
        // Opening search swaps the search icon for the close icon, clears and shows the text
        // field, hides the toolbar image and forces the soft keyboard open on the field.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                closeSearchIcon.setVisibility(View.VISIBLE);
                searchEditText.setText("");
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEditText,
                        InputMethodManager.SHOW_FORCED);
            }
        });
        closeSearchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering starts only from three characters: "abc" filters, clearing the field
                // to "" restores the full list, and one or two characters return early without
                // touching or redrawing the list.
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

        searchIcon.setVisibility(View.VISIBLE);

        setTitle("");

        ImageView arrowBack = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable icon1 = new IconDrawable(this);
        icon1.setIcon(IconResources.Icon.ic_arrow_left);
        icon1.setColor(getResources().getColor(R.color.textColor));
        icon1.setSizeDp(28);
        arrowBack.setImageDrawable(icon1);
        arrowBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        // Filled by the first switch below and passed to the adapter as its header style.
        HeaderStyle style = new HeaderStyle();
        // fab
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        // A config value of 1 for ce hides the add button; its icon and click handler are still
        // set up below.
        if (register.config.ce == 1) {
            fab.hide();
        }
        IconDrawable iconsfab = new IconDrawable(this);
        iconsfab.setIcon(IconResources.Icon.ic_plus);
        iconsfab.setColor(getResources().getColor(R.color.white));
        iconsfab.setSizeDp(28);
        fab.setImageDrawable(iconsfab);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openNewEntry();
            }
        });
        // Acciones Establecer color
        if (this.register != null) {
            switch (register.type) {
                case 0:
                    style.type = 0;
                    style.title = getString(R.string.main_global);
                    if (!register.config.cp.isEmpty()) {
                        ColorStateList fabColor = ColorStateList
                                .valueOf(Color.parseColor(register.config.cp));
                        fab.setBackgroundTintList(fabColor);
                        style.color = fabColor.getDefaultColor();
                    } else {
                        style.color = getResources().getColor(R.color.global);
                        fab.setBackgroundTintList(ContextCompat
                                .getColorStateList(this, R.color.global));
                    }
                    style.maskResId = R.drawable.header_mask_global;
                    break;
                case 1:
                    style.type = 1;
                    style.title = getString(R.string.main_personal);
                    if (!register.config.cp.isEmpty()) {
                        ColorStateList fabColor = ColorStateList
                                .valueOf(Color.parseColor(register.config.cp));
                        fab.setBackgroundTintList(fabColor);
                        style.color = fabColor.getDefaultColor();
                    } else {
                        style.color = getResources().getColor(R.color.personal);
                        fab.setBackgroundTintList(ContextCompat
                                .getColorStateList(this, R.color.personal));
                    }
                    style.maskResId = R.drawable.header_mask_personal;
                    break;
                // Type 2 and any unknown type both use header type 2, the global title and no
                // mask; they differ only in the fallback colour, special versus special_grupo.
                case 2:
                    style.type = 2;
                    style.title = getString(R.string.main_global);
                    if (!register.config.cp.isEmpty()) {
                        ColorStateList fabColor = ColorStateList
                                .valueOf(Color.parseColor(register.config.cp));
                        fab.setBackgroundTintList(fabColor);
                        style.color = fabColor.getDefaultColor();
                    } else {
                        style.color = getResources().getColor(R.color.special);
                        fab.setBackgroundTintList(ContextCompat
                                .getColorStateList(this, R.color.special));
                    }
                    style.maskResId = 0;
                    break;

                default:
                    style.type = 2;
                    style.title = getString(R.string.main_global);
                    if (!register.config.cp.isEmpty()) {
                        ColorStateList fabColor = ColorStateList
                                .valueOf(Color.parseColor(register.config.cp));
                        fab.setBackgroundTintList(fabColor);
                        style.color = fabColor.getDefaultColor();
                    } else {
                        style.color = getResources().getColor(R.color.special_grupo);
                        fab.setBackgroundTintList(ContextCompat
                                .getColorStateList(this, R.color.special_grupo));
                    }
                    style.maskResId = 0;
                    break;
            }
            // The header subtitle is the register's title, whatever its type.
            style.subtitle = register.title;
        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Built from the shared items list, which is still empty here and only filled by the first
        // reloadItems.
        adapter = new RegisterItemAdapter3(this, style, items,
                register);
        rv.setAdapter(adapter);
        ItemTouchHelper itemTouchHelper;
        // Using swipe gesture when delete_permission =1

        if (register.config.delete_permission == 1) {
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                    new ItemTouchHelper.SimpleCallback(
                            0, ItemTouchHelper.LEFT) {
                        @Override
                        public boolean onMove(
                                RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder,
                                RecyclerView.ViewHolder target) {
                            // Returning false turns down every move request; the callback is built
                            // with no drag directions, only LEFT swipes.
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder,
                          int direction) {
                            // The adapter position is shifted down by one before deletion, so a
                            // swipe on adapter position 3 asks to delete index 2 through
                            // confirmDelete.
                            confirmDelete(
                                    viewHolder.getAdapterPosition() - 1);
                        }

                        @Override
                        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                            // Header and footer rows return no movement flags, so they can never
                            // be swiped; every other row keeps the LEFT swipe given to the
                            // constructor.
                            if (viewHolder instanceof HeaderViewHolder) {
                                return 0;
                            } else if (viewHolder instanceof FooterViewHolder) {
                                return 0;
                            }
                            return super.getMovementFlags(recyclerView, viewHolder);
                        }

                        @Override
                        public void onChildDraw(
                                Canvas c,
                                RecyclerView recyclerView,
                                RecyclerView.ViewHolder
                                        viewHolder,
                                float dX, float dY,
                                int actionState,
                                boolean isCurrentlyActive) {
                            // Extra drawing happens only while swiping and only when dX is
                            // negative, meaning the row is moving left; other states draw nothing
                            // here.
                            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                                View itemView = viewHolder.itemView;
                                Paint paint = new Paint();
                                if (dX < 0) {
                                    getResources()
                                            .getColor(
                                                    R.color.global);

                                    // The delete icon is decoded and scaled to iconWidthPx by
                                    // iconHeightPx on every frame of the swipe.
                                    Bitmap bitmap = AppUtils
                                            .scaleBitmap(
                                                    BitmapFactory
                                                            .decodeResource(
                                                                    getResources(),
                                                                    R.drawable.ic_delete_ico),
                                                    iconWidthPx,
                                                    iconHeightPx);
                                    // The icon's left edge follows the row: with the right edge at
                                    // 1000px, dX of -200 and a 50px icon it is drawn at x = 850.
                                    // Vertically it is centred on the row, its top at the row's
                                    // middle minus half the icon height.
                                    c.drawBitmap(
                                            bitmap,
                                            (itemView
                                                    .getRight()) + dX + bitmap.getWidth(),
                                            itemView.getTop() + ((itemView.getBottom() - itemView.getTop()) / 2.0f) - (bitmap.getHeight() / 2.0f), null);
                                    paint.setColor(
                                            getResources()
                                                    .getColor(
                                                            R.color.backColorGray));
                                    // A grey strip swipeWidthPx wide, flush with the row's right
                                    // edge and inset by cardInsetPx at top and bottom, drawn with
                                    // 10px rounded corners.
                                    final RectF mCroppedBackgroundRect =
                                            new RectF(
                                                    itemView.getRight() - swipeWidthPx,
                                                    itemView.getTop() + cardInsetPx,
                                                    itemView.getRight(),
                                                    itemView.getBottom() - cardInsetPx);
                                    c.drawRoundRect(
                                            mCroppedBackgroundRect,
                                            10f,
                                            10f,
                                            paint);
                                }
                                // The default drawing, which moves the row view by dX, is applied
                                // after the custom drawing and only in the swipe state.
                                super.onChildDraw(c, recyclerView, viewHolder,
                                        dX, dY, actionState,
                                        isCurrentlyActive);
                            }
                        }

                    };
            itemTouchHelper =
                    new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(rv);
        }

        // Swipe to Refresh
        refreshLayout =
                (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Posted to the layout's queue so the spinner is turned off after the view has been laid
        // out rather than during setup.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        // Second pass over the register type that sets the pull-to-refresh spinner colours: cp for
        // all four colours when present, else the type's resource colour. It also rewrites some
        // style fields after the adapter has been built, and has no default case, so types other
        // than 0 to 2 keep the spinner's own colours.
        if (this.register != null) {
            switch (register.type) {
                case 0:
                    style.type = 0;
                    style.title = getString(R.string.main_global);
                    if (!register.config.cp.isEmpty()) {
                        refreshLayout.setColorSchemeColors(
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor());
                    } else {
                        refreshLayout.setColorSchemeColors(
                                getResources().getColor(R.color.global),
                                getResources().getColor(R.color.global), getResources().getColor(R.color.global), getResources().getColor(R.color.global));
                    }
                    break;
                case 1:
                    style.type = 1;
                    style.title = getString(R.string.main_personal);
                    if (!register.config.cp.isEmpty()) {
                        refreshLayout.setColorSchemeColors(
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor());
                    } else {
                        refreshLayout.setColorSchemeColors(
                                getResources().getColor(R.color.personal),
                                getResources().getColor(R.color.personal), getResources().getColor(R.color.personal), getResources().getColor(R.color.personal));
                    }
                    style.maskResId = R.drawable.header_mask_personal;
                    break;
                case 2:
                    if (!register.config.cp.isEmpty()) {
                        refreshLayout.setColorSchemeColors(
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(
                                        Color.parseColor(register.config.cp)).getDefaultColor());
                    } else {
                        refreshLayout.setColorSchemeColors(
                                getResources().getColor(R.color.special),
                                getResources().getColor(R.color.special), getResources().getColor(R.color.special), getResources().getColor(R.color.special));
                    }
                    style.maskResId = 0;
                    break;
            }
        }
        refreshLayout.setOnRefreshListener(this);

    }


    /**
     * Reloads the list from the database and, only when the search field is open, restores the
     * toolbar, hides the search field and the keyboard and clears the filter again. Any exception
     * here is caught and dropped, so the method never throws to the click handler.
     */
    private void closeSearch() {

        try {
            reloadItems();
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                closeSearchIcon.setVisibility(View.GONE);
                searchEditText.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(
                        searchEditText.getWindowToken(), 0);
                adapter.resetFilter();
                adapter.notifyDataSetChanged();


            }

        } catch (Exception e) {

        }
    }

    private void openNewEntry() {
        // A cont_limit of 0 means no limit; with a limit of 5 and 5 items already listed, a
        // message is shown and no entry screen opens.
        if (register.config.cont_limit != 0 && items.size() >= register.config.cont_limit) { //limite maximo
            AppUtils.showMessage(this, getString(R.string.over_limit));
            return;
        }
        // The new-entry screen gets the same register id and is started for a result, so its
        // return passes through onActivityResult.
        Intent i = new Intent(this, CcqQRActivity.class);
        i.putExtra("registerModelId", register.id);
        startActivityForResult(i, REQUEST_NEW_ACTIVITY);
    }

    /**
     * Online, it starts a CcqSyncTask for this register when nothing is waiting to upload;
     * otherwise it starts uploadService on the application context unless UploadState already
     * reports an upload running. Offline it does neither step, but the list is always reloaded
     * from the database at the end.
     */
    private void syncAndRefresh() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (!DatabaseProvider.getInstance(this).getDao().hasPendingUploads()) {
                CcqSyncTask
                        .create(
                                this, this.register)
                        .start();
            } else {
                if (!UploadState.getInstance().running) {
                    Intent i =
                            new Intent(
                                    veQrApp.getAppContext(),
                                    uploadService.class);
                    veQrApp.getAppContext().startService(i);
                }
            }

        }
        reloadItems();

    }

    /**
     * Called for every result, whatever the request or result code: syncs, reloads, and closes the
     * screen if the register still has no family heads.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode,
                resultCode,
                intent);
        syncAndRefresh();
        // Together with onCreate opening the entry screen for an empty list, this means leaving
        // the first entry without saving one also leaves this list.
        if (items.size() == 0) {
            // no family heads - nothing to do here => close
            finish();
        }
    }

    /**
     * The order matters: the register must load before the views can read its config, the views
     * must exist before reloads can use the adapter, and syncRemoteData sets syncState before any
     * download request is queued.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentAndDimensions();
        // A register id that no longer resolves is treated as expired; the screen closes before
        // any view is built.
        if (register == null) {
            // Expired register
            Toast.makeText(this,
                    getString(R.string.register_expired),
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        setupViews();
        syncAndRefresh();
        syncRemoteData();
        // Checked after the first sync and reload, so the entry screen opens straight away only
        // when the database holds no family heads for this register.
        if (items.size() == 0) {
            // launch "add register" activity
            openNewEntry();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Only a denial under the camera request code shows a message; a grant needs no
                // action here, and other codes fall through to the empty default.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Permission was denied
                    AppUtils.showMessage(this, getString(R.string.not_permission_granted));
                }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up rows saved while another screen was in front.
        reloadItems();

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared inactivity timer.
        InactivityTimer.getInstance()
                .reset();
    }

    /**
     * Downloads one page of verified entries for this register, stores them and queues the next
     * page while the server keeps sending a page field. It reads register and syncState from the
     * enclosing activity.
     */
    private class SyncDataTask
            extends
            ServiceTask {
        @Override
        protected HttpResponse doInBackground(
                String... params) {
            // params[0] is the URL given in the ServiceRequest; the POST body is built by
            // fetchData from the activity's current state.
            return fetchData(params[0]);
        }

        @Override
        protected void onPostExecute(
                HttpResponse result) {
            // The task is marked finished before the reply is checked, so later requests are not
            // held back by a failed or unusable reply.
            super.finishTask();
            // Status 426 shows the update-required prompt; the data is still not stored, since
            // only status 200 passes the check below.
            if (result.statusCode == 426) {
                AppUtils.showUpdateRequired(CcqRegisterItemListActivity.this);
            }
            // Data is processed only on status 200, and then only when the body is non-empty or
            // the device reports a network connection.
            if ((!result.body.isEmpty() || AppUtils.isNetworkAvailable(CcqRegisterItemListActivity.this))
                    && result.statusCode == 200) {
                try {
                    SyncInfo info = new SyncInfo();
                    info.registerId = register.id;
                    JSONObject data = new JSONObject(
                            result.body);
                    // "fecha" must be present or getString throws JSONException and nothing is
                    // saved; an empty value leaves info.date as SyncInfo sets it.
                    String fecha = data.getString("fecha");



                    if (!fecha.isEmpty()) {
                        info.date = Integer.valueOf(fecha);
                    }

                    JSONArray dataItems = data
                            .getJSONArray("data");
                    List<PersonEntry> listProducts =
                            new ArrayList<>();
                    // Each element of "data" becomes one PersonEntry built from the element's "l"
                    // array.
                    for (int qq =
                         0; qq < dataItems.length(); qq++) {
                        PersonEntry items = new PersonEntry();
                        JSONObject jsonObject = dataItems.getJSONObject(qq);
                        jsonObject.getString("c");
                        JSONArray itemsPro = jsonObject.getJSONArray("l");

                        // The values of "l" are joined with ',' between them: for ["a", "b", "c"],
                        // starting from an empty ids, the result is a','b','c.
                        for (int a = 0; a < itemsPro.length(); a++) {
                            if (!items.ids.isEmpty()) {
                                items.ids = items.ids
                                        .concat("','");
                            }
                            items.ids = items.ids.concat((String) itemsPro.get(a));


                        }
                        listProducts.add(items);
                    }

                    // "p" in the reply is stored as the page in the new SyncInfo record.
                    if (data.has("p")) {
                        info.page = data.getInt("p");
                    }

                    // The parsed entries are saved before the sync record, and both before the
                    // list is reloaded.
                    DatabaseProvider.getInstance(CcqRegisterItemListActivity.this).getDao()
                            .savePersonEntries(listProducts);
                    DatabaseProvider.getInstance(CcqRegisterItemListActivity.this).getDao()
                            .saveSyncInfo(info);

                    // A reply that carries "p" causes the shared page counter to move up by one
                    // and the same endpoint to be queued again; fetchData then sends the increased
                    // page number.
                    if (data.has("p")) {
                        syncState.page++;
                        // There is something on this page, try to get the next
                        // one too
                        RequestManager
                                .getInstance()
                                .enqueue(new ServiceRequest(
                                        new SyncDataTask(),
                                        "CcqliaSynDataConfirmed"
                                                + register.id,

                                        ServiceRequest.RequestPriority.MEDIUM,
                                        getResources()
                                                .getString(
                                                        R.string.service_url)
                                                + "2qr/persona/verificados"));
                        reloadItems();
                    } else {
                        // With no "p" field the last page has been reached; the sync record is
                        // saved again with page 1, so the next sync starts from the first page.
                        reloadItems();
                        info.page = 1;
                        DatabaseProvider.getInstance(CcqRegisterItemListActivity.this).getDao()
                                .saveSyncInfo(info);
                    }

                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Runs the same upload-or-sync pass and remote download check as onCreate, then reloads the
     * list. The remote download is only queued, so its rows show up when SyncDataTask reloads the
     * list after its reply.
     */
    @Override
    public void onRefresh() {
        // show swipe to refresh
        refreshLayout.setRefreshing(true);
        // Update database
        syncAndRefresh();
        // Check remote data
        syncRemoteData();
        // dismiss swipe to refresh
        refreshLayout.setRefreshing(false);
        reloadItems();
    }

    /**
     * Reloads this register's sync record into syncState and queues a download only when more than
     * 60 units of AppUtils.getCurrentTimestamp have passed since its stored date: with date 1000,
     * a current value of 1061 queues a request and 1060 does not.
     */
    private void syncRemoteData() {
        syncState =
                DatabaseProvider
                        .getInstance(this)
                        .getDao()
                        .getSyncInfo(register.id);

        if ((Long.parseLong(AppUtils.getCurrentTimestamp()) - syncState.date) > 60) {

            RequestManager
                    .getInstance()
                    .enqueue(new ServiceRequest(
                            new SyncDataTask(),
                            "CcqSynDataConfirmed"
                                    + register.id,
                            ServiceRequest.RequestPriority.MEDIUM,
                            getResources().getString(
                                    R.string.service_url)
                                    + "2qr/persona/verificados"));
        }
    }

    /**
     * Called from SyncDataTask.doInBackground to POST the request parameters to url and return the
     * reply. It reads the session user, register and syncState, so syncRemoteData must have set
     * syncState first.
     */
    private HttpResponse fetchData(String url) {
        HashMap<String, String> postDataParams = new HashMap<>();
        // The user id, prefixed with "P", names the caller, and the token is generated from that
        // same id and prefix.
        postDataParams.put(
                "screenname",
                "P" + AppSession.getInstance().user.id);
        postDataParams
                .put("token",
                        AppUtils.generateToken(
                                this,
                                AppSession.getInstance().user.id, "P"));
        postDataParams
                .put("current_timestamp",
                        AppUtils.getCurrentTimestamp());
        postDataParams.put(
                "id",
                register.id);
        // The page comes from the shared syncState, so each chained request sends the number that
        // onPostExecute has just raised.
        postDataParams.put(
                "p",
                String.valueOf(syncState.page));
        postDataParams.put(
                "timestamp",
                "1");


        HttpClient huc = new HttpClient();
        return huc.post(url, postDataParams);
    }

    /**
     * Asks before deleting the row at the given index, which the swipe callback has already
     * shifted down by one from the adapter position.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelling, either by touching outside the dialog or through the No button, redraws the
        // whole list so the swiped row slides back into place.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // user touched outside => reset swipe
                adapter.notifyDataSetChanged();
            }
        });
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_text));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel rather than dismiss, so the cancel listener above also runs for No.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // user accepted delete => delete item
                adapter.deleteItem(position);
            }
        });
        builder.show();
    }
}
