/*
 * Shows the stored items of one register model, chosen by the "registerModelId" intent extra, and
 * keeps them in step with the server. onCreate runs initData, which loads the model, then
 * initViews, which builds the search bar, header style, adapter, swipe actions and pull-to-refresh
 * around the shared registerItems list. reloadItems refills that list from the local database.
 * loadItemsFromServer queues a RegisterFetchTask, which posts through sendRequest, writes the
 * returned inserts and deletes to the database, stores the new sync date and reloads the list.
 * Scanner, export and permission results come back through onActivityResult and
 * onRequestPermissionsResult, keyed by request code.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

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
import android.location.Location;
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

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter;
import ve.jmtsolutiontechnologyca.veqr.location.LocationTracker;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import org.apache.commons.lang3.text.WordUtils;
import icons.drawable.core.IconDrawable;

/**
 * Also serves as the pull-to-refresh listener; initViews registers it, so a pull gesture calls
 * onRefresh.
 */
public class RegisterItemListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Created in initViews over registerItems, and only when registerModel is non-null. Dialogs,
     * the search filter and reloads all go through it.
     */
    RegisterItemAdapter adapter;
    RegisterModel registerModel;
    /**
     * The list handed to the adapter. reloadItems clears and refills this same object instead of
     * assigning a new list.
     */
    List<RegisterItem2> registerItems;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchEditText;
    private ImageView searchButton, closeSearchButton;
    private InputMethodManager inputMethodManager;
    /**
     * Stays null unless the model's config.gps is 1, and saveItemResult checks for that.
     */
    private LocationTracker locationHelper;
    /**
     * Pixel sizes converted from dp in initData for drawing the swipe actions. At a density of
     * 2.0, swipeInset 7dp gives 14px and swipeActionWidth 20dp gives 40px. The int cast truncates
     * any fraction.
     */
    private int swipeInset, swipeActionWidth, smallIconSize, largeIconSize;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initData must run first, because the null check below and all of initViews read
        // registerModel and the pixel sizes.
        initData();
        if (registerModel == null)
        {
            // A model id with no matching database row is reported as an expired register, and the
            // screen closes.
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            initViews();
            // With traffic 1 the list is not read from the database here, so it is still the empty
            // list from initData.
            if (registerModel.config.traffic != 1)
            {
                reloadItems();
            }
            // When traffic is 1 the list is always empty at this point, so the scanner always
            // opens. The relaciones_familiares register opens it regardless of the list.
            if (registerItems.isEmpty() || registerModel.id.contentEquals(this.getString(R.string.relaciones_familiares)))
            {
                openScanner();
            }
            // initViews has also posted a refresh runnable that calls loadItemsFromServer.
            loadItemsFromServer();

            // For this register the screen only serves to launch the scanner, then it closes.
            if (registerModel.id.contentEquals(this.getString(R.string.relaciones_familiares)))
            {
                finish();
            }
        }
    }

    private void initData()
    {
        registerItems = new ArrayList<>();
        String regisgterModelId = getIntent().getStringExtra("registerModelId");
        // Returns null when no model matches the id. onCreate reads that as an expired register.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(regisgterModelId);

        // applyDimension multiplies dp by the display density, for example 20dp × 3.0 = 60px for
        // swipeActionWidth.
        swipeInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        swipeActionWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        smallIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        largeIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());

        if (registerModel != null && registerModel.config.gps == 1)
        {
            locationHelper = new LocationTracker(this);
        }
    }

    /**
     * position is an index into registerItems; the swipe callback passes the adapter position
     * minus one. The No button calls cancel(), which fires the cancel listener, so No, back and
     * outside taps all rebind the rows and the swiped row is drawn back in place.
     */
    private void showConfirmDialog(final int position)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                adapter.notifyDataSetChanged();
            }
        });
        b.setTitle(getString(R.string.confirmacion_title));
        b.setMessage(getString(R.string.confirmacion_text));
        b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Confirming goes through the adapter; this callback does not rebind the list
                // itself.
                adapter.confirmItem(position);
            }
        });
        b.show();
    }

    /**
     * Same flow as showConfirmDialog, but Yes removes registerItems.get(position) through the
     * adapter. position must be a valid index into registerItems.
     */
    private void showDeleteDialog(final int position)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                adapter.notifyDataSetChanged();
            }
        });
        b.setTitle(getString(R.string.delete_title));
        b.setMessage(getString(R.string.delete_text));
        b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // The cancel() call above already triggers onCancel, which also rebinds.
                adapter.notifyDataSetChanged();
            }
        });
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                adapter.deleteItem(registerItems.get(position));
                adapter.notifyDataSetChanged();
            }
        });
        b.show();
    }

    /**
     * Only acts while the search field is open, which is shown by the search icon being hidden. It
     * restores the toolbar image, hides the keyboard and clears the adapter filter so the full
     * list shows again. Any exception thrown along the way is swallowed.
     */
    private void closeSearch()
    {
        try
        {
            if (searchButton.getVisibility() != View.VISIBLE)
            {
                searchButton.setVisibility(View.VISIBLE);
                closeSearchButton.setVisibility(View.GONE);
                searchEditText.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                adapter.clearFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * The item is looked up by register id and cedula, stamped with the current date, and saved.
     * An item not found starts out empty. The upload service is then started if it is not already
     * running.
     */
    private void saveItemResult(String cedula, String register_id, String register_data)
    {
        // The lookup key is the pair of register id and cedula. onActivityResult replaces a null
        // cedula with an empty string before calling in.
        RegisterItem2 registerItem = DatabaseProvider.getInstance(this).getDao().findRegisterItem(register_id, cedula);
        if (registerItem == null)
        {
            registerItem = new RegisterItem2();
            registerItem.registerId = register_id;
            registerItem.cedula = cedula;
        }
        // An existing item also gets the current date, so each save refreshes its date.
        registerItem.date = AppUtils.getCurrentDate();

        // Any parse failure, including a null extraInfo throwing on isEmpty, falls back to storing
        // register_data as given. register_data is only reassigned after both parses succeed, so
        // the fallback never stores a half-merged value.
        try
        {
            // Un objeto JSON previo conserva sus datos y solo se reemplaza la clave "r". //
            if (!registerItem.extraInfo.isEmpty() && !registerItem.extraInfo.startsWith("["))
            {
                JSONObject oldInfo = new JSONObject(registerItem.extraInfo);

                if (oldInfo.has("r"))
                {
                    // The new data must be JSON array text here. For example, old {"a":1,"r":[]}
                    // and new [{"x":2}] become {"a":1,"r":[{"x":2}]}.
                    JSONArray oldData = new JSONArray(register_data);
                    oldInfo.put("r", oldData);
                    register_data = oldInfo.toString();
                    registerItem.extraInfo = register_data;
                }
                else
                {
                    registerItem.extraInfo = register_data;
                }
            }
            else
            {
                registerItem.extraInfo = register_data;
            }
        } catch (Exception e)
        {
            registerItem.extraInfo = register_data;
        }

        // A null last location leaves the item's location as it was: unset for a new item,
        // unchanged for a found one.
        if (registerModel != null && registerModel.config.gps == 1)
        {
            if (locationHelper != null)
            {
                Location location = locationHelper.getLastLocation();

                // Si la ubicación no es nula. //
                if (location != null)
                {
                    registerItem.location = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        }


        // Ya se puede actualizar el registro. //
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(registerItem, 1);

        // UploadState is a shared singleton flag. The service is only started when the flag
        // reports it is not running.
        if (!UploadState.getInstance().running)
        {
            startService(new Intent(this, uploadService.class));
        }
    }

    /**
     * Requires initData to have run, since it reads registerModel and the pixel sizes. It is only
     * called from onCreate after the null check, so registerModel is non-null throughout.
     */
    private void initViews()
    {
        setContentView(R.layout.register_item_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        closeSearchButton = findViewById(R.id.imageView_search_close);
        IconDrawable drawableClose = new IconDrawable(this);
        drawableClose.setIcon(IconResources.Icon.ic_close);
        drawableClose.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        drawableClose.setSizeDp(20);
        closeSearchButton.setImageDrawable(drawableClose);

        searchEditText = findViewById(R.id.edt_searView);

        searchButton = findViewById(R.id.imageView_search);
        IconDrawable drawableSearch = new IconDrawable(this);
        drawableSearch.setIcon(IconResources.Icon.ic_search);
        drawableSearch.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        drawableSearch.setSizeDp(20);
        searchButton.setImageDrawable(drawableSearch);

        // Opening search clears the field, and setText("") triggers afterTextChanged, which runs
        // adapter.filter("") before the user types.
        searchButton.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                searchButton.setVisibility(View.GONE);
                closeSearchButton.setVisibility(View.VISIBLE);
                searchEditText.setText("");
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            }
        });
        closeSearchButton.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                closeSearch();
            }
        });
        // Each edit re-filters the adapter on the whole current text, not on the change alone.
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                adapter.filter(editable.toString());
                adapter.notifyDataSetChanged();
            }
        });

        searchButton.setVisibility(View.VISIBLE);

        setTitle("");
        ImageView backButton = findViewById(R.id.toolbar_back);
        IconDrawable drawable = new IconDrawable(this);
        drawable.setIcon(IconResources.Icon.ic_arrow_left);
        drawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        drawable.setSizeDp(28);
        backButton.setImageDrawable(drawable);
        // Search is closed, which clears the filter and hides the keyboard, before the screen
        // finishes.
        backButton.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                closeSearch();
                finish();
            }
        });

        final HeaderStyle headerStyle = new HeaderStyle();
        FloatingActionButton floatingAddButton = findViewById(R.id.floatingAddButton);
        IconDrawable drawableFloatin = new IconDrawable(this);
        drawableFloatin.setIcon(IconResources.Icon.ic_plus);
        drawableFloatin.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        drawableFloatin.setSizeDp(28);
        floatingAddButton.setImageDrawable(drawableFloatin);
        // The add button goes through openScanner, so the ce and cont_limit checks still apply.
        floatingAddButton.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                closeSearch();
                openScanner();
            }
        });

        if (registerModel != null)
        {
            // ce 1 also makes openScanner do nothing, skips the swipe setup below and makes
            // onResume close the screen.
            if (registerModel.config.ce == 1)
            {
                floatingAddButton.hide();
            }
            ColorStateList colorStateList;
            // The type picks the header type code, subtitle and color. Any type other than 0, 1 or
            // 2 falls to the default, group style with header type 3. A non-empty config.cp is
            // parsed as a color string, for example "#FF0000" makes the header and add button red,
            // and in that case maskResId is left as HeaderStyle sets it. Every branch assigns
            // colorStateList.
            switch (registerModel.type)
            {
                case 1: // Tipo personal. //
                    headerStyle.type = 1;
                    headerStyle.subtitle = getString(R.string.main_personal);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    else
                    {
                        headerStyle.color = getResources().getColor(R.color.personal);
                        headerStyle.maskResId = R.drawable.header_mask_personal;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.personal);
                    }
                    break;
                case 2: // Tipo especial. //
                    headerStyle.type = 2;
                    headerStyle.subtitle = getString(R.string.main_global);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    else
                    {
                        headerStyle.color = getResources().getColor(R.color.special);
                        headerStyle.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special);
                    }
                    break;
                default: // Tipo grupo. //
                    headerStyle.type = 3;
                    headerStyle.subtitle = getString(R.string.main_global);
                    if (!registerModel.config.cp.isEmpty())
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    else
                    {
                        headerStyle.color = getResources().getColor(R.color.special_grupo);
                        headerStyle.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    }
                    break;
                case 0: // Tipo global. //
                    headerStyle.type = 0;
                    headerStyle.subtitle = getString(R.string.main_global);
                    if (registerModel.config.cp.isEmpty())
                    {
                        headerStyle.color = getResources().getColor(R.color.global);
                        headerStyle.maskResId = R.drawable.header_mask_global;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.global);
                    }
                    else
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
            }
            // The add button is tinted with the same color chosen for the header.
            floatingAddButton.setBackgroundTintList(colorStateList);
            headerStyle.title = registerModel.title;
        }
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        if (registerModel != null)
            rv.setAdapter(adapter = new RegisterItemAdapter(this, headerStyle, registerItems, registerModel));

        // Swiping is enabled when confirmation or delete permission is on and ce is 0. Both
        // directions are always registered; a direction without its permission only rebinds the
        // row.
        if (registerModel.config.confirmation == 1 || registerModel.config.delete_permission == 1)
        {
            if (registerModel.config.ce == 0)
            {
                ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT)
                {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewTarget)
                    {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
                    {
                        // The minus one treats adapter positions as one ahead of registerItems
                        // indexes. For example, a swipe on adapter position 3 acts on
                        // registerItems.get(2).
                        switch (swipeDir)
                        {
                            case ItemTouchHelper.LEFT:
                                if (registerModel.config.delete_permission == 1)
                                    showDeleteDialog(viewHolder.getAdapterPosition() - 1);
                                else
                                    adapter.notifyDataSetChanged();
                                break;
                            case ItemTouchHelper.RIGHT:
                                if (registerModel.config.confirmation == 1)
                                    showConfirmDialog(viewHolder.getAdapterPosition() - 1);
                                else
                                    adapter.notifyDataSetChanged();
                                break;
                            default:
                                adapter.notifyDataSetChanged();
                                break;
                        }
                    }

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
                    {
                        // Only ItemViewHolder rows can be swiped. Other rows return 0 flags,
                        // meaning no movement.
                        if (viewHolder instanceof ItemViewHolder)
                        {
                            return super.getMovementFlags(recyclerView, viewHolder);
                        }
                        else
                        {
                            return 0;
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
                    {
                        // super.onChildDraw is only called in the two permitted branches. In any
                        // other case the row's swipe translation is not applied by the default
                        // drawing.
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                        {
                            View itemView = viewHolder.itemView;
                            Paint p = new Paint();
                            if (dX > 0 && registerModel.config.confirmation == 1)
                            {
                                p.setColor(getResources().getColor(R.color.special));
                                Bitmap confirmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico);
                                confirmIcon = AppUtils.scaleBitmap(confirmIcon, largeIconSize, smallIconSize);
                                // Centres the icon vertically. For example, a 120px row and a 36px
                                // icon give a 42px top margin.
                                float iconMargin = (itemView.getBottom() - itemView.getTop() - confirmIcon.getHeight()) / 2.0f;
                                // The confirm icon follows the row's left edge two icon widths
                                // behind it. With dX 200 and a 46px icon, it is drawn at left +
                                // 108.
                                c.drawBitmap(confirmIcon, itemView.getLeft() + dX - confirmIcon.getWidth() * 2, itemView.getTop() + iconMargin, null);

                                p.setColor(getResources().getColor(R.color.backColorGray));
                                // A gray rounded bar, radius 10px, from x 0 to swipeActionWidth,
                                // inset by swipeInset at the top and bottom. At density 2.0 it is
                                // 40px wide with 14px insets.
                                RectF background = new RectF(0, itemView.getTop() + swipeInset, swipeActionWidth, itemView.getBottom() - swipeInset);
                                c.drawRoundRect(background, 10f, 10f, p);

                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                            }
                            else if (dX < 0 && registerModel.config.delete_permission == 1)
                            {
                                p.setColor(getResources().getColor(R.color.global));
                                Bitmap deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico);
                                deleteIcon = AppUtils.scaleBitmap(deleteIcon, smallIconSize, largeIconSize);
                                float iconMargin = (itemView.getBottom() - itemView.getTop() - deleteIcon.getHeight()) / 2.0f;
                                // dX is negative here. With right 1080, dX −200 and a 36px icon,
                                // the icon is drawn at x 916, moving left with the row.
                                c.drawBitmap(deleteIcon, itemView.getRight() + dX + deleteIcon.getWidth(), itemView.getTop() + iconMargin, null);

                                p.setColor(getResources().getColor(R.color.backColorGray));
                                // The same bar mirrored against the row's right edge.
                                RectF background = new RectF(itemView.getRight() - swipeActionWidth, itemView.getTop() + swipeInset, itemView.getRight(), itemView.getBottom() - swipeInset);
                                c.drawRoundRect(background, 10f, 10f, p);

                                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                            }
                        }
                    }
                };
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
                itemTouchHelper.attachToRecyclerView(rv);
            }
        }
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);

        // Posted so it runs on the UI thread after the current work. It shows the spinner and
        // starts a fetch, and RegisterFetchTask turns the spinner off when it completes.
        swipeRefresh.post(new Runnable()
        {

            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
                loadItemsFromServer();
            }
        });
        // Uses the same custom color, parsed four times, for all four spinner colors; without one,
        // the global color is used.
        if (registerModel != null && !registerModel.config.cp.isEmpty())
        {
            swipeRefresh.setColorSchemeColors(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
        }
        else
        {
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global));
        }

        swipeRefresh.setOnRefreshListener(this);
    }

    private void exportItemsToFile(String selected_dir)
    {
        // Spaces become underscores and colons are dropped, so a formatted "x y 10:15" becomes
        // "x_y_1015" in the file name.
        String date = AppUtils.formatDateTime(AppUtils.getCurrentDate()).replace(" ", "_").replace(":", "");
        File file = new File(selected_dir, registerModel.title + "_" + date + ".txt");

        try
        {
            // The file is written to the directory returned with request code 813, with five
            // header lines before the numbered list.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fileOutputStream);
            pw.println(getString(R.string.app_name));
            pw.println(AppUtils.formatDate(AppUtils.getCurrentDate()));
            pw.println("Registro: " + registerModel.title);
            pw.println(registerModel.description);
            pw.println();

            // Type 1 registers list the cedula with the name. Other types list the cedula with the
            // item date.
            if (registerModel.type == 1)
            {
                for (int i = 0; i < registerItems.size(); i++)
                {
                    // Numbering starts at 1. capitalizeFully lowercases all but the first letter
                    // of each word, so "NAME SURNAME" becomes "Name Surname".
                    pw.println((i + 1) + ". " + registerItems.get(i).cedula + " - " + WordUtils.capitalizeFully(registerItems.get(i).name));
                }
            }
            else
            {
                for (int i = 0; i < registerItems.size(); i++)
                {
                    pw.println((i + 1) + ". " + registerItems.get(i).cedula + ", " + AppUtils.formatDate(registerItems.get(i).date));
                }
            }
            pw.flush();
            pw.close();
            fileOutputStream.close();
            AppUtils.showMessage(this, getString(R.string.save_success));
        } catch (IOException e)
        {
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing.
            AppUtils.showMessage(this, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Does nothing at all when ce is not 0. A cont_limit of 0 means no limit; otherwise scanning
     * is allowed while the count is below it. For example, with a limit of 5, a fifth item can
     * still be scanned at 4, but at 5 the over_limit message shows. The relaciones_familiares
     * register skips the limit.
     */
    private void openScanner()
    {
        if (registerModel.config.ce == 0)
        {
            if (registerModel.config.cont_limit == 0 || registerItems.size() < registerModel.config.cont_limit || registerModel.id.contentEquals(this.getString(R.string.relaciones_familiares)))
            {
                Intent intent;

                // ocr 1 opens the text reader instead of the QR scanner. Both get the model id and
                // the current count, and reply with request code 543.
                if (registerModel.config.ocr == 1)
                {
                    intent = new Intent(RegisterItemListActivity.this, ScannerTextReaderActivity.class);
                }
                else
                {
                    intent = new Intent(RegisterItemListActivity.this, QrScannerActivityRegister.class);
                }
                intent.putExtra("registerModelId", registerModel.id);
                intent.putExtra("cont", registerItems.size());

                startActivityForResult(intent, 543);
            }
            else
            {
                AppUtils.showMessage(this, getString(R.string.over_limit));
            }
        }
    }

    private void loadItemsFromServer()
    {
        // Valor por defecto cuando el registro no tiene marca de tiempo. //
        if (registerModel.timestamp == null || registerModel.timestamp.isEmpty())
        {
            // Only the in-memory model gets this default; this method does not save it.
            registerModel.timestamp = "1427101853";
        }
        String url = getResources().getString(R.string.service_url) + "registrar/generico/list";

        // The request is tagged with the class name plus the register id, at medium priority.
        // RegisterFetchTask later calls sendRequest with the URL.
        ServiceRequest request = new ServiceRequest(new RegisterFetchTask(), RegisterItemListActivity.class.getSimpleName() + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, url);
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Called from RegisterFetchTask.doInBackground, so the blocking post does not run on the UI
     * thread. The user id goes into both the screen name and the token, each with a "P" prefix.
     */
    private HttpResponse sendRequest(String url)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("rid", registerModel.id);
        params.put("tr", String.valueOf(registerModel.type));
        String date = DatabaseProvider.getInstance(this).getDao().getRegisterSyncDate(registerModel.id);
        // With no stored sync date, "1" is sent as t. After a successful fetch, onPostExecute
        // stores the server's "fs" value, which is sent here next time.
        if (date.isEmpty())
        {
            date = "1";
        }
        params.put("t", date);

        HttpClient httpClient = new HttpClient();
        return httpClient.post(url, params);
    }

    /**
     * Uses the adapter, so it must only be called after initViews has created it.
     */
    private void reloadItems()
    {
        registerItems.clear();
        if (registerModel != null)
            registerItems.addAll(DatabaseProvider.getInstance(this).getDao().getRegisterItems(registerModel.id));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Each touch or key event resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads from the database on every resume, including the return from the scanner.
        reloadItems();
        // A list that has become closed is reported and the screen exits, even after the reload.
        if (registerModel.config.ce == 1)
        {
            AppUtils.showMessage(this, getString(R.string.list_close));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Permission result for code 341, passed to the adapter when granted. Other request
            // codes are ignored.
            case 341:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    adapter.onPermissionGranted();
                }
                else
                {
                    AppUtils.showMessage(this, getString(R.string.not_permission_granted));
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // finish() does not end this method, so every later branch still runs after any finish
        // call below.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 543 && resultCode == RESULT_OK)
        {
            // Registers other than global (0) and personal (1) reload, and an emptied list closes.
            if (registerModel.type != 1 && registerModel.type != 0)
            {
                reloadItems();
                if (registerItems.size() == 0)
                    finish();
            }
            // For types other than 0 and 1, this can run a second reload right after the first.
            if (registerModel.config.traffic != 1)
            {
                reloadItems();
            }
        }

// Se ha obtenido la información. //
        if (requestCode == 813 && resultCode == 1)
        {
            // Only resultCode 1 triggers the export, and "selected_dir" is read from the returned
            // intent.
            exportItemsToFile(data.getStringExtra("selected_dir"));
        }

// Verificar si hay que cerrar el registro. //
        if (registerModel.config.traffic == 1)
        {
            // With traffic 1, any result of any request code closes the screen.
            finish();
        }

        // Checked for every request code, so an empty list closes the screen after any returned
        // result.
        if (registerItems.size() == 0)
            finish();

        if (requestCode == 544 && resultCode == RESULT_OK)
        {
            // When qtsp is 1 the returned data is ignored.
            if (registerModel.config.qtsp == 1)
            {
                return;
            }

            String registerData = data.getExtras().getString("extra_info");
            String register_id = data.getExtras().getString("register_id");
            String cedula = data.getExtras().getString("cedula");

            // A missing cedula becomes an empty string so that the lookup and a new item's key are
            // never null.
            if (cedula == null)
                cedula = "";

// Actualizar información del registro. //
            saveItemResult(cedula, register_id, registerData);
        }
    }

    @Override
    public void onRefresh()
    {
        // The fetch is only queued here and finishes later, while the spinner is turned off
        // straight away below.
        loadItemsFromServer();
        if (searchEditText.getVisibility() == View.VISIBLE)
        {
            // An open search with text re-applies its filter to the current list.
            final String query = searchEditText.getText().toString();
            if (query.length() > 0)
            {
                adapter.filter(query);
                adapter.notifyDataSetChanged();
            }
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * An inner class, so it uses the activity's registerModel, swipeRefresh and sendRequest
     * directly.
     */
    private class RegisterFetchTask extends ServiceTask
    {

        @Override
        protected HttpResponse doInBackground(String... params)
        {
            // params[0] is used as the URL to post to.
            return sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response)
        {
            // finishTask runs before the response is looked at, whatever the outcome.
            super.finishTask();
            // There is no return here, so a 426 also passes through the checks below; since it is
            // not 200, they only turn the spinner off again.
            if (response.statusCode == 426)
            {
                swipeRefresh.setRefreshing(false);
                AppUtils.showUpdateRequired(RegisterItemListActivity.this);
            }
            // The response is handled when it has a body or the network is up; otherwise only the
            // spinner is stopped.
            if (!response.body.isEmpty() || AppUtils.isNetworkAvailable(RegisterItemListActivity.this))
            {
                if (response.statusCode == 200)
                {
                    try
                    {
                        // The body must be an object with a string "fs" and an array "data". Each
                        // element needs "f", "n", "id" and "op"; "vv", "co", "cp", "cf" and "mid"
                        // are optional. A missing required key throws before any database write,
                        // so nothing is stored and the service error is shown.
                        JSONObject inicio = new JSONObject(response.body);
                        String lastUpdate = inicio.getString("fs");
                        JSONArray jsonArray = inicio.getJSONArray("data");

                        List<RegisterItem2> registerItemsF1 = new ArrayList<>();
                        List<RegisterItem2> registerItemsF0 = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            RegisterItem2 registerItem = new RegisterItem2();
                            JSONObject item = jsonArray.getJSONObject(i);
                            registerItem.registerId = registerModel.id;
                            registerItem.type = registerModel.type;
                            registerItem.date = item.getString("f");
                            registerItem.name = item.getString("n");
                            // The server's "id" is the person's cedula, the item's key.
                            registerItem.cedula = item.getString("id");

                            if (item.has("vv"))
                            {
                                registerItem.vv = item.getInt("vv");
                            }
                            if (item.has("co"))
                            {
                                // co 1 maps to priority 2 and any other co to 0. Without "co", the
                                // item keeps RegisterItem2's default priority.
                                if (item.getInt("co") == 1)
                                    registerItem.priority = 2;
                                else
                                    registerItem.priority = 0;
                            }

                            if (item.has("cp"))
                            {
                                registerItem.cp = item.getString("cp");
                            }
                            if (item.has("cf"))
                            {
                                registerItem.cf = item.getString("cf");
                            }
                            if (item.has("mid"))
                            {
                                registerItem.mid = item.getInt("mid");
                            }

                            // op 1 queues the item for insert and op 0 for delete; any other op
                            // value is skipped.
                            int op = item.getInt("op");
                            if (op == 1)
                                registerItemsF1.add(registerItem);
                            else if (op == 0)
                                registerItemsF0.add(registerItem);
                        }

                        if (registerItemsF1.size() > 0)
                        {
                            DatabaseProvider.getInstance(RegisterItemListActivity.this).getDao().insertRegisterItems(registerItemsF1);
                        }

                        if (registerItemsF0.size() > 0)
                        {
                            DatabaseProvider.getInstance(RegisterItemListActivity.this).getDao().deleteRegisterItems(registerItemsF0);
                        }

                        // The sync date is stored only after the inserts and deletes, then the
                        // list is rebuilt from the database.
                        DatabaseProvider.getInstance(RegisterItemListActivity.this).getDao().updateRegisterSyncDate(registerModel.id, lastUpdate);
                        reloadItems();
                        swipeRefresh.setRefreshing(false);
                    } catch (JSONException e)
                    {
                        swipeRefresh.setRefreshing(false);
                        AppUtils.showMessage(RegisterItemListActivity.this, getString(R.string.service_error));
                    }
                }
                else
                {
                    swipeRefresh.setRefreshing(false);
                }
            }
            else
            {
                swipeRefresh.setRefreshing(false);
            }
        }
    }
}
