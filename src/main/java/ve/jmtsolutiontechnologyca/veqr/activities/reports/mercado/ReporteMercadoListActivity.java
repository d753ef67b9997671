/*
 * Android screen that lists the market entries stored for a register, lets the user search and
 * swipe-delete them, and opens a QR scanner to add more. onCreate must run readArgumentsAndDimens
 * before setupViews, because the view setup reads the loaded report and hands the items list to
 * the adapter. Every later path (onResume, pull-to-refresh, a sync callback, a scanner result)
 * ends in reloadItems. That method refills the same items list from the database and calls
 * notifyDataSetChanged on the adapter. The scanner is started with request code 543, and
 * onActivityResult either reloads on success or closes the screen.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado;

import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.ReportListAdapter;
import ve.jmtsolutiontechnologyca.veqr.holders.ReportItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.executor.SyncManager;
import ve.jmtsolutiontechnologyca.veqr.listeners.DataChangeListener;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class ReporteMercadoListActivity extends AppCompatActivity implements DataChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Register loaded from the database by the "idreporte" extra; stays null if the extra is
     * absent, and several handlers read its fields directly.
     */
    private RegisterModel report;
    private ReportListAdapter adapter;
    /**
     * List handed to the adapter in setupViews; reloadItems clears and refills this same object
     * instead of replacing it.
     */
    private List<MercadoEntry> items;
    /**
     * Pixel insets and sizes for the swipe-to-delete drawing in onChildDraw, computed once from dp
     * in readArgumentsAndDimens.
     */
    private int verticalInset;
    private int horizontalInset;
    private int iconWidth;
    private int iconHeight;
    private SwipeRefreshLayout swipeRefresh;
    private InputMethodManager inputMethodManager;
    private ImageView searchButton;
    private ImageView closeSearchButton;
    private EditText searchEdit;

    private void readArgumentsAndDimens() {
        items = new ArrayList<>();
        // Converts dp to pixels with the screen density and truncates with the int cast, so 7dp at
        // density 3.0 gives 21px.
        verticalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics());
        horizontalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23f, getResources().getDisplayMetrics());

        // Without the extra, report stays null and the header keeps its default style.
        String idreporte = getIntent().getStringExtra("idreporte");
        if (idreporte != null)
            report = DatabaseProvider.getInstance(this).getDao().getRegisterModel(idreporte);

    }

    private void syncData() {
        // The spinner is cleared at once; onDataChanged clears it again when the sync callback
        // fires.
        swipeRefresh.setRefreshing(false);
        try {
            // onDataChanged is passed as the callback, so a finished sync reloads the list from
            // the database.
            SyncManager.getInstance().sync(this, this::onDataChanged, "2");
            // Stored value read from app preferences under "syncRubros" and compared with the
            // current date parsed as an int.
            int ultimaActualizacion = AppUtils.getInt(veQrApp.getAppContext(), "syncRubros");
            int actualDate = Integer.valueOf(AppUtils.getCurrentDate());
            // Resync the rubros when the stored sync date is more than 30 behind the current one
            if (actualDate - ultimaActualizacion > 30) {
                RubrosSync.from(this).start();
            }
        } catch (Exception e) {
        }
    }

    private void setupViews() {
        setContentView(R.layout.register_item_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        // Used to show the keyboard when search opens and hide it in closeSearch.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        closeSearchButton = findViewById(R.id.imageView_search_close);
        IconDrawable iconDrawableCloseButton = new IconDrawable(this);
        iconDrawableCloseButton.setIcon(IconResources.Icon.ic_close);
        iconDrawableCloseButton.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawableCloseButton.setSizeDp(20);
        closeSearchButton.setImageDrawable(iconDrawableCloseButton);
        searchEdit = findViewById(R.id.edt_searView);

        searchButton = findViewById(R.id.imageView_search);
        IconDrawable iconDrawableSearchButton = new IconDrawable(this);
        iconDrawableSearchButton.setIcon(IconResources.Icon.ic_search);
        iconDrawableSearchButton.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawableSearchButton.setSizeDp(20);
        searchButton.setImageDrawable(iconDrawableSearchButton);
        // Opening search swaps the search icon for the close icon, shows an empty field with focus
        // and hides the toolbar image; closeSearch reverses each of these steps.
        searchButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchButton.setVisibility(View.GONE);
                closeSearchButton.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                searchEdit.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            }
        });
        closeSearchButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter runs only from three characters on, and an empty field clears it. One
                // or two characters return early without notifying, so typing "ab" keeps the
                // previous rows while "abc" filters.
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
        searchButton.setVisibility(View.VISIBLE);
        ImageView btBack = findViewById(R.id.toolbar_back);
        IconDrawable iconDrawableBack = new IconDrawable(this);
        iconDrawableBack.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawableBack.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawableBack.setSizeDp(28);
        btBack.setImageDrawable(iconDrawableBack);
        // Back closes the search first, so the keyboard is hidden and the filter is cleared before
        // the screen finishes.
        btBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
                finish();
            }
        });

        // Filled below with color, type, title and subtitle, all before it is passed to the
        // adapter constructor.
        HeaderStyle headerStyle = new HeaderStyle();


        final FloatingActionButton addButton = findViewById(R.id.floatingAddButton);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_plus);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconDrawable.setSizeDp(28);
        addButton.setImageDrawable(iconDrawable);
        // Closes any open search, then opens the scanner for this register with request code 543,
        // which onActivityResult handles; it reads report.id, so report must be loaded.
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
                Intent scanIntent = new Intent(ReporteMercadoListActivity.this, QrScannerReporteActivity.class);
                scanIntent.putExtra("idreporte", report.id);
                ReporteMercadoListActivity.this.startActivityForResult(scanIntent, 543);
            }
        });

        // Stays null when there is no report, and then the button tint is left as the layout sets
        // it, since the tint is applied only inside the report branch.
        ColorStateList colorStateList = null;
        if (report != null) {
            // A non-empty config color string is parsed with Color.parseColor and takes
            // precedence. Otherwise type 0, 1 and 2 choose the global, personal and special
            // colors, and any other type falls back to special_grupo.
            if (!report.config.cp.isEmpty()) {
                colorStateList = ColorStateList.valueOf(Color.parseColor(report.config.cp));
                headerStyle.color = colorStateList.getDefaultColor();
            } else {
                if (report.type == 0) {
                    headerStyle.color = getResources().getColor(R.color.global);
                    headerStyle.type = 0;
                    colorStateList = ContextCompat.getColorStateList(this, R.color.global);
                } else {

                    if (report.type == 1) {
                        headerStyle.color = getResources().getColor(R.color.personal);
                        headerStyle.type = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.personal);
                    } else {
                        if (report.type == 2) {
                            headerStyle.color = getResources().getColor(R.color.special);
                            headerStyle.type = 0;
                            colorStateList = ContextCompat.getColorStateList(this, R.color.special);
                        } else {
                            headerStyle.color = getResources().getColor(R.color.special_grupo);
                            headerStyle.type = 0;
                            colorStateList = ContextCompat.getColorStateList(this, R.color.special_grupo);
                        }
                    }
                }
            }
            addButton.setBackgroundTintList(colorStateList);

            headerStyle.subtitle = report.title;
            headerStyle.title = getString(R.string.reportes);
        }


        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(ReporteMercadoListActivity.this));
        adapter = new ReportListAdapter(items, headerStyle, this);
        recyclerView.setAdapter(adapter);
        // No drag directions and only a left swipe are enabled.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only entry rows can be swiped; the header and any other holder type get no
                // movement flags.
                if (viewHolder instanceof ReportItemViewHolder) {
                    return super.getMovementFlags(recyclerView, viewHolder);
                }
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.LEFT) {
                    // Row 0 is the header, so the entry sits one row up among the entries shown
                    // (the filtered ones while a search is open).
                    confirmDelete(adapter.getEntry(viewHolder.getAdapterPosition() - 1));
                }
                // Redraws the list so the swiped row comes back into place; the entry goes away
                // only if the dialog is confirmed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Custom drawing happens only for a leftward swipe (negative dX), and the row
                // itself is drawn by super inside that branch.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;

                    Paint p = new Paint();
                    Bitmap icon;
                    if (dX < 0) {
                        p.setColor(getResources().getColor(R.color.global));
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico);
                        icon = AppUtils.scaleBitmap(icon, iconWidth, iconHeight);
                        float itemHeight = itemView.getBottom() - itemView.getTop();
                        // Centers the icon vertically in the row: a row at top 100 with height 80
                        // and a 40px icon gives 100 + 40 - 20 = 120.
                        float imgTopPos = itemView.getTop() + itemHeight / 2.0F - icon.getHeight() / 2.0F;
                        // dX is negative during the swipe, so the icon's x follows the row's edge
                        // as it moves left. It is drawn without a paint.
                        c.drawBitmap(icon, itemView.getRight() + dX + icon.getWidth(), imgTopPos, null);
                        // Replaces the earlier color, so the rounded background is painted gray.
                        p.setColor(getResources().getColor(R.color.backColorGray));

                        // Background strip horizontalInset wide at the row's right edge, inset top
                        // and bottom by verticalInset and drawn with corner radius 10.
                        RectF background = new RectF((float) itemView.getRight() - horizontalInset, (float) itemView.getTop() + verticalInset, itemView.getRight(), (float) itemView.getBottom() - verticalInset);

                        c.drawRoundRect(background, 10, 10, p);

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }
        };
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(recyclerView);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // Posted so it runs after layout, turning off any spinner shown when the view first
        // appears.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.global), getResources().getColor(R.color.global),
                getResources().getColor(R.color.global), getResources().getColor(R.color.global));
        // A pull gesture calls onRefresh, which starts a new sync.
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Acts only while search is open, meaning the search icon is hidden. It restores the toolbar,
     * hides the keyboard and clears the adapter filter so the full list shows again.
     */
    private void closeSearch() {
        try {
            if (searchButton.getVisibility() != View.VISIBLE) {
                searchButton.setVisibility(View.VISIBLE);
                closeSearchButton.setVisibility(View.GONE);
                searchEdit.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                adapter.clearFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    private void confirmDelete(final MercadoEntry entry) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelling, either through the No button or by dismissing the dialog, redraws the list
        // so the swiped row is restored.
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
                // The entry is the one swiped, fixed when the dialog is built.
                adapter.removeItem(entry);
            }
        });
        builder.show();
    }

    /**
     * Starts the scanner only when no entries are loaded; otherwise it shows the over-limit
     * message instead.
     */
    private void launchScannerIfEmpty() {
        if (items.isEmpty()) {
            Intent scanIntent = new Intent(ReporteMercadoListActivity.this, QrScannerReporteActivity.class);
            scanIntent.putExtra("idreporte", report.id);
            startActivityForResult(scanIntent, 543);
        } else {
            AppUtils.showMessage(this, getString(R.string.over_limit));
        }
    }

    /**
     * Rebuilds the list from the database; the entry query takes no report argument, and with no
     * report the list is left empty.
     */
    private void reloadItems() {
        items.clear();
        if (report != null) {
            items.addAll(DatabaseProvider.getInstance(this).getDao().getMercadoEntries());
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Callback from the sync manager: stops the spinner and reloads the entries.
     */
    @Override
    public void onDataChanged() {
        swipeRefresh.setRefreshing(false);
        reloadItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 543:
                // Any result other than OK, such as backing out of the scanner, also closes this
                // list screen.
                if (resultCode == RESULT_OK) {
                    reloadItems();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArgumentsAndDimens();
        setupViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            syncData();
        } catch (Exception e) {
        }
        // This reads report.config, so the idreporte extra must resolve to a register. In
        // traffic mode the scanner opens only if the list is empty, and this screen closes either
        // way.
        if (report.config.traffic == 1) {
            launchScannerIfEmpty();
            finish();
        } else {
            // When the reloaded list is empty the scanner opens at once. Cancelling it then
            // finishes this screen through onActivityResult.
            reloadItems();
            if (items.isEmpty()) {
                launchScannerIfEmpty();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        syncData();
    }

}
