/*
 * Lists the stored items of one register model, found by the "registerModelId" intent extra, in a
 * RecyclerView with a colored header, a toolbar search box and optional swipe actions. onCreate
 * runs initState to load the model and pixel sizes, then setupViews to build the toolbar, header
 * style, adapter and swipe helper and to post a first reload from the database. Pull-to-refresh
 * enqueues a ListFetchTask through RequestManager; its background step posts the user's screen
 * name, token and last sync key, and its result step writes inserts and deletes to the database,
 * saves the new sync key and reloads the list. The items list is shared with the adapter and with
 * the dialogs, which index into it, so it is refilled in place.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.general;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.RegisterItemAdapter;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import icons.drawable.core.IconDrawable;
import thirdparty.html.HtmlParser;

/**
 * Implements OnRefreshListener so the swipe-refresh gesture calls onRefresh, which is registered
 * at the end of setupViews.
 */
public class TrafficGeneralListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Created once in initState and never reassigned; reloadItems clears and refills it, and the
     * dialogs look items up in it by adapter position minus one.
     */
    private List<RegisterItem2> items;
    /**
     * Null when no model matches the intent id; onCreate then finishes before any view or adapter
     * is created.
     */
    private RegisterModel registerModel;
    private RegisterItemAdapter adapter;
    /**
     * Pixel sizes converted from dp in initState: actionInset trims the swipe background top and
     * bottom, actionWidth is that background's width, and iconWidth by iconHeight is the size the
     * swipe icons are scaled to.
     */
    private int actionInset, actionWidth, iconWidth, iconHeight;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchEdit;
    private ImageView closeSearchIcon, searchIcon;
    private InputMethodManager inputMethodManager;


    /**
     * Must run before setupViews, which reads registerModel and the pixel sizes. Each dp value is
     * cast to int, so fractions are dropped: 7 dp at density 1.5 gives 10.5 and is stored as 10.
     */
    private void initState(){
        items = new ArrayList<>();
        // The stored model is looked up by the id passed in the "registerModelId" extra; onCreate
        // checks the result for null.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        actionInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        actionWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());
    }


    private void setupViews(){
        // The layout has to be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.register_item_list);

        // Kept in a field so the search open and hideSearch paths can show and hide the keyboard
        // for searchEdit.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        closeSearchIcon = findViewById(R.id.imageView_search_close);
        IconDrawable closeSearchIcon1 = new IconDrawable(this);
        closeSearchIcon1.setIcon(IconResources.Icon.ic_close);
        closeSearchIcon1.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        closeSearchIcon1.setSizeDp(20);
        closeSearchIcon.setImageDrawable(closeSearchIcon1);

        searchEdit = findViewById(R.id.edt_searView);

        searchIcon = findViewById(R.id.imageView_search);
        IconDrawable searchIcon1 = new IconDrawable(this);
        searchIcon1.setIcon(IconResources.Icon.ic_search);
        searchIcon1.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        searchIcon1.setSizeDp(20);
        searchIcon.setImageDrawable(searchIcon1);

        // Opening search swaps the search icon for the close icon and hides the toolbar image.
        // Setting empty text triggers afterTextChanged with length 0, which clears any earlier
        // filter.
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                closeSearchIcon.setVisibility(View.VISIBLE);
                searchEdit.setText("");
                searchEdit.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            }
        });
        closeSearchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering starts at the third character, and an empty box clears it; lengths 1
                // and 2 leave the current filter as it was. For example, typing "abc" filters on
                // "abc", and deleting back to "ab" keeps that filter until the box is empty.
                if (s.length() > 2) {
                    adapter.filter(s.toString());
                    adapter.notifyDataSetChanged();
                } else if (s.length() == 0) {
                    adapter.clearFilter();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Search starts closed; hideSearch treats a visible search icon as the closed state and
        // does nothing then.
        searchIcon.setVisibility(View.VISIBLE);

        // The toolbar becomes the action bar, and the empty title keeps the default activity title
        // from showing on it.
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("");

        ImageView backIcon = findViewById(R.id.toolbar_back);
        IconDrawable backIcon1 = new IconDrawable(this);
        backIcon1.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon1.setColor(getResources().getColor(R.color.textColor));
        backIcon1.setSizeDp(36);
        backIcon.setImageDrawable(backIcon1);
        // Search is closed first so the keyboard is hidden before the activity finishes.
        backIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
                finish();
            }
        });
        // Filled by the type switch below and handed to the adapter, which receives it together
        // with items and the model.
        HeaderStyle headerStyle = new HeaderStyle();
        FloatingActionButton floatingAddButton = findViewById(R.id.floatingAddButton);
        IconDrawable floatingAddButton1 = new IconDrawable(this);
        floatingAddButton1.setIcon(IconResources.Icon.ic_plus);
        floatingAddButton1.setColor(getResources().getColor(R.color.white));
        floatingAddButton1.setSizeDp(36);
        floatingAddButton.setImageDrawable(floatingAddButton1);
        floatingAddButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideSearch();
                finish();
            }
        });


        // config.ce set to 1 hides the add button; the swipe helper below also needs config.ce to
        // be 0.
        if(registerModel.config.ce == 1){
            floatingAddButton.hide();
        }

        if(registerModel != null){
            ColorStateList color;
            // The type picks the default color and header mask: 0 uses global with the global
            // mask, 1 uses personal with the personal mask, 2 uses special with no mask, and any
            // other value uses special_grupo, also with no mask and header type 2. A non-empty
            // config.cp is parsed with Color.parseColor and replaces the default color, and
            // maskResId is then not set. For example, type 1 with cp "#336699" gives header type
            // 1, that color and no mask assignment. cp must be a string that Color.parseColor
            // accepts.
            switch (registerModel.type){
                case 0:
                    headerStyle.type = 0;
                    headerStyle.title = getString(R.string.last_register);
                    if (registerModel.config.cp.isEmpty()) {
                        headerStyle.color = getResources().getColor(R.color.global);
                        headerStyle.maskResId = R.drawable.header_mask_global;
                        color = ContextCompat.getColorStateList(this, R.color.global);
                    }
                    else{
                        color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = color.getDefaultColor();
                    }
                    break;
                case 1:
                    headerStyle.type = 1;
                    headerStyle.title = getString(R.string.last_register);
                    if (registerModel.config.cp.isEmpty()) {
                        headerStyle.color = getResources().getColor(R.color.personal);
                        headerStyle.maskResId = R.drawable.header_mask_personal;
                        color = ContextCompat.getColorStateList(this, R.color.personal);
                    }
                    else{
                        color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = color.getDefaultColor();
                    }
                    break;
                case 2:
                    headerStyle.type = 2;
                    headerStyle.title = getString(R.string.last_register);
                    if (registerModel.config.cp.isEmpty()) {
                        headerStyle.color = getResources().getColor(R.color.special);
                        headerStyle.maskResId = 0;
                        color = ContextCompat.getColorStateList(this, R.color.special);
                    }
                    else{
                        color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = color.getDefaultColor();
                    }
                    break;
                default:
                    headerStyle.type = 2;
                    headerStyle.title = getString(R.string.last_register);
                    if (registerModel.config.cp.isEmpty()) {
                        headerStyle.color = getResources().getColor(R.color.special_grupo);
                        headerStyle.maskResId = 0;
                        color = ContextCompat.getColorStateList(this, R.color.special_grupo);
                    }
                    else{
                        color = ColorStateList.valueOf(Color.parseColor(registerModel.config.cp));
                        headerStyle.color = color.getDefaultColor();
                    }
                    break;
            }
            // Every branch of the switch assigns color, so the button tint always matches the
            // header color.
            floatingAddButton.setBackgroundTintList(color);
            // The model date is parsed as HTML and only its text is kept, so markup tags do not
            // appear in the subtitle.
            headerStyle.subtitle = HtmlParser.parse(registerModel.date).text();
        }

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RegisterItemAdapter(this,headerStyle, items, registerModel);
        recyclerView.setAdapter(adapter);

        // Swiping is enabled only when deleting or confirming is permitted and config.ce is 0. For
        // example, delete_permission 1, confirmation 0 and ce 0 attaches the helper, but a right
        // swipe then reaches the else branch in onSwiped.
        if ((registerModel.config.delete_permission == 1 || registerModel.config.confirmation == 1) && registerModel.config.ce == 0) {
            // Drag directions are 0, so rows cannot be moved; left and right swipes are tracked.
            ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // Adapter positions are shifted by one because of the header row
                    if (direction == ItemTouchHelper.LEFT && registerModel.config.delete_permission == 1) {
                        showDeleteDialog(viewHolder.getAdapterPosition() - 1);
                    }else if (direction == ItemTouchHelper.RIGHT && registerModel.config.confirmation == 1) {
                        showConfirmDialog(viewHolder.getAdapterPosition() - 1);
                    } else {
                        // A swipe in a direction that is not permitted is undone by rebinding
                        // every row, which puts the swiped row back in place.
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Only ItemViewHolder rows can be swiped; the header row and any other holder
                    // type return 0, meaning no swipe directions.
                    if (viewHolder instanceof ItemViewHolder) {
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }
                    return 0;
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Custom drawing is done only while a row is being swiped; other action states
                    // do not draw here.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;
                        Paint paint = new Paint();
                        // A right swipe (dX above 0) draws the confirm icon behind the row. Its x
                        // is left + dX − 2 × icon width: with left 0, dX 200 and a 36 px icon the
                        // x is 128. Its y is top + half the row height − half the icon height,
                        // which centers it. The rounded background spans x 0 to actionWidth, inset
                        // by actionInset at top and bottom, with a corner radius of 10.
                        if (dX > 0 && registerModel.config.confirmation == 1) {
                            paint.setColor(getResources().getColor(R.color.special));
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_confirm_ico);
                            Bitmap resized = AppUtils.scaleBitmap(icon, iconWidth, iconHeight);
                            float height = (itemView.getBottom() - itemView.getTop()) / 2f;
                            c.drawBitmap(resized, (float) itemView.getLeft() + dX - resized.getWidth() * 2, (float) itemView.getTop() + height - resized.getHeight() / 2f, null);
                            paint.setColor(getResources().getColor(R.color.backColorGray));
                            RectF background = new RectF(0f, (float) itemView.getTop() + actionInset, actionWidth, (float) itemView.getBottom() - actionInset);
                            c.drawRoundRect(background, 10, 10, paint);
                        } else if (dX < 0 && registerModel.config.delete_permission == 1) {
                            paint.setColor(getResources().getColor(R.color.global));
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico);
                            Bitmap resized = AppUtils.scaleBitmap(icon, iconWidth, iconHeight);
                            float height = (itemView.getBottom() - itemView.getTop()) / 2f;
                            c.drawBitmap(resized, (float) itemView.getRight() + dX + resized.getWidth(), (float) itemView.getTop() + height - resized.getHeight() / 2f, null);
                            paint.setColor(getResources().getColor(R.color.backColorGray));
                            RectF background = new RectF((float) itemView.getRight() - actionWidth, (float) itemView.getTop() + actionInset, (float) itemView.getRight(), (float) itemView.getBottom() - actionInset);
                            c.drawRoundRect(background, 10, 10, paint);
                        } else {
                            // Returning without calling super leaves the row untranslated, so a
                            // swipe in a direction that is not permitted does not move it on
                            // screen.
                            return;
                        }
                        // The superclass translates the row by dX, which uncovers the icon and
                        // background drawn above.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }

            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // Posting waits until the layout is attached, so the refresh spinner can show while items
        // are read from the database. This runs in addition to the reloadItems call in onCreate.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                reloadItems();
            }
        });

        // All four spinner colors are the same, either from config.cp or the global color, so the
        // spinner never changes color.
        if(!registerModel.config.cp.isEmpty()){
            swipeRefresh.setColorSchemeColors(
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor(),
                    ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)).getDefaultColor());
        }
        else{
            swipeRefresh.setColorSchemeColors(
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global),
                    getResources().getColor(R.color.global));
        }

        swipeRefresh.setOnRefreshListener(this);
    }


    /**
     * Clears items and, when a model is set, reloads its stored items, keeping at most the first
     * 20. For example, 35 stored items show 20, 7 show all 7, and 0 shows a message and finishes
     * the activity. The spinner is stopped on every path.
     */
    private void reloadItems(){
        items.clear();

        if (registerModel != null) {
            List<RegisterItem2> list = DatabaseProvider.getInstance(TrafficGeneralListActivity.this).getDao().getRegisterItems(registerModel.id);
            int n = list.size();
            if (n == 0) {
                AppUtils.showMessage(TrafficGeneralListActivity.this, getString(R.string.not_last_register));
                finish();
            } else {
                // The cap on the list size: n above 20 gives 20, otherwise n.
                int limit = n > 20 ? 20 : n;
                items.addAll(list.subList(0, limit));
                adapter.notifyDataSetChanged();
            }
        }
        else {
            adapter.notifyDataSetChanged();
        }

        swipeRefresh.setRefreshing(false);
    }


    /**
     * Builds and enqueues a background request; nothing is returned here, and the result is
     * handled later in ListFetchTask.onPostExecute.
     */
    private void fetchFromServer(){
        // A null or empty timestamp on the model is replaced with a fixed value before the request
        // is built.
        if (registerModel.timestamp == null || registerModel.timestamp.isEmpty()) {
            registerModel.timestamp = "1427101853";
        }
        String url = getResources().getString(R.string.service_url) + "registrar/generico/list";
        // The tag combines a fixed prefix with the model id, so each register model gets its own
        // tag.
        String tag = "TrafficListActivity" + registerModel.id;

        ServiceRequest request = new ServiceRequest(new ListFetchTask(), tag, ServiceRequest.RequestPriority.MEDIUM, url);
        RequestManager.getInstance().enqueue(request);
    }


    /**
     * Posts the form parameters for the list request and returns the HttpResponse;
     * ListFetchTask.doInBackground calls it with the URL in args[0]. For example, a user id of 57
     * gives the screenname "P57", and the token is generated from the same id with the "P" prefix.
     */
    private HttpResponse sendRequest(String url){
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("rid", registerModel.id);
        params.put("tipo", String.valueOf(registerModel.type));

        // The sync key is the "fs" value that onPostExecute saved after the last successful fetch;
        // while none is stored, the empty string is sent as "1".
        String fsKey = DatabaseProvider.getInstance(TrafficGeneralListActivity.this).getDao().getRegisterSyncDate(registerModel.id);
        params.put("t", fsKey.isEmpty() ? "1" : fsKey);

        HttpClient httpClient = new HttpClient();

        return httpClient.post(url, params);
    }

    /**
     * Splits the fetch into doInBackground, which only calls sendRequest, and onPostExecute, which
     * validates the response, updates the database and refreshes the list.
     */
    private class ListFetchTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... args) {
            return sendRequest(args[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask is called first, so it also runs on the paths below that return early or
            // only stop the spinner.
            super.finishTask();
            // 426: the app version must be updated
            if (response.statusCode == 426) {
                swipeRefresh.setRefreshing(false);
                AppUtils.showUpdateRequired(TrafficGeneralListActivity.this);
            }
            // The response is handled when the body is non-empty or the network is reachable;
            // otherwise only the spinner stops. Any status other than 200 then stops the spinner
            // and returns, so a 426 with a body shows the update prompt and then leaves here
            // without database changes.
            if (!response.body.isEmpty() || AppUtils.isNetworkAvailable(TrafficGeneralListActivity.this)) {
                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                try {
                    // The body needs an "fs" string and a "data" array. If either is missing, a
                    // JSONException goes to the catch below, and because every database write
                    // comes after the loop, nothing is written.
                    JSONObject bodyObject = new JSONObject(response.body);

                    String fs = bodyObject.getString("fs");
                    JSONArray dataObject = bodyObject.getJSONArray("data");

                    List<RegisterItem2> insertList = new ArrayList<>();
                    List<RegisterItem2> deleteList = new ArrayList<>();

                    // Each entry must have "f", "id", "d" and "op"; if one is missing in any
                    // entry, the whole batch is abandoned before any write.
                    for(int i = 0; i < dataObject.length(); i++){
                        RegisterItem2 item = new RegisterItem2();
                        JSONObject jsonItem = dataObject.getJSONObject(i);
                        // The register id and type come from the current model, not from the JSON
                        // entry.
                        item.registerId = registerModel.id;
                        item.type = registerModel.type;
                        item.date = jsonItem.getString("f");
                        item.cedula = jsonItem.getString("id");
                        item.extraInfo = jsonItem.getString("d");

                        // Optional extra values; a malformed "a" entry is ignored
                        try {
                            // The "a" field holds a JSON object encoded as a string, so it is read
                            // as a string and parsed a second time.
                            JSONObject additionalValues = new JSONObject(jsonItem.getString("a"));
                            if (additionalValues.has("i")) {
                                item.name = additionalValues.getString("i");
                            }
                            if (additionalValues.has("t")) {
                                item.carnet = additionalValues.getString("t");
                            }
                        } catch (Exception ignored) {
                        }

                        // Optional fields are copied only when present; otherwise the values the
                        // RegisterItem2 constructor set are kept.
                        if(jsonItem.has("vv")){
                            item.vv = jsonItem.getInt("vv");
                        }

                        if(jsonItem.has("co")){
                            // A "co" value of 1 maps to priority 2, and any other value maps
                            // to 0. If "co" is absent, the item's default is kept.
                            int confirmationFlag = jsonItem.getInt("co");
                            if(confirmationFlag == 1){
                                item.priority = 2;
                            }
                            else{
                                item.priority = 0;
                            }
                        }

                        if(jsonItem.has("cp")){
                            item.cp = jsonItem.getString("cp");
                        }

                        if(jsonItem.has("cf")){
                            item.cf = jsonItem.getString("cf");
                        }

                        if(jsonItem.has("mid")){
                            item.mid = jsonItem.getInt("mid");
                        }

                        // op 1: insert or update, op 0: delete
                        int op = jsonItem.getInt("op");
                        // Any op value other than 1 or 0 (for example 2) adds the item to neither
                        // list, so it is ignored.
                        if(op == 1){
                            insertList.add(item);
                        }
                        else if(op == 0){
                            deleteList.add(item);
                        }
                    }

                    // Each DAO call is skipped when its list is empty; inserts are applied before
                    // deletes.
                    if(insertList.size() > 0) {
                        DatabaseProvider.getInstance(TrafficGeneralListActivity.this).getDao().insertRegisterItems(insertList);
                    }

                    if(deleteList.size() > 0){
                        DatabaseProvider.getInstance(TrafficGeneralListActivity.this).getDao().deleteRegisterItems(deleteList);
                    }

                    // The new sync key is saved only after both writes, so the next sendRequest
                    // sends it as "t".
                    DatabaseProvider.getInstance(TrafficGeneralListActivity.this).getDao().updateRegisterSyncDate(registerModel.id, fs);

                    // Rereads the database so the list shows the applied changes, again capped at
                    // 20 items.
                    reloadItems();
                    swipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    // On a parse error only the spinner stops; the saved sync key is unchanged, so
                    // the next fetch sends the old key again.
                    swipeRefresh.setRefreshing(false);
                    e.getMessage();
                }
            }
            else{
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * position is the adapter position minus one, which is an index into items. Choosing No calls
     * cancel, which fires the cancel listener, as does backing out; the listener rebinds the rows
     * so the swiped row returns. Yes passes the item object to the adapter.
     */
    private void showDeleteDialog(int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(TrafficGeneralListActivity.this);
        builder.setOnCancelListener((dialog) -> adapter.notifyDataSetChanged());
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_text));
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.yes, (dialog, which) -> adapter.deleteItem(items.get(position)));
        builder.show();
    }

    /**
     * Works like showDeleteDialog, except that Yes passes the index itself to adapter.confirmItem
     * rather than the item.
     */
    private void showConfirmDialog(int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(TrafficGeneralListActivity.this);
        builder.setOnCancelListener((dialog) -> adapter.notifyDataSetChanged());
        builder.setTitle(getString(R.string.confirmacion_title));
        builder.setMessage(getString(R.string.confirmacion_text));
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.yes, (dialog, which) -> adapter.confirmItem(position));
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();

        if(registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            setupViews();
            reloadItems();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onRefresh() {
        fetchFromServer();
        reloadItems();
        if (searchEdit.getVisibility() == View.VISIBLE) {
            String searchText = searchEdit.getText().toString();
            if (searchText.length() > 0) {
                adapter.filter(searchText);
                adapter.notifyDataSetChanged();
            }
        }
        // The spinner stops here right away, while the enqueued fetch may still be pending.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Acts only when search is open, meaning the search icon is hidden. It restores the toolbar
     * image, hides the keyboard and clears the adapter filter; any exception thrown along the way
     * is swallowed.
     */
    private void hideSearch() {
        try {
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                closeSearchIcon.setVisibility(View.GONE);
                searchEdit.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                adapter.clearFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {

        }
    }
}
