/*
 * Shows the family members stored for one register record as a searchable, swipeable list, and
 * opens a QR scanner activity to add more. onCreate loads the record by the "registerModelId"
 * extra, builds the views and adapter in initViews, then fills the shared items list. Every reload
 * path (resume, pull-to-refresh, scanner return, sync) goes through loadItems, and loadItems needs
 * the adapter to exist already. Record config flags gate behaviour: ce blocks adding and swiping
 * and closes the screen on resume, traffic finishes the screen after any activity result,
 * cont_limit caps scanning, and delete_permission and confirmation enable the two swipe
 * directions.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.anidado;

import android.app.Activity;
import android.content.Context;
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
import java.util.List;

import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqSyncTask;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter4;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Registers itself as the pull-to-refresh listener at the end of initViews, so a pull on swipeR
 * calls onRefresh.
 */
public class AnidadoJefeItemListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Pixel sizes converted from dp once in initData and read again on every frame of the swipe
     * drawing in onChildDraw.
     */
    private int swipeInset, swipeWidth, iconSizeSmall, iconSizeLarge;
    /**
     * Created empty in initData and never reassigned; loadItems clears and refills this same
     * instance, which is the one passed to the adapter's constructor, then notifies the adapter.
     */
    private List<FamilyMember> items;
    /**
     * Null when no record matches the intent extra; onCreate finishes early in that case, so the
     * rest of the class uses it without null checks.
     */
    private RegisterModel registerRecord;
    private InputMethodManager iMm;
    private ImageView searchIcon, searchCloseIcon;
    private EditText searchField;
    private RegisterItemAdapter4 adapter;
    private SwipeRefreshLayout swipeR;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 543 && resultCode == Activity.RESULT_OK) {
            if (registerRecord.type != 1 || registerRecord.type != 0) {
                loadItems();
                if (items.size() == 0)
                    finish();
            }
            if (registerRecord.config.traffic != 1) {
                loadItems();
            }
        }
        if (requestCode == 813 && resultCode == 1) {
            exportList(data.getStringExtra("selected_dir"));
        }

        if (registerRecord.config.traffic == 1) {
            finish();
        }

        if (items.size() == 0)
            finish();
    }

    /**
     * Writes a plain-text report into selectedDir, named after the record title plus the current
     * date-time. Spaces become underscores and colons are removed, so a time part "09:30:15" turns
     * into "093015". The header holds the app name, today's date, the title and the description,
     * then a blank line.
     */
    private void exportList(String selectedDir) {
        String timeForFile = AppUtils.formatDateTime(AppUtils.getCurrentDate()).replace(" ", "_").replace(":", "");
        File file = new File(selectedDir, registerRecord.title + "_" + timeForFile + ".txt");
        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.println(getString(R.string.app_name));
            pw.println(AppUtils.formatDate(AppUtils.getCurrentDate()));
            pw.println("Registro: " + registerRecord.title);
            pw.println(registerRecord.description);
            pw.println();
            // Type 1 records list each member with its head name, giving each word an upper-case
            // first letter and lower-case rest. All other types list the member with its formatted
            // date. Numbering is 1-based, so index 0 prints as "1. ".
            if (registerRecord.type == 1) {
                for (int i = 0; i < items.size(); i++) {
                    pw.println((i + 1) + ". " + items.get(i).name + " - " + WordUtils.capitalizeFully(items.get(i).headName));
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    pw.println((i + 1) + ". " + items.get(i).name + ", " + AppUtils.formatDate(items.get(i).date));
                }
            }
            // Flushing before closing pushes the PrintWriter's buffered text down to the file
            // stream.
            pw.flush();
            pw.close();
            f.close();
            // The success toast is shown only when every write and close finishes without an
            // IOException. Otherwise the error is shown instead.
            AppUtils.showMessage(this, getString(R.string.save_success));
        } catch (IOException e) {
            AppUtils.showMessage(this, e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();

        if (registerRecord == null) {
            Toast.makeText(AnidadoJefeItemListActivity.this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();

        // With traffic set to 1 the initial load is skipped here; reloadData below and onResume
        // still load the list.
        if (registerRecord.config.traffic != 1) {
            loadItems();
        }

        // An empty list requests the scanner straight away. With traffic 1 the list has not been
        // loaded yet, so it is always empty at this point and the scanner is always requested.
        if (items.isEmpty()) {
            openScanner();
        }

        // reloadData runs here and once more from the runnable posted in initViews, which only
        // runs after onCreate returns.
        reloadData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 341) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                adapter.onPermissionGranted();
            } else {
                AppUtils.showMessage(AnidadoJefeItemListActivity.this, getString(R.string.not_permission_granted));
            }
        }
    }

    /**
     * Loads the record from the DAO by the intent's "registerModelId" extra and converts the swipe
     * and icon sizes from dp to pixels. The int cast truncates: at density 2.625, 7 dp is 18.375
     * px and becomes 18.
     */
    private void initData() {
        items = new ArrayList<>();
        registerRecord = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        swipeInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
                getResources().getDisplayMetrics());
        swipeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        iconSizeSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                getResources().getDisplayMetrics());
        iconSizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadItems();

        if (registerRecord.config.ce == 1) {
            AppUtils.showMessage(this, getString(R.string.list_close));
            finish();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    /**
     * Builds the toolbar with its search toggle and back button, the add button, the header style,
     * the RecyclerView and adapter, optional swipe gestures and the pull-to-refresh layout. It
     * reads registerRecord throughout, so it runs only after onCreate has checked the record for
     * null.
     */
    private void initViews() {

        setContentView(R.layout.register_item_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        iMm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        searchCloseIcon = findViewById(R.id.imageView_search_close);
        final IconDrawable closeSearchIconDrawable = new IconDrawable(this);
        closeSearchIconDrawable.setIcon(IconResources.Icon.ic_close);
        closeSearchIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        closeSearchIconDrawable.setSizeDp(20);
        searchCloseIcon.setImageDrawable(closeSearchIconDrawable);

        searchField = findViewById(R.id.edt_searView);

        searchIcon = findViewById(R.id.imageView_search);
        final IconDrawable searchIconDrawable = new IconDrawable(this);
        searchIconDrawable.setIcon(IconResources.Icon.ic_search);
        searchIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        searchIconDrawable.setSizeDp(20);
        searchIcon.setImageDrawable(searchIconDrawable);


        // Opening search swaps the search icon for the close icon, clears and shows the field and
        // hides the toolbar image. hideSearch reverses these steps and uses the search icon's
        // visibility to tell whether search is open.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchField.setText("");
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                iMm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
            }
        });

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
                adapter.filter(s.toString());
                adapter.notifyDataSetChanged();
            }
        });

        searchIcon.setVisibility(View.VISIBLE);

        setTitle("");
        ImageView toolbar_back = findViewById(R.id.toolbar_back);
        final IconDrawable toolbar_back_drawable = new IconDrawable(this);
        toolbar_back_drawable.setIcon(IconResources.Icon.ic_arrow_left);
        toolbar_back_drawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        toolbar_back_drawable.setSizeDp(28);
        toolbar_back.setImageDrawable(toolbar_back_drawable);

        toolbar_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Closing search first hides the keyboard and resets the adapter filter before the
                // activity finishes.
                hideSearch();
                finish();
            }
        });

        HeaderStyle style = new HeaderStyle();
        final FloatingActionButton floatingAddButton = findViewById(R.id.floatingAddButton);
        final IconDrawable addButtonIconDrawable = new IconDrawable(this);
        addButtonIconDrawable.setIcon(IconResources.Icon.ic_plus);
        addButtonIconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        addButtonIconDrawable.setSizeDp(28);
        floatingAddButton.setImageDrawable(addButtonIconDrawable);

        floatingAddButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The add button goes through openScanner, so the ce and cont_limit checks apply
                // to it as well.
                hideSearch();
                openScanner();
            }
        });

        // A ce value of 1 hides the add button; openScanner and the swipe setup check the same
        // flag.
        if (registerRecord.config.ce == 1) {
            floatingAddButton.hide();
        }

        if (registerRecord != null) {
            ColorStateList colorStateList;
            // The record type picks the header title and default color: 0 is global, 1 is
            // personal, 2 is special, and any other value becomes style type 3 with special_grupo.
            // A non-empty config.cp replaces the color through Color.parseColor, for example
            // "#3366CC", and maskResId is then left unset here. Types 2 and 3 use mask 0 even with
            // the default color.
            switch (registerRecord.type) {
                case 0:
                    style.type = 0;
                    style.title = getString(R.string.main_global);

                    if (registerRecord.config.cp.isEmpty()) {
                        style.color = getResources().getColor(R.color.global);
                        style.maskResId = R.drawable.header_mask_global;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.global);
                    } else {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp));
                        style.color = colorStateList.getDefaultColor();
                    }
                    break;
                case 1:
                    style.type = 1;
                    style.title = getString(R.string.main_personal);

                    if (registerRecord.config.cp.isEmpty()) {
                        style.color = getResources().getColor(R.color.personal);
                        style.maskResId = R.drawable.header_mask_personal;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.personal);
                    } else {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp));
                        style.color = colorStateList.getDefaultColor();
                    }
                    break;
                case 2:
                    style.type = 2;
                    style.title = getString(R.string.main_global);

                    if (registerRecord.config.cp.isEmpty()) {
                        style.color = getResources().getColor(R.color.special);
                        style.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special);
                    } else {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp));
                        style.color = colorStateList.getDefaultColor();
                    }
                    break;
                default:
                    style.type = 3;
                    style.title = getString(R.string.main_global);
                    if (registerRecord.config.cp.isEmpty()) {
                        style.color = getResources().getColor(R.color.special_grupo);
                        style.maskResId = 0;
                        colorStateList = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    } else {
                        colorStateList = ColorStateList.valueOf(Color.parseColor(registerRecord.config.cp));
                        style.color = colorStateList.getDefaultColor();
                    }
                    break;
            }

            // The add button is tinted with the same color chosen for the header.
            floatingAddButton.setBackgroundTintList(colorStateList);

            style.subtitle = registerRecord.title;
        }

        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter field is assigned here, which is the first point where loadItems can notify
        // it.
        rv.setAdapter(adapter = new RegisterItemAdapter4(this, style, items, registerRecord));

        // Swiping left deletes an item, swiping right confirms it
        if ((registerRecord.config.delete_permission == 1 || registerRecord.config.confirmation == 1) && registerRecord.config.ce == 0) {
            // Both directions are enabled even when only one permission is set. onSwiped and
            // onChildDraw then decide whether a given direction may act.
            ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Only ItemViewHolder rows can be swiped; any other view holder gets 0 flags
                    // and stays fixed.
                    if (viewHolder instanceof ItemViewHolder) {
                        return super.getMovementFlags(recyclerView, viewHolder);
                    }
                    return 0;
                }

                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {


                    // The dialog receives the adapter position minus one, so a swipe on adapter
                    // position 3 acts on index 2. A swipe in a direction whose permission is off
                    // only redraws the list, which brings the row back.
                    if (swipeDir == ItemTouchHelper.LEFT && registerRecord.config.delete_permission == 1) showDeleteDialog(viewHolder.getAdapterPosition() - 1);
                    else if (swipeDir == ItemTouchHelper.RIGHT && registerRecord.config.confirmation == 1) {
                        showConfirmDialog(viewHolder.getAdapterPosition() - 1);
                    }
                    else adapter.notifyDataSetChanged();

                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Drawing happens only while swiping. super.onChildDraw, which moves the row
                    // with the finger, is called only in the two permitted branches, so a swipe
                    // toward a disallowed side leaves the row drawn in place.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;
                        Paint p = new Paint();
                        Bitmap icon;
                        if (dX < 0 && registerRecord.config.delete_permission == 1) {
                            p.setColor(getResources().getColor(R.color.global));
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico);
                            icon = AppUtils.scaleBitmap(icon, iconSizeSmall, iconSizeLarge);
                            // The icon is centred vertically on the row: for a row from top 100 to
                            // bottom 200 and a 40 px icon, y is 100 + 50 - 20 = 130. Horizontally
                            // it follows the swipe at right + dX + icon width.
                            c.drawBitmap(icon, (float) itemView.getRight() + dX + icon.getWidth(),
                                    (float) itemView.getTop() + (((float) itemView.getBottom() - (float) itemView.getTop()) / 2f) - (icon.getHeight() / 2f), null);
                            p.setColor(getResources().getColor(R.color.backColorGray));

                            // A gray rounded strip swipeWidth wide sits against the row's right
                            // edge, inset by swipeInset at top and bottom, with 10 px corners.
                            RectF background = new RectF((float) itemView.getRight() - swipeWidth, (float) itemView.getTop() + swipeInset, itemView.getRight(), (float) itemView.getBottom() - swipeInset);
                            c.drawRoundRect(background, 10f, 10f, p);
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        } else if (dX > 0 && registerRecord.config.confirmation == 1) {
                            p.setColor(getResources().getColor(R.color.personal));
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico);
                            icon = AppUtils.scaleBitmap(icon, iconSizeLarge, iconSizeSmall);
                            // On a right swipe the icon sits two icon widths behind the row's
                            // moving left edge, and the strip is drawn from x 0 to swipeWidth.
                            c.drawBitmap(icon, (float) itemView.getLeft() + dX - icon.getWidth() * 2,
                                    (float) itemView.getTop() + (((float) itemView.getBottom() - (float) itemView.getTop()) / 2f) - (icon.getHeight() / 2f), null);
                            p.setColor(getResources().getColor(R.color.backColorGray));

                            RectF background = new RectF(0f, (float) itemView.getTop() + swipeInset, swipeWidth, (float) itemView.getBottom() - swipeInset);
                            c.drawRoundRect(background, 10f, 10f, p);
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        }
                    }
                }
            };

            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(rv);
        }

        swipeR = findViewById(R.id.swipe_refresh_layout);
        // The posted runnable runs once the main message queue reaches it, after onCreate. It
        // shows the spinner, and reloadData then clears it again.
        swipeR.post(new Runnable() {
            @Override
            public void run() {
                swipeR.setRefreshing(true);
                reloadData();
            }
        });

        // All four scheme colors are the same, so the spinner shows a single color.
        swipeR.setColorSchemeColors(getResources().getColor(R.color.global), getResources().getColor(R.color.global),
                getResources().getColor(R.color.global), getResources().getColor(R.color.global));

        swipeR.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        reloadData();
        if (searchField.getVisibility() == View.VISIBLE) {
            String search = searchField.getText().toString();
            if (search.length() > 0) {
                adapter.filter(search);
                adapter.notifyDataSetChanged();
            }
        }
        swipeR.setRefreshing(false);
    }

    /**
     * Does nothing when search is already closed, detected by the search icon being visible, so
     * the back and add buttons can call it at any time. Any exception raised inside is swallowed.
     */
    private void hideSearch() {
        try {
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                iMm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                adapter.resetFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Launches the scanner for request 543 only when ce is 0. A cont_limit of 0 means no cap;
     * otherwise the current count must be below it, so with a limit of 5 and 5 items the
     * over_limit message is shown instead. The scanner receives the record id and the current
     * count as "cont".
     */
    private void openScanner() {
        if (registerRecord.config.ce == 0) {
            if ((registerRecord.config.cont_limit == 0 || items.size() < registerRecord.config.cont_limit)) {
                Intent i = new Intent(AnidadoJefeItemListActivity.this, AnidadoJefeQrScannerActivityRegister.class);
                i.putExtra("registerModelId", registerRecord.id);
                i.putExtra("cont", items.size());
                startActivityForResult(i, 543);
            } else {
                AppUtils.showMessage(AnidadoJefeItemListActivity.this, getString(R.string.over_limit));
            }
        }
    }

    /**
     * Starts a CcqSyncTask for the record, then reloads the list from the database and clears the
     * refresh spinner. onRefresh, onCreate and the posted runnable all come through here.
     */
    private void reloadData() {
        CcqSyncTask.create(this, registerRecord).start();
        loadItems();
        swipeR.setRefreshing(false);
    }

    /**
     * "No" calls dialog.cancel(), which runs the cancel listener, as does pressing back or tapping
     * outside. That listener's notifyDataSetChanged redraws the swiped row back into place. "Yes"
     * hands the position to the adapter.
     */
    private void showConfirmDialog(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AnidadoJefeItemListActivity.this);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder
                .setTitle(getString(R.string.confirmacion_title))
                .setMessage(getString(R.string.confirmacion_text))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        adapter.confirmItem(position);
                    }
                })
                .show();
    }

    /**
     * Same flow as showConfirmDialog, but the list is also redrawn right after show(), so the
     * swiped row returns to place while the dialog is still open.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AnidadoJefeItemListActivity.this);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
        dialogBuilder
                .setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_text))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        adapter.deleteItem(position);
                    }
                })
                .show();
        adapter.notifyDataSetChanged();
    }


    /**
     * Replaces the list contents with the record's family members from the DAO, or leaves the list
     * empty when registerRecord is null. It notifies the adapter unconditionally, so adapter must
     * already be set.
     */
    private void loadItems() {
        items.clear();
        if (registerRecord != null) {
            items.addAll(DatabaseProvider.getInstance(this).getDao().getFamilyMembers(registerRecord.id));
        }
        adapter.notifyDataSetChanged();
    }
}
