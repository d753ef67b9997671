/*
 * Shows and maintains the item list of one register, found by the id in the launching intent, and
 * keeps a local database copy in step with a server list endpoint. onCreate loads the register,
 * builds the views and the adapter around the items list, may open the QR scanner, and queues a
 * server fetch. The fetch response is written to the database and then reloaded into items. Swipes
 * on rows lead to delete or confirm dialogs, the search field filters the adapter, and results
 * from the scanner or a directory picker reload the list or export it to a text file. The
 * register's config flags (ce, traffic, cont_limit, delete_permission, confirmation, cp) decide
 * which of these paths are open and when the screen closes itself.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterConfigModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Implements the pull-to-refresh callback itself, so the SwipeRefreshLayout set up in setupViews
 * calls onRefresh on this activity.
 */
public class RegisterItemGeneralListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Created in setupViews around items; each change to items made in this class is followed by a
     * notifyDataSetChanged call on it.
     */
    private RegisterItemAdapter adapter;
    /**
     * Created empty in loadRegisterModel and afterwards only cleared and refilled in place by
     * reloadItems, never reassigned, since this same object is handed to the adapter.
     */
    private List<RegisterItem2> items;
    /**
     * Its spinner is turned on when the first fetch is posted, and turned off on each branch of
     * the response handler and in onRefresh.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Null when the id in the intent finds no register; onCreate then closes the screen before
     * setupViews runs.
     */
    private RegisterModel registerModel;

    //views
    private ImageView closeSearchIcon;
    /**
     * Visible only while search is open; every text change in it is passed to the adapter filter.
     */
    private EditText searchField;
    /**
     * Its visibility holds the search state: visible means search is closed, which is why
     * closeSearch returns early when it is visible.
     */
    private ImageView searchIcon;
    /**
     * Used to force the keyboard up when search opens and to hide it when search closes.
     */
    private InputMethodManager inputMethodManager;

    //Swipe
    private int iconSizeLarge;
    /**
     * This and the neighbouring size fields are pixel values computed once from dp in
     * loadRegisterModel, used only by the swipe drawing in onChildDraw.
     */
    private int swipePadding;
    private int swipeRevealWidth;
    /**
     * Paired with swipeRevealWidth in the two scaleBitmap calls, in swapped argument order for the
     * confirm and delete icons.
     */
    private int iconSizeSmall;

    /**
     * Asks before deleting the row at position, an index into items. Each way of leaving without
     * deleting calls notifyDataSetChanged, so the row that was swiped off screen is drawn back in
     * place; on yes the adapter deletes the item and the list is redrawn.
     */
    private void showDeleteDialog(final int position)
    {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(this);
        // Cancelling, by back press or by dialog.cancel() in the no button, redraws the list so
        // the swiped row returns.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setTitle(getString(R.string.delete_title));
        dialogBuilder.setMessage(getString(R.string.delete_text));
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() also fires the cancel listener above, so the list is redrawn twice on
                // this path.
                dialog.cancel();
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is read from items when yes is pressed, not when the dialog opened.
                adapter.deleteItem(items.get(position));
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Refills items in place with the register's rows from the local database, then redraws. With
     * a null registerModel the list is simply left empty.
     */
    private void reloadItems()
    {
        items.clear();

        if(registerModel != null)
            items.addAll(DatabaseProvider.getInstance(this).getDao().getRegisterItems(registerModel.id));

        adapter.notifyDataSetChanged();

    }

    /**
     * Writes the current items to a new text file in path, named after the register title and the
     * current date and time. The header has the app name, today's date, the title and the
     * description, then a blank line; each item follows, numbered from 1. Any IOException,
     * including a failed open, is shown as a message in place of the success text.
     */
    private void exportItemsToFile(String path)
    {
        String mDate = AppUtils.formatDateTime(AppUtils.getCurrentDate());
        // Each space becomes an underscore and each colon is dropped, so a formatted value shaped
        // like "a b:c" gives "a_bc" in the file name.
        mDate = mDate.replace(" ", "_");
        mDate = mDate.replace(":", "");

        File file = new File(path, registerModel.title + "_" + mDate + ".txt");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(fileOutputStream);
            writer.println(getString(R.string.app_name));
            writer.println(AppUtils.formatDate(AppUtils.getCurrentDate()));
            writer.println("Registro: " + registerModel.title);
            writer.println(registerModel.description);
            writer.println();

            // Type 1 registers print carnet as text with each word capitalised and the rest
            // lowercased; other types treat carnet as a date and format it. Example: item 3 named
            // X in a type 1 register with carnet "aB cD" prints "3. X - Ab Cd".
            if(registerModel.type == 1)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    writer.println((i + 1) + ". " + items.get(i).name  + " - " + WordUtils.capitalizeFully(items.get(i).carnet));
                }
            }
            else
            {
                for (int i = 0; i < items.size(); i++)
                {
                    writer.println((i + 1) + ". " + items.get(i).name + ", " + AppUtils.formatDate(items.get(i).carnet));
                }
            }

            writer.flush();
            writer.close();
            // PrintWriter keeps write errors to itself rather than throwing, so checkError is the
            // only way a failed write reaches the catch below; the exception message carries the
            // file path.
            if (writer.checkError())
                throw new IOException(file.getPath());
            fileOutputStream.close();

            AppUtils.showMessage(this, getString(R.string.save_success));
        } catch (IOException e) {
            AppUtils.showMessage(this, e.toString());
        }
    }

    /**
     * Must run before setupViews: it creates items, which the adapter is built around, and looks
     * up the register by the registerModelId intent extra, which may give null. It also converts
     * the swipe sizes from dp to pixels for the current screen density, e.g. 20 dp at density 2.0
     * gives 40 pixels.
     */
    private void loadRegisterModel()
    {
        items = new ArrayList<>();
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));

        iconSizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7F, getResources().getDisplayMetrics());
        swipePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, getResources().getDisplayMetrics());
        swipeRevealWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18F, getResources().getDisplayMetrics());
        iconSizeSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23F, getResources().getDisplayMetrics());
    }

    /**
     * Asks before confirming the row at position. No cancels the dialog, which goes through the
     * cancel listener to redraw the swiped row; yes passes the position to the adapter's
     * confirmItem with no redraw here.
     */
    private void showConfirmationDialog(final int position)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder.setTitle(getString(R.string.confirmacion_title));
        dialogBuilder.setMessage(getString(R.string.confirmacion_text));
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adapter.confirmItem(position);
            }
        });
        dialogBuilder.show();
    }

    /**
     * Returns the toolbar to its normal state: search icon and toolbar image shown, close icon and
     * field hidden, keyboard dismissed, adapter filter cleared. When search is already closed the
     * call does nothing, and any exception is swallowed so callers such as the back and add
     * buttons always go on.
     */
    private void closeSearch()
    {
        try
        {
            if(searchIcon.getVisibility() == View.VISIBLE)
                return;

            searchIcon.setVisibility(View.VISIBLE);
            closeSearchIcon.setVisibility(View.GONE);
            searchField.setVisibility(View.GONE);
            findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            adapter.clearFilter();
            adapter.notifyDataSetChanged();
        }
        catch (Exception e){}
    }

    /**
     * Inflates the layout and wires the toolbar, search, add button, list, swipe actions and
     * pull-to-refresh. It reads items and registerModel, so loadRegisterModel must have run first;
     * the post near the end also starts the first server fetch once the view is attached.
     */
    private void setupViews()
    {
        setContentView(R.layout.register_item_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        closeSearchIcon = (ImageView) findViewById(R.id.imageView_search_close);
        IconDrawable closeDrawable = new IconDrawable(this);
        closeDrawable.setIcon(IconResources.Icon.ic_close);
        closeDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        closeDrawable.setSizeDp(20);
        closeSearchIcon.setImageDrawable(closeDrawable);

        searchField = (EditText) findViewById(R.id.edt_searView);
        searchIcon = (ImageView) findViewById(R.id.imageView_search);
        IconDrawable searchDrawable = new IconDrawable(this);
        searchDrawable.setIcon(IconResources.Icon.ic_search);
        searchDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        searchDrawable.setSizeDp(20);
        searchIcon.setImageDrawable(searchDrawable);

        // Opening search empties the field, which also resets the filter through the text watcher
        // below, then forces the keyboard up for the field.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View arg) {
                searchIcon.setVisibility(View.GONE);
                closeSearchIcon.setVisibility(View.VISIBLE);
                searchField.setText("");
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
            }
        });

        closeSearchIcon.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                closeSearch();
            }
        });

        // Filters on every edit with the full current text; an empty string is passed through too,
        // e.g. after setText("") when search opens.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                adapter.filter(s.toString());
                adapter.notifyDataSetChanged();
            }
        });

        searchIcon.setVisibility(View.VISIBLE);

        setTitle("");

        final ImageView header_back = (ImageView) findViewById(R.id.toolbar_back);
        IconDrawable iconDrawableQuery = new IconDrawable(this);
        iconDrawableQuery.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawableQuery.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawableQuery.setSizeDp(28);
        header_back.setImageDrawable(iconDrawableQuery);
        // Closes search before finishing so the keyboard is hidden first.
        header_back.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                closeSearch();
                finish();
            }
        });

        final HeaderStyle headerStyle = new HeaderStyle();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        IconDrawable drawable_add = new IconDrawable(this);
        drawable_add.setIcon(IconResources.Icon.ic_plus);
        drawable_add.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        drawable_add.setSizeDp(28);
        fab.setImageDrawable(drawable_add);
        // The add button closes search and then tries the scanner; openScanner may refuse when the
        // register is closed or full.
        fab.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View arg)
            {
                closeSearch();
                openScanner();
            }
        });

        if(registerModel != null)
        {
            // With ce 1 the add button is hidden here, the swipe setup below is skipped, and
            // onResume closes the screen.
            if(registerModel.config.ce == 1)
                fab.hide();

            ColorStateList colorStateList;
            // Each type picks a subtitle and a default colour; a non-empty cp replaces the colour
            // with the parsed value and then no mask id is set here. Types 0 and 1 use a header
            // mask when cp is empty, while type 2 and all other types set it to 0. Example: type 1
            // with cp "#FF0000" gives a red header and button tint with the personal subtitle.
            switch (registerModel.type)
            {
                case 0:
                    headerStyle.type = 0;
                    headerStyle.subtitle = getString(R.string.main_global);
                    if(registerModel.config.cp.isEmpty())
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
                    break;
                case 1:
                    headerStyle.type = 1;
                    headerStyle.subtitle = getString(R.string.main_personal);
                    if(registerModel.config.cp.isEmpty())
                    {
                        headerStyle.color = getResources().getColor(R.color.personal);
                        headerStyle.maskResId = R.drawable.header_mask_personal;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.personal);
                    }
                    else
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    break;
                case 2:
                    headerStyle.type = 2;
                    headerStyle.subtitle = getString(R.string.main_global);
                    if(registerModel.config.cp.isEmpty())
                    {
                        headerStyle.color = getResources().getColor(R.color.special);
                        headerStyle.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special);
                    }
                    else
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    break;
                // Any type other than 0, 1 or 2 is styled as type 3.
                default:
                    headerStyle.type = 3;
                    headerStyle.subtitle = getString(R.string.main_global);
                    if(registerModel.config.cp.isEmpty())
                    {
                        headerStyle.color = getResources().getColor(R.color.special_grupo);
                        headerStyle.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    }
                    else
                    {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = colorStateList.getDefaultColor();
                    }
                    break;
            }

            fab.setBackgroundTintList(colorStateList);
            headerStyle.title = registerModel.title;
        }

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // items is still empty at this point; rows appear after reloadItems fills it and notifies
        // the adapter.
        adapter = new RegisterItemAdapter(this, headerStyle, items, registerModel);
        recyclerView.setAdapter(adapter);

        RegisterConfigModel configModel = registerModel.config;
        // Swiping is attached only when delete or confirmation is allowed and ce is 0; onSwiped
        // and onChildDraw check each flag again, so a direction without permission neither draws
        // nor acts.
        if((configModel.delete_permission == 1 || configModel.confirmation == 1) && configModel.ce == 0)
        {
            ItemTouchHelper.SimpleCallback itemTouch = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
            {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
                {
                    return false;
                }

                // Only ItemViewHolder rows can be swiped, in both directions; any other holder
                // gets 0 and stays fixed.
                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
                {
                    if (viewHolder instanceof ItemViewHolder)
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    else
                        return 0;
                }

                // Left asks to delete and right asks to confirm, each only with its permission; a
                // swipe in a direction without permission just redraws so the row slides back. The
                // position passed on is one less than the adapter position, e.g. adapter position
                // 3 becomes items index 2. Exceptions here are swallowed.
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
                {
                    try
                    {
                        if (direction == ItemTouchHelper.LEFT && registerModel.config.delete_permission == 1)
                            showDeleteDialog(viewHolder.getAdapterPosition() - 1);
                        else if(direction == ItemTouchHelper.RIGHT && registerModel.config.confirmation == 1)
                            showConfirmationDialog(viewHolder.getAdapterPosition() - 1);
                        else
                            adapter.notifyDataSetChanged();

                    }catch (Exception e){}
                }

                // While a row is being swiped, draws the action icon and a small rounded bar in
                // the revealed area, then lets the default drawing move the row. A positive
                // distanceX is a right swipe, drawn only with confirmation allowed; a negative one
                // is a left swipe, drawn only with delete allowed; in any other case the method
                // returns before the default drawing.
                @Override
                public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float distanceX, float distanceY, int actionState, boolean isActive)
                {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    {
                        View itemView = viewHolder.itemView;

                        Paint paint = new Paint();
                        RectF rectF;
                        if (distanceX > 0 && registerModel.config.confirmation == 1)
                        {
                            paint.setColor(getResources().getColor(R.color.special));
                            Bitmap bitmap = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico), iconSizeSmall, swipeRevealWidth);

                            int top = itemView.getTop();
                            int bottom = itemView.getBottom();
                            // The confirm icon trails the row's moving left edge by two icon
                            // widths and is centred vertically. Example: left 0, distanceX 300 and
                            // an icon 60 pixels wide give x 180; row top 100, bottom 300 and an
                            // icon 40 high give y 180.
                            canvas.drawBitmap(bitmap, itemView.getLeft() + distanceX - (bitmap.getWidth() * 2), top + (bottom - top) / 2.0F - bitmap.getHeight() / 2.0F, null);
                            paint.setColor(getResources().getColor(R.color.backColorGray));
                            // A bar swipePadding wide at the left edge of the row, inset top and
                            // bottom by iconSizeLarge pixels, drawn with the gray paint.
                            rectF = new RectF(0, itemView.getTop() + iconSizeLarge, swipePadding, itemView.getBottom() - iconSizeLarge);
                        }
                        else if(distanceX < 0 && registerModel.config.delete_permission == 1)
                        {
                            paint.setColor(getResources().getColor(R.color.global));
                            Bitmap bitmap = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico), swipeRevealWidth, iconSizeSmall);

                            int top = itemView.getTop();
                            int bottom = itemView.getBottom();
                            // The delete icon starts one icon width past the row's moving right
                            // edge. Example: right 1080, distanceX -300 and an icon 60 wide give x
                            // 840.
                            canvas.drawBitmap(bitmap, itemView.getRight() + distanceX + bitmap.getWidth(), top + (bottom - top) / 2.0F - bitmap.getHeight() / 2.0F, null);
                            paint.setColor(getResources().getColor(R.color.backColorGray));
                            // Mirror of the confirm bar, at the right edge of the row.
                            rectF = new RectF(itemView.getRight() - swipePadding, itemView.getTop() + iconSizeLarge, itemView.getRight(), itemView.getBottom() - iconSizeLarge);
                        }
                        else
                            return;
                        // The corner radius of 10 is in pixels, not dp.
                        canvas.drawRoundRect(rectF, 10, 10, paint);
                        super.onChildDraw(canvas, recyclerView, viewHolder, distanceX, distanceY, actionState, isActive);
                    }
                }
            };
            ItemTouchHelper helper = new ItemTouchHelper(itemTouch);
            helper.attachToRecyclerView(recyclerView);
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Posting runs this after the current layout pass; the spinner is turned on and the first
        // fetch is queued in the same step.
        swipeRefresh.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
                fetchItemsFromServer();
            }
        });

        // With cp set, all four spinner colours are that parsed colour; otherwise all four are the
        // global colour.
        if(!registerModel.config.cp.isEmpty())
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
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.global), getResources().getColor(R.color.global), getResources().getColor(R.color.global), getResources().getColor(R.color.global));
        }

        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Opens the QR scanner for this register only when ce is 0, and only while the item count is
     * under cont_limit, where 0 means no limit. Example: cont_limit 5 with 4 items opens it with
     * cont 4; with 5 items the over-limit message shows instead. The result comes back to
     * onActivityResult under request code 543.
     */
    private void openScanner()
    {
        if(registerModel.config.ce == 0)
        {
            if(registerModel.config.cont_limit == 0 || items.size() < registerModel.config.cont_limit)
            {
                Intent mIntent = new Intent(this, QrScannerGeneralRegisterActivity.class);
                mIntent.putExtra("registerModelId", registerModel.id);
                mIntent.putExtra("cont", items.size());

                startActivityForResult(mIntent, 543);
            }
            else
                AppUtils.showMessage(this, getString(R.string.over_limit_general));
        }
    }

    /**
     * Queues a medium-priority list request named with a fixed prefix plus the register id, so
     * each register gets its own request name. RegisterListTask does the request and handles the
     * response.
     */
    private void fetchItemsFromServer()
    {
        // Default timestamp when none is stored
        if(registerModel.timestamp == null || registerModel.timestamp.isEmpty())
            registerModel.timestamp = "1427101853";

        RequestManager.getInstance().enqueue(new ServiceRequest(new RegisterListTask(), "RegisterItemListActivity" + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "registrar/generico/list"));
    }

    /**
     * Sends the list request through sendListRequest and applies its response: new or changed
     * items are written to the local database, the register's sync date is moved to the server's
     * value, and items are reloaded from the database.
     */
    private class RegisterListTask extends ServiceTask
    {
        @Override
        protected HttpResponse doInBackground(String... params)
        {
            // The first parameter is used as the request URL.
            return sendListRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result)
        {
            // finishTask runs first, before any branch, whatever the response is.
            super.finishTask();

            // 426 stops the spinner and shows the update prompt but does not return, so the checks
            // below still run on the same response.
            if(result.statusCode == 426)
            {
                swipeRefresh.setRefreshing(false);
                AppUtils.showUpdateRequired(RegisterItemGeneralListActivity.this);
            }

            // An empty body while offline only stops the spinner, and so does any status other
            // than 200 in the last else.
            if (result.body.isEmpty() && !AppUtils.isNetworkAvailable(RegisterItemGeneralListActivity.this))
                swipeRefresh.setRefreshing(false);
            else if(result.statusCode == 200)
            {
                try
                {
                    // At the top level, "fs" is the new sync value and "data" the item array; a
                    // missing key throws, ends in the service error message, and nothing from this
                    // response is stored.
                    JSONObject mainJson = new JSONObject(result.body);

                    String newTimeStamp = mainJson.getString("fs");

                    JSONArray data = mainJson.getJSONArray("data");
                    List<RegisterItem2> itemsAdd = new ArrayList<>();
                    List<RegisterItem2> itemsUpdate = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++)
                    {
                        RegisterItem2 registerItem = new RegisterItem2();

                        JSONObject jsonObject = data.getJSONObject(i);
                        registerItem.registerId = registerModel.id;
                        registerItem.type = registerModel.type;
                        // "f", "id" and "d" are required in every entry; one missing key abandons
                        // the whole response before any insert.
                        registerItem.date = jsonObject.getString("f");
                        registerItem.cedula = jsonObject.getString("id");
                        registerItem.extraInfo = jsonObject.getString("d");

                        try
                        {
                            // "a" holds a JSON object encoded as a string, so it is parsed on its
                            // own. If it fails, name and carnet stay unset and the item is
                            // still stored.
                            JSONObject a = new JSONObject(jsonObject.getString("a"));
                            if(a.has("i"))
                                registerItem.name = a.getString("i");
                            if(a.has("t"))
                                registerItem.carnet = a.getString("t");
                        }
                        catch (Exception ignored){}

                        try {
                            if(jsonObject.has("vv"))
                                registerItem.vv = jsonObject.getInt("vv");
                            if(jsonObject.has("co")) {
                                // "co" 1 maps to priority 2 and any other value maps to 0. When "co"
                                // is absent, the priority keeps the item default.
                                if (jsonObject.getInt("co") == 1)
                                    registerItem.priority = 2;
                                else
                                    registerItem.priority = 0;
                            }

                            if(jsonObject.has("cp"))
                                registerItem.cp = jsonObject.getString("cp");

                            if(jsonObject.has("cf"))
                                registerItem.cf = jsonObject.getString("cf");

                            if(jsonObject.has("mid"))
                                registerItem.mid = jsonObject.getInt("mid");

                             // "op" is required: 1 collects the item as new, 0 as an update, and
                             // any other value drops it. Both lists are later stored with the same
                             // insert call.
                             int op = jsonObject.getInt("op");
                             if (op == 1)
                             {
                                 itemsAdd.add(registerItem);
                             }
                             else if (op == 0)
                             {
                                 itemsUpdate.add(registerItem);
                             }
                        }
                        catch (JSONException e)
                        {
                            throw e;
                        }
                    }

                    // Empty lists are skipped, so the DAO is called only with rows to store.
                    if(itemsAdd.size() > 0)
                        DatabaseProvider.getInstance(RegisterItemGeneralListActivity.this).getDao().insertRegisterItems(itemsAdd);

                    if(itemsUpdate.size() > 0)
                        DatabaseProvider.getInstance(RegisterItemGeneralListActivity.this).getDao().insertRegisterItems(itemsUpdate);

                    // The sync date is stored only after both inserts; sendListRequest reads it
                    // back as "t" for the next fetch.
                    DatabaseProvider.getInstance(RegisterItemGeneralListActivity.this).getDao().updateRegisterSyncDate(registerModel.id, newTimeStamp);

                    reloadItems();
                    swipeRefresh.setRefreshing(false);
                }
                catch (JSONException err)
                {
                    swipeRefresh.setRefreshing(false);
                    AppUtils.showMessage(RegisterItemGeneralListActivity.this, getString(R.string.service_error));
                }
            }
            else
                swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Builds the POST form: the screen name is the user id with a "P" prefix, plus a token made
     * from the same id, the current timestamp, the register id and its type. "t" is the stored
     * sync date, or "1" when the stored value is empty, so a register with no stored date sends
     * t=1.
     */
    private HttpResponse sendListRequest(String url)
    {
        Map<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("rid", registerModel.id);
        params.put("tipo", String.valueOf(registerModel.type));

        String t_value = DatabaseProvider.getInstance(this).getDao().getRegisterSyncDate(registerModel.id);
        params.put("t", t_value.isEmpty() ? "1" : t_value);

        return new HttpClient().post(url, params);
    }

    /**
     * Handles the scanner result (543, RESULT_OK) and the directory pick result (813, resultCode
     * 1), then applies two closing rules to every result, including cancelled ones: traffic 1
     * closes the screen, and so does an empty list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 543 && resultCode == RESULT_OK)
        {
            // Registers other than global (0) and personal (1) reload, and an emptied list closes.
            if(registerModel.type != 1 && registerModel.type != 0) {
                reloadItems();
                if(items.size() == 0)
                    finish();
            }

            // For traffic other than 1 the list is reloaded, so for types other than 0 and 1 it is
            // reloaded a second time here.
            if(registerModel.config.traffic != 1)
                reloadItems();
        }

        if (requestCode == 813 && resultCode == 1)
        {
            // "selected_dir" is the directory the export file is written into.
            String path = data.getStringExtra("selected_dir");
            exportItemsToFile(path);
        }

        // These checks run after both handlers, so an export with an empty list still writes its
        // file before the screen closes.
        if(registerModel.config.traffic == 1)
            finish();

        if(items.size() == 0)
            finish();
    }

    /**
     * Order matters: loadRegisterModel runs before setupViews so items and registerModel exist for
     * the adapter. When traffic is 1 the list is not loaded here, but onResume, which follows
     * onCreate, reloads it anyway.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadRegisterModel();

        if(registerModel != null)
        {
            setupViews();

            if(registerModel.config.traffic != 1)
                reloadItems();

            // An empty list or the relaciones_familiares register sends the user straight to the
            // scanner; for that register this screen then closes right after the fetch is queued.
            if (items.isEmpty() || registerModel.id.contentEquals(getString(R.string.relaciones_familiares)))
                openScanner();

            fetchItemsFromServer();

            if(registerModel.id.contentEquals(getString(R.string.relaciones_familiares)))
                finish();
        }
        else
        {
            // A register that cannot be found is reported as expired and the screen closes.
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * For request code 341 the adapter is told when the first permission is granted; a denial or
     * an empty result array shows a message instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 341:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    adapter.onPermissionGranted();
                else
                    AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
            break;
        }
    }

    /**
     * Reloads from the database on every return to the screen, e.g. after the scanner closes, and
     * closes the screen with a message once the register's ce flag is 1.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        reloadItems();

        if(registerModel.config.ce == 1)
        {
            AppUtils.showMessage(this, getString(R.string.list_close));
            finish();
        }
    }

    /**
     * Each touch or key press resets the shared inactivity timer.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Queues a new fetch, reapplies any open non-empty search text to the adapter, and stops the
     * spinner right away rather than waiting for the response.
     */
    @Override
    public void onRefresh()
    {
        fetchItemsFromServer();

        if(searchField.getVisibility() == View.VISIBLE)
        {
            String query = searchField.getText().toString();
            if(query.length() > 0)
            {
                adapter.filter(query);
                adapter.notifyDataSetChanged();
            }
        }

        swipeRefresh.setRefreshing(false);
    }
}
