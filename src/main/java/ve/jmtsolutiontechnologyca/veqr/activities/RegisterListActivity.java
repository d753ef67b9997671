/*
 * Shows the registers of one register type, taken from the "register_type" intent extra, in a
 * RecyclerView whose adapter puts a header row before the items. The list is read from the local
 * database and sorted. For the personal kind (1), the user can add registers through
 * AddPersonalRegisterActivity and swipe rows away to delete them. Each add or delete changes the
 * list at once, waits in addedItems or removedItems, and is posted to the service through
 * RequestManager; AddTask and DeleteTask then write the outcome to the database. Dragging rows
 * reorders them and saves the order when the drag ends, and pull-to-refresh reloads and starts a
 * SyncManager sync.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ve.jmtsolutiontechnologyca.veqr.AccountManager;
import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterAdapter;
import ve.jmtsolutiontechnologyca.veqr.listeners.DataChangeListener;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterType;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder2;
import ve.jmtsolutiontechnologyca.veqr.holders.FooterViewHolder;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.executor.SyncManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.ItemComparator;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import thirdparty.html.HtmlParser;

public class RegisterListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, DataChangeListener {

    /**
     * Backing list shared by reference with RegisterAdapter, so it is always changed in place
     * (clear/addAll/add/remove) and never reassigned after initState. Index i here is adapter
     * position i + 1 because of the header row.
     */
    private List<RegisterModel> items;
    /**
     * Registers added locally whose "new" request has not completed; sendRequest reads the head
     * and AddTask.onPostExecute removes it, so the queue order must match the order in which
     * requests finish.
     */
    private List<RegisterModel> addedItems;
    /**
     * Registers deleted locally whose "remove" request has not completed, consumed head-first by
     * sendRequest and DeleteTask in the same way as addedItems.
     */
    private List<RegisterModel> removedItems;

    private RegisterAdapter adapter;

    private TextView emptyText;

    private RegisterType registerType;

    /**
     * Swipe-drawing sizes in pixels, converted from dp in initState.
     */
    private int cornerRadius;
    private int swipeWidth;
    private int iconWidth;
    private int iconHeight;

    /**
     * Set by moveItem during a drag and cleared after saveOrder runs at the end of that drag, so a
     * drag that moves nothing writes nothing.
     */
    private boolean orderChanged;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Posts the oldest pending addition and stores the result in the database.
     */
    private class AddTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // Popping the head before checking the status keeps addedItems aligned with the next
            // request even when this one failed.
            RegisterModel model = addedItems.remove(0);
            super.finishTask();
            // 426 is HTTP Upgrade Required; the update prompt is shown, but the status still falls
            // into the non-OK branch below.
            if (result.statusCode == 426) {
                AppUtils.showUpdateRequired(RegisterListActivity.this);
            }
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                // On success the register is stored as a normal row; any other status stores it
                // through addPendingChange with flag 1 instead.
                DatabaseProvider.getInstance(RegisterListActivity.this).getDao().insertRegister(model);
            } else {
                DatabaseProvider.getInstance(RegisterListActivity.this).getDao().addPendingChange(model, 1);
            }

        }

    }

    /**
     * Posts the oldest pending deletion; the local row is deleted whatever the response.
     */
    private class DeleteTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return sendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {

            RegisterModel model = removedItems.remove(0);
            super.finishTask();
            if (result.statusCode == 426) {
                AppUtils.showUpdateRequired(RegisterListActivity.this);
            }
            // On a failed response a pending change with flag 0 is recorded before the row is
            // deleted, so the deletion is still kept in the database.
            if (result.statusCode != HttpURLConnection.HTTP_OK) {
                DatabaseProvider.getInstance(RegisterListActivity.this).getDao().addPendingChange(model, 0);
            }
            DatabaseProvider.getInstance(RegisterListActivity.this).getDao().deleteRegister(model.id);

        }

    }

    /**
     * position is an index into items, not an adapter position; onSwiped passes the adapter
     * position minus 1.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelling rebinds every row, which brings the swiped-out row back into view; the "no"
        // button reaches this through dialog.cancel().
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });

        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_list_text));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Confirming removes the row, queues it in removedItems, and enqueues a DeleteTask
                // whose URL ends in "remove", which is how sendRequest chooses the delete body.
                RegisterModel registerModel = items.remove(position);
                // the adapter shows a header at position 0
                adapter.notifyItemRemoved(position + 1);

                if (registerType.kind == 1) {
                    if (items.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                }

                removedItems.add(registerModel);
                RequestManager.getInstance().enqueue(new ServiceRequest(new DeleteTask(), "RegisterListActivity"
                        + "remove" + registerModel.id, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "persona/registro/remove"));
            }
        });
        builder.show();
    }

    /**
     * Gives the top row the highest view_order, so three items get 3, 2, 1 from top to bottom, and
     * writes each value to the database one row at a time.
     */
    private void saveOrder() {

        for (int i = 0; i < items.size(); i++) {
            items.get(i).config.view_order = items.size() - items.indexOf(items.get(i));
            DatabaseProvider.getInstance(this).getDao().updateViewOrder(items.get(i).id, items.get(i).config.view_order);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds items from the database for the current kind. When fromServer is false, pending
     * local changes are replayed on top: queued additions not yet in the database are put first,
     * and queued deletions are dropped. The replay is skipped on the first load from onCreate,
     * when both queues are still empty.
     */
    private void loadItems(boolean fromServer) {

        items.clear();

        items.addAll(DatabaseProvider.getInstance(this).getDao().getRegisters(registerType.kind));

        if (!fromServer) {

            for (int i = 0; i < addedItems.size(); i++) {
                // contains uses RegisterModel equality, so an addition already stored by AddTask
                // is not shown twice.
                if (!items.contains(addedItems.get(i))) {
                    items.add(0, addedItems.get(i));
                }
            }

            for (int i = 0; i < removedItems.size(); i++) {
                items.remove(removedItems.get(i));
            }

        }

        if (registerType.kind == 1) {
            if (items.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }

        // Only the first load can close the screen: an empty global list shows a message and
        // finishes, and an empty special list opens RegisterItemListActivity for this type
        // instead. Other kinds fall through the switch unchanged.
        if (fromServer) {
            switch (registerType.kind) {
                case 0: {
                    if (items.isEmpty()) {
                        AppUtils.showMessage(this, getString(R.string.not_elements));
                        finish();
                    }
                }
                break;
                case 2: {
                    if (items.isEmpty()) {
                        Intent intent = new Intent(this, RegisterItemListActivity.class);
                        intent.putExtra("registerModelId", registerType.id);
                        // A failure to start the item list is ignored, and this screen still
                        // finishes.
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                        }
                        finish();
                    }
                }
                break;
            }
        }

        // Sorting happens after the pending additions are merged, so their final place depends on
        // ItemComparator, not on the add(0, ...) above.
        Collections.sort(items, new ItemComparator());

        adapter.notifyDataSetChanged();

    }

    /**
     * Must run before initViews, which reads registerType and hands items to the adapter.
     */
    private void initState() {

        items = new ArrayList<>();
        addedItems = new ArrayList<>();
        removedItems = new ArrayList<>();

        orderChanged = false;

        registerType = (RegisterType) getIntent().getSerializableExtra("register_type");

        // dp to px for the current display; for example, on a density of 2.0 the 7 dp corner
        // becomes 14 px.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        swipeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

    }

    /**
     * Both arguments are adapter positions. The guard rejects target 0, the header, and anything
     * past the last item row, and the list indices are the positions minus 1. For example,
     * dragging adapter row 3 onto row 1 moves items[2] to items[0].
     */
    private void moveItem(int oldPosition, int newPosition) {

        if (newPosition > 0 && newPosition <= items.size()) {
            items.add(newPosition - 1, items.remove(oldPosition - 1));
            adapter.notifyItemMoved(oldPosition, newPosition);

            // A 10 ms vibration marks each step of the move.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(10);
                }
            }

            orderChanged = true;
        }
    }

    private void initViews() {

        setContentView(R.layout.register_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        // Filled according to registerType; if the extra is missing, the adapter gets a style with
        // only default values.
        HeaderStyle headerStyle = new HeaderStyle();

        final FloatingActionButton floatingAdd = findViewById(R.id.floatingAddButton);

        if (registerType != null) {

            headerStyle.title = HtmlParser.parse(registerType.title).text();

            // kind: 0 global, 1 personal, 2 special, any other a group
            switch (registerType.kind) {
                case 0:
                    headerStyle.type = 0;
                    headerStyle.color = getResources().getColor(R.color.global);
                    headerStyle.maskResId = R.drawable.header_mask_global;
                    break;

                case 1:
                    headerStyle.type = 1;
                    headerStyle.color = getResources().getColor(R.color.personal);
                    headerStyle.maskResId = R.drawable.header_mask_personal;
                    break;

                // Declared before case 2 but still only taken for kinds other than 0, 1 and 2. A
                // non-empty registerType.color is parsed as a colour string; an empty one uses the
                // group colour.
                default: {
                    headerStyle.type = 3;

                    if (!registerType.color.isEmpty()) {
                        headerStyle.color = ColorStateList.valueOf(Color
                                .parseColor(registerType.color)).getDefaultColor();
                    } else {
                        headerStyle.color = getResources().getColor(R.color.special_grupo);
                    }

                }
                break;

                case 2: {
                    headerStyle.type = 2;
                    headerStyle.color = getResources().getColor(R.color.special);
                    // For special registers, the header mask is chosen by comparing the id with
                    // the s_tri and s_bono string resources.
                    if (registerType.id.contentEquals(getString(R.string.s_tri))) {
                        headerStyle.maskResId = R.drawable.tricolor_ico;
                    } else {
                        if (registerType.id.contentEquals(getString(R.string.s_bono))) {
                            headerStyle.maskResId = R.drawable.header_mask_personal;
                        } else {
                            headerStyle.maskResId = R.drawable.header_mask_global;
                        }
                    }
                }
            }

            headerStyle.subtitle = HtmlParser.parse(registerType.description).text();

            // Only personal registers get the add button; every other kind hides it.
            if (registerType.kind == 1) {
                floatingAdd.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        openAddScreen();
                    }
                });
            } else {
                floatingAdd.hide();
            }

        }


        final RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RegisterAdapter(this, headerStyle, items);
        rv.setAdapter(adapter);

        // Drag flags 15 are UP|DOWN|LEFT|RIGHT and the swipe flag 4 is LEFT, per the
        // ItemTouchHelper constants.
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(15, 4) {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // State 0 is ACTION_STATE_IDLE, so the new order is saved once, when the drag is
                // released, rather than on every step of moveItem.
                if (actionState == 0 && orderChanged) {
                    saveOrder();
                    orderChanged = false;
                }

            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView
                    .ViewHolder target) {

                // Header and footer rows can never be dragged; they also get no movement flags
                // from getMovementFlags.
                if (source instanceof HeaderViewHolder) {
                    return false;
                } else if (source instanceof FooterViewHolder) {
                    return false;
                } else {

                    final int fromPos = source.getAdapterPosition();
                    final int toPos = target.getAdapterPosition();

                    moveItem(fromPos, toPos);
                    return true;
                }

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // Only personal registers open the delete dialog, with the header offset removed
                // from the position.
                if (registerType.kind == 1) {
                    showDeleteDialog(viewHolder.getAdapterPosition() - 1);
                }

            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                if (viewHolder instanceof HeaderViewHolder) {
                    return 0;
                } else if (viewHolder instanceof FooterViewHolder) {
                    return 0;
                } else if (viewHolder instanceof ItemViewHolder2) {
                    return super.getMovementFlags(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // only drags of anything but the header and swipes of personal registers are drawn
                if (actionState != 2 || viewHolder instanceof HeaderViewHolder) {

                    // Returning here skips super.onChildDraw, so the row is not moved on screen
                    // during a swipe of any non-personal list.
                    if (actionState != 1 || registerType.kind != 1) {
                        return;
                    }

                    View itemView = viewHolder.itemView;
                    Paint p = new Paint();

                    // a leftward swipe shows the delete background and icon
                    if (!(dX > 0)) {

                        p.setColor(getResources().getColor(R.color.global));
                        c.drawRoundRect(new RectF((float) itemView.getRight() + dX, (float) itemView.getTop() + cornerRadius, (float) itemView.getRight() - swipeWidth,
                                (float) itemView.getBottom() - cornerRadius), cornerRadius, cornerRadius, p);

                        // The delete icon is decoded and scaled again on every frame of the swipe.
                        Bitmap icon = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.delete), iconWidth, iconHeight);

                        int itemHeight = itemView.getBottom() - itemView.getTop();

                        // The icon moves with the swipe, two icon widths in from the revealed
                        // edge, and is centred vertically; for a 100 px row and a 30 px icon, the
                        // y value is top + 50 - 15 = top + 35.
                        c.drawBitmap(icon,
                                itemView.getRight() + dX + icon.getWidth() * 2,
                                itemView.getTop() + itemHeight / 2.0f - icon.getHeight() / 2.0f,
                                null);

                        // A gray strip of swipeWidth at the right edge is painted over the end of
                        // the red background.
                        p.setColor(getResources().getColor(R.color.backColorGray));
                        RectF realRect = new RectF((float) itemView.getRight() - swipeWidth, (float) itemView.getTop() + cornerRadius, (float) itemView.getRight(),
                                (float) itemView.getBottom() - cornerRadius);
                        c.drawRoundRect(realRect, (float) 10.0, (float) 10.0, p);

                    }
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(rv);

        emptyText = findViewById(R.id.textView_personal_not_list);
        emptyText.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // Posted so that the spinner is turned off after the layout has been attached.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global));
        swipeRefresh.setOnRefreshListener(this);

    }

    /**
     * Request code 8213 is matched in onActivityResult to read the new title and description.
     */
    private void openAddScreen() {
        Intent intent = new Intent(RegisterListActivity.this, AddPersonalRegisterActivity.class);
        startActivityForResult(intent, 8213);
    }

    /**
     * Runs on the task's background thread. It builds the common authentication fields, and the
     * URL suffix selects which queue head's data is added: "new" sends id, title and description,
     * and "remove" sends id and type.
     */
    private HttpResponse sendRequest(String url) {

        Map<String, String> arguments = new HashMap<>();

        arguments.put("screenname", "P" + AppSession.getInstance().user.id);
        arguments.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        arguments.put("current_timestamp", AppUtils.getCurrentTimestamp());

        // Any exception while reading the psn is ignored, and the request is sent without it.
        try {
            if (AppConfig.edition == AppUtils.Edition.PLUS) {
                arguments.put("psn", AccountManager.getInstance().getPsn());
            }
        } catch (Exception ex) {
        }

        if (url.endsWith("new")) {
            RegisterModel model = addedItems.get(0);
            arguments.put("id", model.id);
            arguments.put("titulo", model.title);
            arguments.put("descripcion", model.description);
        } else if (url.endsWith("remove")) {
            RegisterModel model = removedItems.get(0);
            arguments.put("id", model.id);
            arguments.put("tipo", String.valueOf(model.type));
        }

        return new HttpClient().post(url, arguments);

    }

    /**
     * Also passed to SyncManager as the callback, so a finished sync reloads the list with pending
     * local changes replayed.
     */
    @Override
    public void onDataChanged() {
        if (!isFinishing()) {
            loadItems(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 8213) {

            if (resultCode == RESULT_OK) {

                // The new register gets a fresh random id and this screen's kind, and it is shown
                // first before the server answers.
                final String title = data.getExtras().getString("title");
                String description = data.getExtras().getString("description");

                RegisterModel model = new RegisterModel();
                model.title = title;
                model.description = description;
                model.date = AppUtils.getCurrentDate();
                model.id = UUID.randomUUID().toString();
                model.type = registerType.kind;
                model.config.list = 1;
                items.add(0, model);

                // An item was just added, so this branch always hides the empty text.
                if (registerType.kind == 1) {
                    if (items.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                }

                addedItems.add(model);

                // The URL ending "new" makes sendRequest read this model from the head of
                // addedItems.
                RequestManager.getInstance().enqueue(new ServiceRequest(new AddTask(), "RegisterListActivity_add_"
                        + model.title, ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url) + "persona/registro/new"));

                adapter.notifyDataSetChanged();

            }
        }

        // A result for request code 7218 reloads the list from the database and replays pending
        // changes.
        if (requestCode == 7218) {
            loadItems(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initState();
        initViews();

        // A first, empty personal list triggers a sync for kind "1", and onDataChanged reloads the
        // list when that sync finishes.
        loadItems(true);

        if (registerType.kind == 1 && items.size() == 0) {
            SyncManager.getInstance().sync(this, this::onDataChanged, "1");
        }

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key event restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onRefresh() {

        // The list is reloaded at once from the database, then a sync is started. The global kind
        // 0 is synced as "2", and other kinds as themselves. The spinner is cleared right away
        // instead of waiting for the sync.
        loadItems(false);

        int type = registerType.kind == 0 ? 2 : registerType.kind;
        SyncManager.getInstance().sync(this, this::onDataChanged, String.valueOf(type));

        swipeRefresh.setRefreshing(false);

    }

}
