/*
 * Shows the family-head records stored locally for one register model, with a search filter,
 * swipe-to-delete and pull-to-refresh, and keeps them in step with the server. onCreate loads the
 * model named by the "registerModelId" intent extra and builds the views. It then starts a sync or
 * upload, re-reads the list from the local database, and may queue a paged download of verified
 * person ids. The list is re-read from the database on resume, after returning from the add
 * screen, on refresh and after each downloaded page. registerModel and syncInfo are shared state
 * that the views, the add flow and the background SyncTask all read.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias;

import android.content.Context;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqSyncTask;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter3;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.SyncInfo;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.PersonEntry;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class FamiliaRegisterItemListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{

    private EditText searchField;
    private ImageView searchIcon;
    private ImageView closeIcon;
    private InputMethodManager inputManager;


    /**
     * Backing list for the adapter. It is created once in initFromIntent and handed to the
     * adapter; reloadItems clears and refills this same object rather than replacing it.
     */
    private List<FamilyHead> registerItems;
    public RegisterItemAdapter3 adapter;
    private RegisterModel registerModel;
    /**
     * Pixel sizes converted from dp in initFromIntent and used only when drawing the swipe
     * background and delete icon.
     */
    private int insetMargin;
    private int swipeBgWidth;
    private int iconWidth;
    private int iconHeight;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Last sync record for this register. fetchVerifiedData loads it, requestServer reads its
     * page, and SyncTask advances that page between chained requests.
     */
    private SyncInfo syncInfo;

    /**
     * Asks before deleting the item at position, which is an index into registerItems and not an
     * adapter position. Both the cancel listener and the "no" button, which cancels, end in
     * notifyDataSetChanged. That redraw brings the swiped row back into place; only "yes" hands
     * the index to the adapter for deletion.
     */
    private void showDeleteDialog(int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(FamiliaRegisterItemListActivity.this);
        builder.setOnCancelListener((dialog1 -> adapter.notifyDataSetChanged()));
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_text));
        builder.setNegativeButton(R.string.no, (dialog1, which) -> {
            dialog1.cancel();
        });
        builder.setPositiveButton(R.string.yes, (dialog1, which) -> {
            adapter.deleteItem(position);
        });
        builder.show();
    }

    /**
     * Rebuilds the list from the local database. With no model the list is left empty, but the
     * adapter is still notified so the screen shows the empty state.
     */
    private void reloadItems()
    {
        this.registerItems.clear();
        if (this.registerModel != null)
        {
            this.registerItems.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyHeads(this.registerModel.id));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run before setupViews, because setupViews passes the list and model created here to the
     * adapter. The dp values become pixels at the screen density; at density 3.0 the sizes are 21,
     * 60, 75 and 90 px.
     */
    private void initFromIntent()
    {
        this.registerItems = new ArrayList<>();
        // Returns null when no stored model matches the id. onCreate checks for that and finishes
        // before any view setup.
        this.registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        this.insetMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                getResources().getDisplayMetrics());
        this.swipeBgWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        this.iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                getResources().getDisplayMetrics());
        this.iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
    }

    /**
     * Closes the search bar only when it is open, which is when the search icon is hidden. It
     * restores the toolbar image, hides the keyboard and clears the adapter filter so the full
     * list shows again.
     */
    private void hideSearch()
    {
        try
        {
            if (this.searchIcon.getVisibility() != View.VISIBLE)
            {
                this.searchIcon.setVisibility(View.VISIBLE);
                this.closeIcon.setVisibility(View.GONE);
                this.searchField.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                this.inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                this.adapter.resetFilter();
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * registerModel is non-null whenever this runs, because onCreate returns early otherwise. Its
     * config fields are read directly before the later null check.
     */
    private void setupViews()
    {
        setContentView(R.layout.register_item_list);

        androidx.appcompat.widget.Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ImageView closeView = this.closeIcon = findViewById(R.id.imageView_search_close);
        IconDrawable closeIconDrawable = new IconDrawable(this);
        closeIconDrawable.setIcon(IconResources.Icon.ic_close);
        closeIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        closeIconDrawable.setSizeDp(20);
        closeView.setImageDrawable(closeIconDrawable);


        this.searchField = findViewById(R.id.edt_searView);
        ImageView searchView = this.searchIcon = findViewById(R.id.imageView_search);
        IconDrawable searchIconDrawable = new IconDrawable(this);
        searchIconDrawable.setIcon(IconResources.Icon.ic_search);
        searchIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        searchIconDrawable.setSizeDp(20);
        searchView.setImageDrawable(searchIconDrawable);

        // Opening search swaps the search icon for the close icon and empties the field. It hides
        // the toolbar image and forces the keyboard up on the focused field.
        this.searchIcon.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                searchIcon.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
                searchField.setText("");
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputManager.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
            }
        });

        this.closeIcon.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                hideSearch();
            }
        });

        this.searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Filtering starts at three characters; an empty field clears the filter. One or two
            // characters return early and leave the current list untouched, so typing "ab" after
            // "abc" keeps the "abc" results.
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() > 2)
                    adapter.filter(s.toString());
                else if (s.length() == 0)
                {
                    adapter.resetFilter();
                }
                else
                {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });


        this.searchIcon.setVisibility(View.VISIBLE);
        setTitle("");

        ImageView backView = findViewById(R.id.toolbar_back);
        IconDrawable backIconDrawable = new IconDrawable(this);
        backIconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        backIconDrawable.setColor(getResources().getColor(R.color.textColor));
        backIconDrawable.setSizeDp(28);
        backView.setImageDrawable(backIconDrawable);

        backView.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                FamiliaRegisterItemListActivity.this.finish();
            }
        });

        // Filled in by the type switch below and passed to the adapter, which uses it to style the
        // list header.
        HeaderStyle headerStyle = new HeaderStyle();

        FloatingActionButton button = findViewById(R.id.floatingAddButton);
        // A config value ce of 1 hides the add button. The button is still styled and wired below,
        // so openAddRegister stays reachable from onCreate when the list is empty.
        if (registerModel.config.ce == 1)
            button.hide();

        IconDrawable plusIconDrawable = new IconDrawable(this);
        plusIconDrawable.setIcon(IconResources.Icon.ic_plus);
        plusIconDrawable.setColor(getResources().getColor(R.color.white));
        plusIconDrawable.setSizeDp(28);
        button.setImageDrawable(plusIconDrawable);
        button.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                openAddRegister();
            }
        });


        if (registerModel != null)
        {
            // Picks the header title, colour and mask from the model type: 0 is global, 1 is
            // personal, and 2 and any other value fall through to the special style. A non-empty
            // config.cp is parsed as a colour string and replaces the default colour for both the
            // header and the button. Types other than 2 use the special_grupo colour, and both
            // special styles use no mask.
            switch (registerModel.type)
            {
                case 0:
                    headerStyle.type = 0;
                    headerStyle.title = getString(R.string.main_global);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        headerStyle.color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor();
                    }
                    else
                    {
                        headerStyle.color = getResources().getColor(R.color.global);
                        button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                    }
                    headerStyle.maskResId = R.drawable.header_mask_global;
                    break;

                case 1:
                    headerStyle.type = 1;
                    headerStyle.title = getString(R.string.main_personal);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                        headerStyle.color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor();
                    }
                    else
                    {
                        headerStyle.color = getResources().getColor(R.color.personal);
                        button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                    }
                    headerStyle.maskResId = R.drawable.header_mask_personal;
                    break;
                case 2:
                default:
                    headerStyle.type = 2;
                    if (registerModel.type == 2)
                    {
                        headerStyle.title = getString(R.string.main_global);
                        if (!registerModel.config.cp.isEmpty())
                        {
                            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            headerStyle.color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor();
                        }
                        else
                        {
                            headerStyle.color = getResources().getColor(R.color.special);
                            button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        }
                    }
                    else
                    {
                        headerStyle.title = getString(R.string.main_global);
                        if (!registerModel.config.cp.isEmpty())
                        {
                            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
                            headerStyle.color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor();
                        }
                        else
                        {
                            headerStyle.color = getResources().getColor(R.color.special_grupo);
                            button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        }
                    }
                    headerStyle.maskResId = 0;
                    break;
            }

            // For the register whose id equals the familia string resource, the subtitle is the
            // family-heads label; any other register shows its own title.
            headerStyle.subtitle = registerModel.id.contentEquals(getString(R.string.familia)) ? getString(R.string.jefesFamilias) : this.registerModel.title;
        }
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RegisterItemAdapter3(this, headerStyle, this.registerItems, this.registerModel);
        recyclerView.setAdapter(adapter);

        // Swipe-to-delete is attached only when the config grants delete permission; otherwise
        // rows cannot be swiped at all.
        if (this.registerModel.config.delete_permission == 1)
        {
            ItemTouchHelper.SimpleCallback itemTouchHelper = new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.LEFT)
            {

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
                {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
                {
                    // Adapter positions are shifted by one against registerItems because the
                    // header occupies the first row. Swiping adapter row 3 checks and deletes
                    // registerItems index 2.
                    if (registerItems.get(viewHolder.getAdapterPosition() - 1).relativesCount == 0)
                    {
                        // Only heads with no relatives can be deleted. Otherwise a message
                        // explains why, and notifyDataSetChanged redraws the swiped row back in
                        // place.
                        showDeleteDialog(viewHolder.getAdapterPosition() - 1);
                    }
                    else
                    {
                        AppUtils.showMessage(FamiliaRegisterItemListActivity.this, registerModel.id.contentEquals(getString(R.string.familia))
                                ? getString(R.string.cantidad_familiares_delete)
                                : getString(R.string.delete_regitros_2qr_padre)
                        );
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
                {
                    // Header and footer rows return no movement flags, so they cannot be swiped
                    // and the minus-one index mapping only ever applies to data rows.
                    if (viewHolder instanceof HeaderViewHolder)
                        return 0;
                    if (viewHolder instanceof FooterViewHolder)
                        return 0;
                    return super.getMovementFlags(recyclerView, viewHolder);

                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
                {
                    // During a left swipe (negative dX) this draws the delete icon and a rounded
                    // grey strip at the row's right edge. super then draws the row itself at its
                    // offset.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    {
                        View itemView = viewHolder.itemView;
                        Paint p = new Paint();

                        if (dX < 0)
                        {
                            getResources().getColor(R.color.global);
                            Bitmap icon = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_delete_ico), iconWidth, iconHeight);
                            float topBottom = itemView.getTop() + (itemView.getBottom() - itemView.getTop()) / 2.0F;
                            // The icon's left edge is the row's right edge plus dX plus one icon
                            // width. With a right edge of 1000 px, dX of -200 and a 75 px icon, x
                            // is 875.
                            float x = itemView.getRight() + dX + icon.getWidth();
                            float y = topBottom - icon.getHeight() / 2.0F;
                            c.drawBitmap(icon, x, y, null);
                            p.setColor(getResources().getColor(R.color.backColorGray));

                            // The strip is swipeBgWidth wide at the right edge and inset by
                            // insetMargin from the row's top and bottom.
                            RectF background1 = new RectF(itemView.getRight() - swipeBgWidth, itemView.getTop() + insetMargin, itemView.getRight(), itemView.getBottom() - insetMargin);
                            c.drawRoundRect(background1, 10, 10, p);

                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            };
            new ItemTouchHelper(itemTouchHelper)
                    .attachToRecyclerView(recyclerView);
        }


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Posted so it runs after layout, making sure the refresh indicator starts hidden.
        swipeRefresh.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(false);
            }
        });

        if (registerModel != null)
        {
            // Sets the refresh spinner colours with the same colour rules as the header. Only
            // types 0, 1 and 2 are handled, so any other type keeps the default spinner colours.
            // The headerStyle fields set here come after the adapter has already been built with
            // that object.
            switch (registerModel.type)
            {
                case 0:
                    headerStyle.type = 0;
                    headerStyle.title = getString(R.string.main_global);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        swipeRefresh.setColorSchemeColors(
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor()
                        );
                    }
                    else
                    {
                        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.global),
                                getResources().getColor(R.color.global), getResources().getColor(R.color.global), getResources().getColor(R.color.global)
                        );
                    }
                    break;

                case 1:
                    headerStyle.type = 1;
                    headerStyle.title = getString(R.string.main_personal);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        swipeRefresh.setColorSchemeColors(
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor()
                        );
                    }
                    else
                    {
                        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.personal),
                                getResources().getColor(R.color.personal), getResources().getColor(R.color.personal), getResources().getColor(R.color.personal)
                        );
                    }
                    headerStyle.maskResId = R.drawable.header_mask_personal;
                    break;
                case 2:
                    if (!registerModel.config.cp.isEmpty())
                    {
                        swipeRefresh.setColorSchemeColors(
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                                ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor()
                        );
                    }
                    else
                    {
                        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.special),
                                getResources().getColor(R.color.special), getResources().getColor(R.color.special), getResources().getColor(R.color.special)
                        );
                    }
                    headerStyle.maskResId = 0;
                    break;
            }

        }

        swipeRefresh.setOnRefreshListener(this);

    }

    /**
     * A cont_limit of 0 means no limit. With a limit of 5 and 5 items already listed, a message is
     * shown instead of opening the add screen. Otherwise the add screen opens with this model's
     * id, and its result comes back through onActivityResult.
     */
    private void openAddRegister()
    {
        if (this.registerModel.config.cont_limit != 0 && this.registerItems.size() >= this.registerModel.config.cont_limit)
        {
            AppUtils.showMessage(this, getString(R.string.over_limit));
        }
        else
        {
            Intent intent = new Intent(FamiliaRegisterItemListActivity.this, FamiliaQR.class);
            intent.putExtra("registerModelId", this.registerModel.id);
            startActivityForResult(intent, 543);
        }
    }

    /**
     * Work starts only with a network. With no pending uploads a CcqSyncTask runs for this model.
     * With pending uploads the upload service is started, unless UploadState says one is already
     * running. The else belongs to the pending-uploads check, not the network check. The local
     * list is re-read in every case, with or without a network.
     */
    private void syncAndReload()
    {
        if (AppUtils.isNetworkAvailable(this))
            if (!DatabaseProvider.getInstance(this).getDao().hasPendingUploads())
                CcqSyncTask.create(this, this.registerModel).start();
            else
            {
                if (!UploadState.getInstance().running)
                {
                    Intent intent = new Intent(veQrApp.getAppContext(), uploadService.class);
                    veQrApp.getAppContext().startService(intent);
                }
            }
        reloadItems();
    }

    /**
     * getSyncInfo must return a record here, since its date is read without a check. When more
     * than 60 timestamp units have passed since the stored date, a SyncTask is queued under a key
     * built from the register id. For example, a stored date of 1000 and a current timestamp of
     * 1061 give 61, so the request is queued.
     */
    private void fetchVerifiedData()
    {
        this.syncInfo = DatabaseProvider.getInstance(this).getDao().getSyncInfo(this.registerModel.id);
        if (Long.parseLong(AppUtils.getCurrentTimestamp()) - this.syncInfo.date > 60)
        {
            if (AppUtils.isNetworkAvailable(this))
            {
                // Iniciar peticion
                RequestManager.getInstance().enqueue(new ServiceRequest(
                        new SyncTask(),
                        "FamiliaSynDataConfirmed" + this.registerModel.id,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "2qr/persona/verificados"
                ));
            }
        }
    }

    /**
     * Builds the form body for the verified-persons endpoint. It sends the user's screen name, a
     * generated token, the current timestamp, the register id and the page taken from the shared
     * syncInfo. Because it reads this.syncInfo, the page it sends is the one SyncTask advanced
     * before queueing the next request.
     */
    private HttpResponse requestServer(String url)
    {
        Map<String, String> postData = new HashMap<>();

        postData.put("screenname", "P" + AppSession.getInstance().user.id);
        postData.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        postData.put("current_timestamp", AppUtils.getCurrentTimestamp());
        postData.put("id", this.registerModel.id);
        postData.put("p", String.valueOf(this.syncInfo.page));
        postData.put("timestamp", "1");
        return new HttpClient().post(url, postData);
    }

    // region Overrides
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs for every result, whatever the request code. The list is synced and re-read, and if
        // it is still empty this screen finishes too. Leaving the add screen opened for an empty
        // list therefore also closes this one.
        super.onActivityResult(requestCode, resultCode, data);
        syncAndReload();
        if (this.registerItems.size() == 0)
            this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The model must be loaded before anything else; without it the screen shows an
        // expired-register message and closes before building any views.
        initFromIntent();
        if (this.registerModel == null)
        {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        setupViews();
        syncAndReload();
        fetchVerifiedData();
        // An empty register goes straight to the add screen. The size check sees the list as just
        // re-read from the database.
        if (registerItems.size() == 0)
            openAddRegister();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Handles only request code 341; a denied or cancelled request shows a message and
            // nothing else is done.
            case 341:
            {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    AppUtils.showMessage(this, getString(R.string.not_permission_granted));
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-reading on every resume keeps the list in step with changes made while another screen
        // was in front.
        reloadItems();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Each touch or key event restarts the shared inactivity timer.
        InactivityTimer.getInstance()
                .reset();
    }


    @Override
    public void onRefresh()
    {
        // The indicator is switched on and off within this one call. fetchVerifiedData only queues
        // its request, so the downloaded data arrives later through SyncTask, which re-reads the
        // list itself.
        swipeRefresh.setRefreshing(true);
        syncAndReload();
        fetchVerifiedData();
        swipeRefresh.setRefreshing(false);
        reloadItems();
    }
    // endregion

    private class SyncTask extends ServiceTask
    {
        @Override
        protected HttpResponse doInBackground(String... strings)
        {
            // The first argument is the URL; the request is posted through requestServer.
            return requestServer(strings[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response)
        {
            // finishTask runs before any response handling, so it happens even when the body
            // cannot be parsed. A 426 status shows the update-required notice, and the rest still
            // runs.
            super.finishTask();
            if (response.statusCode == 426)
                AppUtils.showUpdateRequired(FamiliaRegisterItemListActivity.this);
            // Continues when the body has content or a network is present; only a 200 status is
            // then parsed.
            if (!response.body.isEmpty() || AppUtils.isNetworkAvailable(FamiliaRegisterItemListActivity.this))
            {
                if (response.statusCode == 200)
                {
                    try
                    {
                        // A fresh record for this register; its date is filled only when "fecha"
                        // is a non-empty numeric string.
                        SyncInfo syncInfo = new SyncInfo();
                        syncInfo.registerId = FamiliaRegisterItemListActivity.this.registerModel.id;
                        JSONObject object = new JSONObject(response.body);
                        String fecha = object.getString("fecha");
                        if (!fecha.isEmpty())
                        {
                            syncInfo.date = Integer.valueOf(fecha);
                        }
                        JSONArray data = object.getJSONArray("data");
                        List<PersonEntry> aprobArr = new ArrayList<>();
                        // Each element of "data" becomes one PersonEntry. Its "l" ids are joined
                        // with "','" between them, so ["a","b","c"] becomes a','b','c. The join
                        // relies on ids starting as a non-null string.
                        for (int index = 0; index < data.length(); index++)
                        {
                            PersonEntry localObj = new PersonEntry();
                            JSONObject jsonObject = data.getJSONObject(index);
                            String codigo = jsonObject.getString("c");
                            JSONArray aprobados = jsonObject.getJSONArray("l");
                            for (int x = 0; x < aprobados.length(); x++)
                            {
                                if (!localObj.ids.isEmpty())
                                    localObj.ids = localObj.ids.concat("','");
                                localObj.ids = localObj.ids.concat((String) aprobados.get(x));
                            }
                            aprobArr.add(localObj);
                        }
                        if (object.has("p"))
                        {
                            syncInfo.page = object.getInt("p");
                        }

                        // These saves come after all parsing, so a JSONException raised earlier
                        // leaves the database untouched and ends handling of this reply.
                        DatabaseProvider.getInstance(FamiliaRegisterItemListActivity.this).getDao().savePersonEntries(aprobArr);
                        DatabaseProvider.getInstance(FamiliaRegisterItemListActivity.this).getDao().saveSyncInfo(syncInfo);
                        // A "p" in the reply means more pages remain. The shared syncInfo page is
                        // advanced and the same request is queued again, so pages chain until a
                        // reply has no "p". The saved record keeps the page the server sent.
                        if (object.has("p"))
                        {
                            // Advance to the next page for the following request
                            FamiliaRegisterItemListActivity.this.syncInfo.page++;
                            RequestManager.getInstance().enqueue(new ServiceRequest(
                                    new SyncTask(),
                                    "FamiliaSynDataConfirmed" + FamiliaRegisterItemListActivity.this.registerModel.id,
                                    ServiceRequest.RequestPriority.MEDIUM,
                                    getResources().getString(R.string.service_url) + "2qr/persona/verificados"
                            ));
                            reloadItems();
                        }
                        else
                        {
                            // Last page reached: the list is re-read and the saved page is reset
                            // to 1, so the next sync starts from the first page.
                            reloadItems();
                            syncInfo.page = 1;
                            DatabaseProvider.getInstance(FamiliaRegisterItemListActivity.this).getDao().saveSyncInfo(syncInfo);
                        }
                    } catch (JSONException e)
                    {
                        String m = e.getMessage();
                    }
                }
            }
        }
    }
}
