/*
 * Lists the nested items of one register model from the local database and lets the user add items
 * through a QR screen, delete them by swiping left, filter them by text and pull to refresh.
 * onCreate loads the model from the intent id in cargarDatos, builds the views in inicializar,
 * then syncs and reloads. The items list is shared with the adapter, so each reload clears and
 * refills that same list and then notifies the adapter. New items always go through
 * iniciarCargaItem, which applies the configured item limit before opening the scanner. Any result
 * from that screen triggers a sync, and the screen closes if the list is still empty.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqSyncTask;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter4;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class AnidadoRegisterItemListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Handed to the adapter by reference, so cargarItems refills it in place instead of replacing
     * it; the swipe handler indexes it with adapter position minus one, because adapter position 0
     * is the header.
     */
    private List<FamilyMember> items;
    public RegisterItemAdapter4 adapter;
    /**
     * Stays null when no model matches the intent id; onCreate then finishes before inicializar
     * runs, since inicializar reads registro.config.
     */
    private RegisterModel registro;
    /**
     * Pixel sizes converted from dp in cargarDatos and used only to draw the swipe-to-delete
     * background and icon.
     */
    private int cardInsetVertical, cardInsetHorizontal, deleteIconWidth, deleteIconHeight;
    private InputMethodManager imm;
    private EditText edt_searchView;
    private ImageView btn_searchClose, imageView_search;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * A cont_limit of 0 means no limit; otherwise the scanner opens only while the list is below
     * the limit, e.g. with a limit of 3, three items show the over-limit message and two items
     * open the scanner.
     */
    private void iniciarCargaItem() {
        if ((this.registro.config.cont_limit != 0) && items.size() >= this.registro.config.cont_limit) {
            AppUtils.showMessage(this, getString(R.string.over_limit));
            return;
        }
        Intent intent = new Intent(this, AnidadoQRActivity.class);
        intent.putExtra("registerModelId", registro.id);
        // The result comes back in onActivityResult, which does not check request code 543 or the
        // result code.
        startActivityForResult(intent, 543);
    }

    /**
     * Starts the sync task for this register and then reloads the list from the database straight
     * away.
     */
    private void sincronizar() {
        CcqSyncTask.create(this, registro).start();
        cargarItems();
    }

    /**
     * pos is an index into items, not an adapter position; only the Yes button deletes, while No
     * or a cancel redraws the list so the swiped row slides back into place.
     */
    private void eliminarItem(final int pos) {
        final AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
        mAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                adapter.notifyDataSetChanged();
            }
        });
        mAlert.setTitle(getString(R.string.delete_title));
        mAlert.setMessage(getString(R.string.delete_text));
        mAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        mAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                adapter.deleteItem(pos);
            }
        });
        mAlert.show();
        // The dialog does not block, so this runs as soon as it appears and redraws the row that
        // ItemTouchHelper swiped away before the user has chosen.
        adapter.notifyDataSetChanged();
    }

    /**
     * Items are queried by the register id together with config.id_padre; with a null registro the
     * list is left empty but the adapter is still notified.
     */
    private void cargarItems() {
        items.clear();
        if (registro != null)
            items.addAll(DatabaseProvider.getInstance(this).getDao().getNestedItems(registro.id, registro.config.id_padre));
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run before inicializar, which reads registro and passes items to the adapter. The dp
     * values are truncated to whole pixels, e.g. 20 dp at density 1.5 gives 30 px and 7 dp gives
     * 10 px from 10.5.
     */
    private void cargarDatos() {
        items = new ArrayList<>();
        final String registroId = this.getIntent().getStringExtra("registerModelId");
        registro = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registroId);
        final Resources r = this.getResources();
        cardInsetVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, r.getDisplayMetrics());
        cardInsetHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        deleteIconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
        deleteIconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
    }

    /**
     * Acts only while search is open, which is when the search icon is hidden; it restores the
     * icons and toolbar image, hides the keyboard and shows the unfiltered list. Any exception is
     * swallowed, leaving the views as they were.
     */
    private void cerrarBusqueda() {
        try {
            if (imageView_search.getVisibility() != View.VISIBLE) {
                imageView_search.setVisibility(View.VISIBLE);
                btn_searchClose.setVisibility(View.GONE);
                edt_searchView.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(edt_searchView.getWindowToken(), 0);
                adapter.resetFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the toolbar, search controls, add button, header style, list and refresh layout. It
     * reads registro.config directly, so it relies on onCreate calling it only when registro is
     * not null.
     */
    private void inicializar() {
        setContentView(R.layout.register_item_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        btn_searchClose = (ImageView) findViewById(R.id.imageView_search_close);
        IconDrawable drawable_close = new IconDrawable(this);
        drawable_close.setIcon(IconResources.Icon.ic_close);
        drawable_close.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.textColor)).getDefaultColor());
        drawable_close.setSizeDp(20);
        btn_searchClose.setImageDrawable(drawable_close);
        edt_searchView = (EditText) findViewById(R.id.edt_searView);
        imageView_search = (ImageView) findViewById(R.id.imageView_search);
        IconDrawable drawable_search = new IconDrawable(this);
        drawable_search.setIcon(IconResources.Icon.ic_search);
        drawable_search.setColor(ColorStateList.valueOf(this.getResources().getColor(R.color.textColor)).getDefaultColor());
        drawable_search.setSizeDp(20);
        imageView_search.setImageDrawable(drawable_search);
        // Opening search clears the old text, swaps the search icon for the close icon, hides the
        // toolbar image and forces the keyboard open for the field.
        imageView_search.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                imageView_search.setVisibility(View.GONE);
                btn_searchClose.setVisibility(View.VISIBLE);
                edt_searchView.setText("");
                edt_searchView.setVisibility(View.VISIBLE);
                edt_searchView.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                imm.showSoftInput(edt_searchView, InputMethodManager.SHOW_FORCED);
            }
        });

        btn_searchClose.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                cerrarBusqueda();
            }
        });

        edt_searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Filter from three characters on; one or two characters leave the list as it is
                if (editable.length() > 2) {
                    adapter.filter(editable.toString());
                } else if (editable.length() == 0) {
                    adapter.resetFilter();
                } else {
                    // With one or two characters the filter is left unchanged, so the notify is
                    // skipped; e.g. "ab" does nothing, "abc" filters on "abc", and clearing the
                    // field shows the full list again.
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });


        imageView_search.setVisibility(View.VISIBLE);

        setTitle("");
        ImageView back = (ImageView) findViewById(R.id.toolbar_back);

        IconDrawable drawable = new IconDrawable(this);
        drawable.setIcon(IconResources.Icon.ic_arrow_left);
        drawable.setColor(this.getResources().getColor(R.color.textColor));
        drawable.setSizeDp(28);
        back.setImageDrawable(drawable);

        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        final HeaderStyle headerStyle = new HeaderStyle();
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        // A ce of 1 hides the add button, though its click listener is still set below.
        if (this.registro.config.ce == 1)
            fab.hide();
        final IconDrawable indicatorDrawable = new IconDrawable(this);
        indicatorDrawable.setIcon(IconResources.Icon.ic_plus);
        indicatorDrawable.setColor(this.getResources().getColor(R.color.white));
        indicatorDrawable.setSizeDp(28);
        fab.setImageDrawable(indicatorDrawable);
        fab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                iniciarCargaItem();
            }
        });
        // Each register type sets the header title, colour and mask. A non-empty cp is parsed with
        // Color.parseColor and overrides the default resource colour for both the header and the
        // add button. Type 2 and all other types use no mask and differ only in their default
        // colour.
        if (registro != null) {
            switch (registro.type) {
                case 0:
                    headerStyle.type = 0;
                    headerStyle.title = getString(R.string.main_global);
                    // cp is dereferenced here, so it must not be null; an empty string selects the
                    // resource colour instead.
                    if (!this.registro.config.cp.isEmpty()) {
                        final ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(this.registro.config.cp));
                        fab.setBackgroundTintList(colorStateList);
                        headerStyle.color = colorStateList.getDefaultColor();
                    } else {
                        headerStyle.color = this.getResources().getColor(R.color.global);
                        final ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.global);
                        fab.setBackgroundTintList(colorStateList);
                    }
                    headerStyle.maskResId = R.drawable.header_mask_global;
                    break;
                case 1:
                    headerStyle.type = 1;
                    headerStyle.title = getString(R.string.main_personal);
                    if (!this.registro.config.cp.isEmpty()) {
                        final ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(this.registro.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                        fab.setBackgroundTintList(colorStateList);
                    } else {
                        headerStyle.color = this.getResources().getColor(R.color.personal);
                        final ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.personal);
                        fab.setBackgroundTintList(colorStateList);
                    }

                    headerStyle.maskResId = R.drawable.header_mask_personal;
                    break;
                case 2:
                    headerStyle.type = 2;
                    headerStyle.title = getString(R.string.main_global);
                    if (this.registro.config.cp.isEmpty()) {
                        headerStyle.color = this.getResources().getColor(R.color.special);
                        final ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.special);
                        fab.setBackgroundTintList(colorStateList);
                    } else {
                        final ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(this.registro.config.cp));
                        fab.setBackgroundTintList(colorStateList);
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    headerStyle.maskResId = 0;
                    break;
                default:
                    headerStyle.type = 2;
                    headerStyle.title = getString(R.string.main_global);
                    if (this.registro.config.cp.isEmpty()) {
                        headerStyle.color = this.getResources().getColor(R.color.special_grupo);
                        final ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.special_grupo);
                        fab.setBackgroundTintList(colorStateList);
                    } else {
                        final ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(this.registro.config.cp));
                        fab.setBackgroundTintList(colorStateList);
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    headerStyle.maskResId = 0;
                    break;
            }
            headerStyle.subtitle = registro.title;
        }
        final RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the same items list this activity refills, plus the header style
        // built above.
        adapter = new RegisterItemAdapter4(this, headerStyle, items, registro);
        rv.setAdapter(adapter);
        // The swipe-to-delete helper is attached only when delete_permission is 1; otherwise rows
        // cannot be swiped.
        if (this.registro.config.delete_permission == 1) {
            // Swipe left to delete an item
            final ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {
                    // Adapter position 0 is the header
                    if (items.get(viewHolder.getAdapterPosition() - 1).parentFlag == 0) {
                        int num = viewHolder.getAdapterPosition() - 1;
                        eliminarItem(num);
                    } else {
                        AppUtils.showMessage(AnidadoRegisterItemListActivity.this, getString(R.string.delete_regitros_2qr_padre));
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onChildDraw(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
                    // Drawing happens only during a swipe, and the background and icon are drawn
                    // only while the row moves left, when dX is negative.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        final View itemView = viewHolder.itemView;
                        final Paint p = new Paint();
                        if (dX < 0) {
                            final int color = getResources().getColor(R.color.global);
                            // The delete icon is decoded and scaled to deleteIconWidth by
                            // deleteIconHeight on every frame of the swipe.
                            final Bitmap bitmap = AppUtils.scaleBitmap(BitmapFactory.decodeResource(AnidadoRegisterItemListActivity.this.getResources(), R.drawable.ic_delete_ico), deleteIconWidth, deleteIconHeight);
                            final int itemTop = itemView.getTop();
                            final int itemBottom = itemView.getBottom();
                            // Centres the icon vertically on the row, e.g. a row from 100 to 300
                            // with a 60 px icon gives 100 + 100 - 30 = 170.
                            final float top = itemTop + (itemBottom - itemTop) / 2f - bitmap.getHeight() / 2f;
                            // The icon follows the row's trailing edge one icon width to its
                            // right, e.g. right 1080, dX -300 and icon width 50 give 830.
                            final float left = itemView.getRight() + dX + bitmap.getWidth();
                            canvas.drawBitmap(bitmap, left, top, null);
                            p.setColor(getResources().getColor(R.color.backColorGray));
                            // A grey rounded strip cardInsetHorizontal wide at the row's right
                            // edge, inset by cardInsetVertical at top and bottom.
                            final RectF backRect = new RectF(itemView.getRight() - cardInsetHorizontal, itemView.getTop() + cardInsetVertical, itemView.getRight(), itemView.getBottom() - cardInsetVertical);
                            canvas.drawRoundRect(backRect, 10, 10, p);
                        }
                        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }

                // Header and footer rows return no movement flags, so they can never be swiped;
                // other rows keep the left swipe given to the constructor.
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    if (viewHolder instanceof HeaderViewHolder) {
                        return 0;
                    } else if (viewHolder instanceof FooterViewHolder) {
                        return 0;
                    } else
                        return super.getMovementFlags(recyclerView, viewHolder);
                }
            };
            final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
            itemTouchHelper.attachToRecyclerView(rv);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Posted so that the refresh spinner is turned off once the layout has been attached.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global));
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Any return from the scanner syncs and reloads; if the list is still empty, e.g. the first
     * scan was abandoned, this screen closes too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sincronizar();
        if (items.size() == 0)
            finish();
    }

    /**
     * With a valid register it syncs and, when no items exist yet, opens the scanner at once;
     * together with onActivityResult this means abandoning that first scan closes the screen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cargarDatos();
        if (registro != null) {
            inicializar();
            sincronizar();
            if (items.size() == 0)
                iniciarCargaItem();
        } else {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Only a denial for request code 341 is acted on, by showing a message; an empty result array
     * also counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 341) {
            if (!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }

    }

    /**
     * Reloads from the database on each resume so the list reflects changes made elsewhere, such
     * as items added from the scanner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cargarItems();
    }

    /**
     * Any touch or key on this screen resets the shared inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * The spinner is turned on and off within this same call around the sync, and the list is
     * reloaded again after sincronizar has already reloaded it.
     */
    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        sincronizar();
        mSwipeRefreshLayout.setRefreshing(false);
        cargarItems();
    }
}
