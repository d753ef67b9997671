/*
 * Shows up to 20 locally stored items of one register, whose id comes from the intent extra
 * "registerModelId", and keeps them in step with a server list. onCreate loads the register in
 * initState, builds the toolbar, search bar, floating button, list and swipe handling in
 * setupViews, then fills the list from the database with reloadList. A posted runnable and each
 * pull-to-refresh enqueue LoadRegistersTask. Its background step posts the register and its stored
 * sync date, and its result step inserts rows with op 1, deletes rows with op 0, saves the new
 * sync date and reloads the list. The adapter holds the same registers list the activity refills,
 * and left and right swipes open delete and confirm dialogs when the register's config allows
 * them.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Context;
import android.content.DialogInterface;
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
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import thirdparty.html.HtmlParser;
import icons.drawable.core.IconDrawable;

/**
 * Implements OnRefreshListener so that setupViews can register this activity with swipeRefresh and
 * have the pull gesture call onRefresh.
 */
public class TrafficListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Loaded once in initState from the intent extra; when it is null, onCreate finishes before
     * any view or other member reads it.
     */
    private RegisterModel register;
    /**
     * The same list instance is handed to the adapter in setupViews, so reloadList clears and
     * refills it in place rather than replacing it; it holds at most 20 items.
     */
    private List<RegisterItem2> registers;

    private SwipeRefreshLayout swipeRefresh;
    private RegisterItemAdapter adapter;
    /**
     * Pixel sizes converted from dp in initState: the width of the gray edge bar drawn during a
     * swipe, the scaled swipe icon size, and the bar's top and bottom inset.
     */
    private int swipeWidth;
    private int iconWidth;
    private int iconHeight;
    private int rowInset;

    private ImageView searchIcon;
    private ImageView searchCloseIcon;
    private EditText searchInput;

    /**
     * Obtained in setupViews and used to force the keyboard open when search starts and to hide it
     * in hideSearch.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Takes an index into registers, already shifted from the adapter position by onSwiped, and
     * asks before deleting that item.
     */
    private void showDeleteDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Rebinding the list brings back the row the swipe moved away, since nothing was
                // deleted.
                adapter.notifyDataSetChanged();
            }
        });

        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_text));

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel rather than dismiss, so the cancel listener above runs and the swiped row
                // is restored.
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is looked up by its index when Yes is tapped and is passed to the
                // adapter as an object, not as a position.
                adapter.deleteItem(registers.get(position));
            }
        });

        builder.show();
    }

    /**
     * Rebuilds registers from the database for this register and always ends with the refresh
     * indicator off. Only the first 20 rows the DAO returns are kept: 35 stored rows give
     * subList(0, 20), while 7 give all 7.
     */
    private void reloadList() {
        registers.clear();

        if (register != null) {
            // Items are selected by register id.
            List<RegisterItem2> registerItems = DatabaseProvider.getInstance(this).getDao().getRegisterItems(register.id);

            int total = registerItems.size();
            // No stored rows closes the screen; this also happens after a sync that deletes the
            // last row.
            if (total == 0) {
                AppUtils.showMessage(this, this.getString(R.string.not_last_register));
                finish();
            } else {
                // Caps the count so subList never goes past the end of the list.
                int max = (total > 20) ? 20 : total;
                registers.addAll(registerItems.subList(0, max));
                adapter.notifyDataSetChanged();
            }
        } else {
            // Without a register only a rebind happens, and registers stays empty after the clear
            // above.
            adapter.notifyDataSetChanged();
        }

        // Runs on every path, including after finish().
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Must run before setupViews, which reads register and the pixel sizes. applyDimension scales
     * dp by display density, and the int cast truncates: at density 2.0 this gives 14, 40, 36 and
     * 46 pixels.
     */
    private void initState() {
        registers = new ArrayList<>();
        // Returns null when the id from the intent has no stored register, which onCreate checks.
        register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        rowInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        swipeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());
    }

    /**
     * Queues the list request under the key "TrafficListActivity" plus the register id, so id "42"
     * gives "TrafficListActivity42". The URL is the configured service_url followed by
     * "registrar/generico/list".
     */
    private void fetchFromServer() {
        // Only the in-memory field is filled here; postRequest sends the sync date stored in the
        // database as "t", not this field.
        if (register.timestamp == null || register.timestamp.isEmpty()) {
            register.timestamp = "1427101853";
        }
        RequestManager.getInstance().enqueue(new ServiceRequest(new LoadRegistersTask(), "TrafficListActivity" + register.id, ServiceRequest.RequestPriority.MEDIUM, this.getResources().getString(R.string.service_url) + "registrar/generico/list"));
    }

    /**
     * Called from LoadRegistersTask.doInBackground and returns the HttpClient response as is. The
     * screen name and token both use the user id with prefix "P", so user 15 sends screenname
     * "P15".
     */
    private HttpResponse postRequest(String url) {
        HashMap<String, String> loadRegisterParameters = new HashMap<>();

        loadRegisterParameters.put("screenname", "P" + AppSession.getInstance().user.id);
        loadRegisterParameters.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        loadRegisterParameters.put("current_timestamp", AppUtils.getCurrentTimestamp());
        // The register goes as "rid", as the other callers of registrar/generico/list send it.
        loadRegisterParameters.put("rid", register.id);
        // The numeric register type is sent as text, for example 2 becomes "2".
        loadRegisterParameters.put("tr", String.valueOf(register.type));

        // The date saved by the last successful sync; an empty value means none is stored yet and
        // is sent as "1", so "t" is never blank.
        String timestamp = DatabaseProvider.getInstance(this).getDao().getRegisterSyncDate(register.id);
        if (timestamp.isEmpty()) {
            timestamp = "1";
        }
        loadRegisterParameters.put("t", timestamp);
        return new HttpClient().post(url, loadRegisterParameters);
    }

    /**
     * Mirrors showDeleteDialog, but Yes hands the index itself to adapter.confirmItem instead of
     * looking up the item.
     */
    private void showConfirmDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });

        builder.setTitle(this.getString(R.string.confirmacion_title));
        builder.setMessage(this.getString(R.string.confirmacion_text));

        // Set up the buttons
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is the registers index computed in onSwiped, captured when the
                // dialog was built.
                adapter.confirmItem(position);
            }
        });

        builder.show();
    }

    /**
     * setupViews must come before reloadList, because reloadList uses the adapter and swipeRefresh
     * that setupViews creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        if (register == null) {
            Toast.makeText(this, this.getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();
            reloadList();
        }
    }

    /**
     * Acts only while search is open, which is marked by the search icon being hidden. It restores
     * the icon and toolbar image, hides the input and keyboard, and drops the adapter filter. Any
     * exception ends the method quietly, so callers such as the back button still reach finish().
     */
    private void hideSearch() {
        try {
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.GONE);
                searchInput.setVisibility(View.GONE);

                View titleTnt = findViewById(R.id.toolbar_image);
                titleTnt.setVisibility(View.VISIBLE);

                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                adapter.clearFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * setContentView must run first, since every findViewById below depends on the inflated
     * layout. Later steps read register.config and register.type, so this is only called once
     * register is known to be non-null.
     */
    private void setupViews() {
        setContentView(R.layout.register_item_list);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        searchCloseIcon = (ImageView) findViewById(R.id.imageView_search_close);
        IconDrawable searchCloseIconDrawable = new IconDrawable(this);
        searchCloseIconDrawable.setIcon(IconResources.Icon.ic_close);
        searchCloseIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        searchCloseIconDrawable.setSizeDp(20);
        searchCloseIcon.setImageDrawable(searchCloseIconDrawable);

        searchInput = (EditText) findViewById(R.id.edt_searView);

        searchIcon = (ImageView) findViewById(R.id.imageView_search);

        IconDrawable searchIconDrawable = new IconDrawable(this);
        searchIconDrawable.setIcon(IconResources.Icon.ic_search);
        searchIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        searchIconDrawable.setSizeDp(20);
        searchIcon.setImageDrawable(searchIconDrawable);
        // Opening search swaps the search icon for the close icon, clears and focuses the input,
        // hides the toolbar image and forces the keyboard open.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.VISIBLE);

                searchInput.setText("");
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();

                View titleTnt = findViewById(R.id.toolbar_image);
                titleTnt.setVisibility(View.GONE);

                inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
            }
        });

        searchCloseIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering starts at three characters: "abc" filters and "" clears the filter.
                // One or two characters, such as "ab", return early and leave the list as it was.
                if (s.length() > 2) {
                    adapter.filter(s.toString());
                } else if (s.length() == 0) {
                    adapter.clearFilter();
                } else {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });

        searchIcon.setVisibility(View.VISIBLE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Blanks the action bar title, so the toolbar shows only the views in the layout.
        setTitle("");

        ImageView backButton = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable ic_arrow_left = new IconDrawable(this);
        ic_arrow_left.setIcon(IconResources.Icon.ic_arrow_left);
        ic_arrow_left.setColor(getResources().getColor(R.color.textColor));
        ic_arrow_left.setSizeDp(36);
        backButton.setImageDrawable(ic_arrow_left);

        // Closes the search state before leaving, so the keyboard is hidden and the filter is
        // dropped.
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
                finish();
            }
        });

        HeaderStyle headerStyle = new HeaderStyle();
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingAddButton);

        IconDrawable addIconDrawable = new IconDrawable(this);
        addIconDrawable.setIcon(IconResources.Icon.ic_plus);
        addIconDrawable.setColor(getResources().getColor(R.color.white));
        addIconDrawable.setSizeDp(36);
        floatingActionButton.setImageDrawable(addIconDrawable);

        // Behaves like the back button: it closes search and finishes the activity.
        floatingActionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
                finish();
            }
        });

        // A ce of 1 hides the add button, and the same flag also keeps the swipe helper from being
        // attached further down.
        if (register.config.ce == 1) {
            floatingActionButton.hide();
        }

        if (register != null) {
            ColorStateList colorStateList;
            // Picks the header type, title, color and mask from register.type, and any type other
            // than 0 to 2 falls back to header type 2 with the special_grupo color. A non-empty
            // config.cp such as "#FF0000" is parsed by Color.parseColor and replaces the default
            // color, and the mask is then left at its HeaderStyle default. For example, type 1
            // with an empty cp gives the personal color and the personal mask.
            switch (register.type) {
                case 0:
                    headerStyle.type = 0;
                    headerStyle.title = this.getString(R.string.last_register);

                    if (!register.config.cp.isEmpty()) {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    } else {
                        headerStyle.color = getResources().getColor(R.color.global);
                        headerStyle.maskResId = R.drawable.header_mask_global;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.global);
                    }
                    break;
                case 1:
                    headerStyle.type = 1;
                    headerStyle.title = this.getString(R.string.last_register);
                    if (!register.config.cp.isEmpty()) {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    } else {
                        headerStyle.color = getResources().getColor(R.color.personal);
                        headerStyle.maskResId = R.drawable.header_mask_personal;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.personal);
                    }
                    break;
                case 2:
                    headerStyle.type = 2;
                    headerStyle.title = this.getString(R.string.last_register);
                    if (!register.config.cp.isEmpty()) {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    } else {
                        headerStyle.color = getResources().getColor(R.color.special);
                        headerStyle.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special);
                    }
                    break;
                default:
                    headerStyle.type = 2;
                    headerStyle.title = this.getString(R.string.last_register);
                    if (!register.config.cp.isEmpty()) {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(register.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    } else {
                        headerStyle.color = getResources().getColor(R.color.special_grupo);
                        headerStyle.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    }
                    break;
            }

            // Tints the add button with the same color chosen for the header.
            floatingActionButton.setBackgroundTintList(colorStateList);
            // The subtitle is the plain text of register.date once its HTML tags are removed.
            headerStyle.subtitle = HtmlParser.parse(register.date).text();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(llm);

        // The adapter shares the registers list, the header style and the register with this
        // activity.
        adapter = new RegisterItemAdapter(this, headerStyle, registers, register);

        recyclerView.setAdapter(adapter);

        // The swipe helper is attached only when deletion or confirmation is allowed and ce is 0.
        if ((register.config.delete_permission == 1 || register.config.confirmation == 1) && register.config.ce == 0) {
            // Zero drag flags disable reordering, and left and right are the only swipe
            // directions; onMove returning false also refuses moves.
            ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(0, (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)) {

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewholder, int swipeDir) {
                    // The adapter position is lowered by one before it is used as a registers
                    // index, so adapter position 3 becomes item 2.
                    int position = viewholder.getAdapterPosition();
                    if (swipeDir == ItemTouchHelper.LEFT && register.config.delete_permission == 1) {
                        showDeleteDialog(position - 1);
                    } else if (swipeDir == ItemTouchHelper.RIGHT && register.config.confirmation == 1) {
                        showConfirmDialog(position - 1);
                    } else {
                        // A direction the config does not allow rebinds the list, so the swiped
                        // row comes back.
                        adapter.notifyDataSetChanged();
                    }
                }

                // Only item rows can be swiped
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Any other holder type gets no movement flags, so it cannot be swiped.
                    if (viewHolder instanceof ItemViewHolder) {
                        return super.getMovementFlags(recyclerView, viewHolder);
                    }
                    return 0;
                }

                @Override
                public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Draws only during a swipe; in any other action state nothing is drawn and
                    // super is not called.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                        Paint p = new Paint();
                        View itemView = viewHolder.itemView;
                        // For a right swipe, the confirm icon trails behind the moving left edge
                        // by two icon widths. With left 0, dX 200 and an icon width of 36, x is
                        // 128. yLocation centers the icon: with top 100, bottom 220 and height 46,
                        // y is 100 + 60 - 23 = 137.
                        if (dX > 0 && register.config.confirmation == 1) {
                            p.setColor(getResources().getColor(R.color.special));

                            Bitmap deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico);
                            deleteIcon = AppUtils.scaleBitmap(deleteIcon, iconWidth, iconHeight);

                            float distanceFromTop = itemView.getTop();
                            float distanceFromBottom = itemView.getBottom();
                            float locationFromLeft = itemView.getLeft() + dX - deleteIcon.getWidth() * 2;

                            float yLocation = distanceFromTop + (distanceFromBottom - distanceFromTop) / 2 - (deleteIcon.getHeight() / 2.0F);

                            canvas.drawBitmap(deleteIcon, locationFromLeft, yLocation, null);

                            p.setColor(getResources().getColor(R.color.backColorGray));
                            // The gray rounded bar sits at the left screen edge, swipeWidth wide,
                            // inset by rowInset at the top and bottom, with a corner radius of 10
                            // pixels.
                            RectF leftBDelete = new RectF(0, itemView.getTop() + rowInset, swipeWidth, itemView.getBottom() - rowInset);

                            canvas.drawRoundRect(leftBDelete, 10, 10, p);
                        } else if (dX < 0 && register.config.delete_permission == 1) {

                            p.setColor(getResources().getColor(R.color.global));

                            Bitmap deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico);
                            deleteIcon = AppUtils.scaleBitmap(deleteIcon, iconWidth, iconHeight);

                            float distanceFromTop = itemView.getTop();
                            float distanceFromBottom = itemView.getBottom();
                            // For a left swipe, the icon sits one icon width right of the row's
                            // moved right edge. With right 1080, dX -200 and width 36, x is 916.
                            float locationFromRight = itemView.getRight() + dX + deleteIcon.getWidth();

                            float yLocation = distanceFromTop + (distanceFromBottom - distanceFromTop) / 2 - deleteIcon.getHeight() / 2.0F;

                            canvas.drawBitmap(deleteIcon, locationFromRight, yLocation, null);

                            p.setColor(getResources().getColor(R.color.backColorGray));
                            // The matching gray bar sits on the right edge of the row.
                            RectF rightBDelete = new RectF(itemView.getRight() - swipeWidth, itemView.getTop() + rowInset, itemView.getRight(), itemView.getBottom() - rowInset);

                            canvas.drawRoundRect(rightBDelete, 10, 10, p);
                        } else {
                            // Directions the config does not allow draw nothing and skip super.onChildDraw.
                            return;
                        }

                        // super applies the dX translation to the row view after the background
                        // pieces are drawn.
                        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Posting defers the first indicator and the server fetch until the layout is attached.
        // The fetch's reloadList then turns the indicator off again.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                fetchFromServer();
            }
        });

        // All four spinner colors are the same: the register's custom color when cp is set,
        // otherwise the global color.
        if (!register.config.cp.isEmpty()) {
            swipeRefresh.setColorSchemeColors(ColorStateList.valueOf(Color.parseColor(register.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(register.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(register.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(register.config.cp)).getDefaultColor());
        } else {
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global));
        }
        // From here on, the pull gesture calls onRefresh.
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Each touch or key event on this screen resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Queues a server fetch, then reloads right away from the database without waiting for it, so
     * stored rows show while the request runs. LoadRegistersTask reloads again when its response
     * arrives.
     */
    @Override
    public void onRefresh() {
        fetchFromServer();
        reloadList();
        // The reload refilled registers, so any open search text is applied again. Here any
        // non-empty text filters, unlike the three-character minimum in the text watcher.
        if (searchInput.getVisibility() == View.VISIBLE) {
            String text = searchInput.getText().toString();
            if (text.length() > 0) {
                adapter.filter(text);
                adapter.notifyDataSetChanged();
            }
        }
        // The indicator is switched off at once, even though the queued request may still be
        // running.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The background step posts to its first parameter, and onPostExecute applies the response to
     * the database and then to the list.
     */
    private class LoadRegistersTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return postRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // finishTask is called first, before the response is checked.
            super.finishTask();

            // A 426 status shows the update prompt. Handling then continues, and because 426 is
            // not 200 it ends with only the indicator switched off.
            if (result.statusCode == 426) {
                swipeRefresh.setRefreshing(false);
                AppUtils.showUpdateRequired(TrafficListActivity.this);
            }

            // The response is handled when it has a body or the network is available; an empty
            // body with no network only stops the indicator.
            if (!result.body.isEmpty() || AppUtils.isNetworkAvailable(TrafficListActivity.this)) {
                if (result.statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(result.body.toString());

                        // "fs" is read before the loop, and its value is saved as the new sync
                        // date only after the database writes.
                        String timestamp = json.getString("fs");

                        JSONArray arr = json.getJSONArray("data");

                        List<RegisterItem2> erasedItems = new ArrayList<>();
                        List<RegisterItem2> registerItems = new ArrayList<>();

                        // "f", "n", "id" and "op" are required on each entry. A missing one throws
                        // JSONException and aborts the whole batch before any database write,
                        // because all writes come after this loop.
                        for (int i = 0; i < arr.length(); i++) {
                            RegisterItem2 registerItem = new RegisterItem2();
                            JSONObject o = arr.getJSONObject(i);

                            registerItem.registerId = register.id;
                            registerItem.type = register.type;
                            registerItem.date = o.getString("f");
                            registerItem.name = o.getString("n");
                            // The server's "id" is the person's cedula, the item's key.
                            registerItem.cedula = o.getString("id");

                            // Optional fields keep their RegisterItem2 defaults when the key is
                            // absent.
                            if (o.has("vv")) {
                                registerItem.vv = o.getInt("vv");
                            }

                            if (o.has("co")) {
                                int c = o.getInt("co");
                                // co of 1 maps to priority 2, and any other value maps to 0. When
                                // "co" is absent, priority keeps its default.
                                if (c == 1) {
                                    registerItem.priority = 2;
                                } else {
                                    registerItem.priority = 0;
                                }
                            }

                            if (o.has("cp")) {
                                registerItem.cp = o.getString("cp");
                            }
                            if (o.has("cf")) {
                                registerItem.cf = o.getString("cf");
                            }

                            if (o.has("mid")) {
                                registerItem.mid = o.getInt("mid");
                            }

                            // An op of 1 queues the row for insert and 0 queues it for delete;
                            // rows with any other op are dropped.
                            int status = o.getInt("op");

                            if (status == 1) {
                                registerItems.add(registerItem);
                            } else if (status == 0) {
                                erasedItems.add(registerItem);
                            }
                        }

                        // Inserts run before deletes, and an empty list skips its DAO call.
                        if (registerItems.size() > 0) {
                            DatabaseProvider.getInstance(TrafficListActivity.this).getDao().insertRegisterItems(registerItems);
                        }

                        if (erasedItems.size() > 0) {
                            DatabaseProvider.getInstance(TrafficListActivity.this).getDao().deleteRegisterItems(erasedItems);
                        }

                        // Saving the date after the writes means a parse failure leaves the old
                        // date, which the next request sends again as "t".
                        DatabaseProvider.getInstance(TrafficListActivity.this).getDao().updateRegisterSyncDate(register.id, timestamp);
                        // May close the screen if the sync left no stored rows for this register.
                        reloadList();
                        swipeRefresh.setRefreshing(false);
                    } catch (JSONException e) {
                        // A parse error only stops the indicator; the list and the sync date stay
                        // as they were.
                        swipeRefresh.setRefreshing(false);
                        String message = e.getMessage();
                    }
                } else {
                    // A status other than 200, including 426, writes nothing and only stops the
                    // indicator.
                    swipeRefresh.setRefreshing(false);
                }
            } else {
                // Reached when the body is empty and no network is available.
                swipeRefresh.setRefreshing(false);
            }
        }
    }
}
