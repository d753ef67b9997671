/*
 * Shows the people recorded under one register and keeps that list in step with a remote service.
 * The register is read from the local database using the id passed in the intent. On create, the
 * register and pixel sizes are loaded first. Then the toolbar, header and adapter are built around
 * the shared items list, local rows are shown unless the register's traffic setting is 1, and a
 * list request is queued. The background task posts the register id, type and sync timestamp,
 * writes the returned additions and removals to the database, stores the response date and reloads
 * the list. When the register allows it, rows can be swiped left to delete them, and the list can
 * be exported to a text file.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNinoJesus;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.HeaderStyle;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.viewholders.ItemViewHolder;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

public class BonoNinoJesusRegisterItemListActivity extends AppCompatActivity {

    /**
     * Null when no register matches the intent id; onCreate then finishes without calling
     * setupViews, reloadItems or requestItemList.
     */
    private RegisterModel registerModel;
    /**
     * Rows shown below the header, refilled in place by reloadItems; a row's adapter position is
     * its index here plus one.
     */
    private List<RegisterItem2> items;
    private RegisterItemAdapter adapter;
    /**
     * Pixel sizes for the swipe drawing, converted once from dp in initState.
     */
    private int deleteIconHeight;
    private int swipeVerticalInset;
    private int swipeBackgroundWidth;
    private int deleteIconWidth;

    /**
     * Sends the user's screen name, a token built from the user id with the "P" prefix, the
     * current time and the register's id, type and last sync timestamp. It returns the raw
     * response; it is called from the task's doInBackground.
     */
    private HttpResponse requestRegisterItems(final String serviceUrl) {
        HashMap<String, String> data = new HashMap<String, String>() {{
            put("screenname", "P" + AppSession.getInstance().user.id);
            put("token", AppUtils.generateToken(BonoNinoJesusRegisterItemListActivity.this, AppSession.getInstance().user.id, "P"));
            put("current_timestamp", AppUtils.getCurrentTimestamp());
            put("id", registerModel.id);
            put("tipo", String.valueOf(registerModel.type));
            put("timestamp", registerModel.timestamp);
        }};
        HttpClient client = new HttpClient();
        return client.post(serviceUrl, data);
    }

    /**
     * The position is an index into items, already corrected for the header row.
     */
    private void confirmDeleteItem(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BonoNinoJesusRegisterItemListActivity.this);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Redraw the list so the swiped row returns to its place
                adapter.notifyDataSetChanged();
            }
        });
        // The negative button cancels the dialog, so it runs the same cancel listener as a back
        // press and the swiped row is redrawn in place.
        dialogBuilder.setTitle(getString(R.string.delete_title)).setMessage(getString(R.string.delete_text)).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is left to the adapter, which receives the item object rather than the
                // index.
                adapter.deleteItem(items.get(position));
            }
        }).show();
    }

    /**
     * Refills the existing list object instead of replacing it, then notifies the adapter. It must
     * run after setupViews, because adapter is null before that. With no register the list stays
     * empty.
     */
    private void reloadItems() {
        items.clear();
        if (registerModel != null) {
            items.addAll(DatabaseProvider.getInstance(BonoNinoJesusRegisterItemListActivity.this).getDao().getRegisterItems(registerModel.id));
        }
        adapter.notifyDataSetChanged();
    }

    private void exportItemsToFile(String filePath) {
        // Spaces in the formatted time become underscores and colons are dropped, so the name
        // holds no ':' character.
        String fileName = AppUtils.formatDateTime(AppUtils.getCurrentDate()).replace(" ", "_").replace(":", "");
        File file = new File(filePath, registerModel.title + "_" + fileName + ".txt");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            PrintWriter fileWriter = new PrintWriter(fos);
            fileWriter.println(getString(R.string.app_name));
            fileWriter.println(AppUtils.formatDate(AppUtils.getCurrentDate()));
            fileWriter.println("Registro: " + registerModel.title);
            fileWriter.println(registerModel.description);
            fileWriter.println();
            // Numbering starts at 1. An empty name is left out, so a third item without a name is
            // written as "3. <cedula>, <date>".
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).name.isEmpty()) {
                    fileWriter.println((i+1) + ". " + items.get(i).cedula + ", " + AppUtils.formatDate(items.get(i).date));
                } else {
                    fileWriter.println((i+1) + ". " + items.get(i).cedula + ", " + items.get(i).name + ", " + AppUtils.formatDate(items.get(i).date));
                }
            }
            // Closing the writer also closes the stream. An IOException, for example when the file
            // cannot be opened, shows its message instead of the success toast.
            fileWriter.flush();
            fileWriter.close();
            fos.close();
            Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void initState() {
        items = new ArrayList<>();
        // Yields null when the extra is missing or no stored register has that id; onCreate checks
        // this.
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        // Converts dp to pixels for the current screen and truncates. At density 2.0 the four
        // values become 14, 40, 50 and 60 px.
        swipeVerticalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7F, getResources().getDisplayMetrics());
        swipeBackgroundWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, getResources().getDisplayMetrics());
        deleteIconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25F, getResources().getDisplayMetrics());
        deleteIconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, getResources().getDisplayMetrics());
    }

    /**
     * Assumes registerModel is not null, since config is read outside the null check below.
     * onCreate only calls this after its own check.
     */
    private void setupViews() {
        HeaderStyle headerStyle;
        setContentView(R.layout.register_item_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ImageView btnToolbarBack = (ImageView) findViewById(R.id.toolbar_back);
        btnToolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        headerStyle = new HeaderStyle();
        FloatingActionButton addFab = (FloatingActionButton) findViewById(R.id.floatingAddButton);
        // The add button closes this screen just like the back arrow.
        addFab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        if (registerModel != null) {
            // Only type 2 changes the header type, title, color and button tint; any other type
            // keeps the HeaderStyle defaults and only gets the subtitle.
            if (registerModel.type == 2) {
                headerStyle.type = 2;
                headerStyle.title = getString(R.string.main_special);
                headerStyle.color = getResources().getColor(R.color.special_n_jesus);
                addFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_n_jesus));
            }
            headerStyle.subtitle = registerModel.title;
        }
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RegisterItemAdapter(this, headerStyle, items, registerModel);
        rv.setAdapter(adapter);
        // Swipe deletion is attached only when the register's config sets delete_permission to 1;
        // otherwise rows cannot be swiped.
        if (registerModel.config.delete_permission == 1) {
            // No drag directions, and swipe flag 4 is ItemTouchHelper.LEFT, so only leftward
            // swipes are detected.
            ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, 4) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }
                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    final int swipeFlags = 0;
                    // Only ItemViewHolder rows can be swiped; the header and any other holder
                    // return 0 and stay fixed.
                    return viewHolder instanceof ItemViewHolder ? super.getSwipeDirs(recyclerView, viewHolder) : swipeFlags;
                }
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The adapter's first position is taken by the header
                    confirmDeleteItem(viewHolder.getAdapterPosition() - 1);
                }
                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Custom drawing runs only for ItemTouchHelper.ACTION_STATE_SWIPE (1); in
                    // other states super.onChildDraw is not called either.
                    if (actionState == 1) {
                        View itemView = viewHolder.itemView;
                        Paint p = new Paint();
                        if (!(dX > 0)) {
                            p.setColor(getResources().getColor(R.color.global));
                            Bitmap icon = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico), deleteIconWidth, deleteIconHeight);
                            // Despite its name, x is the icon's top edge, centred on the row. With
                            // a row from 100 to 300 and a 60 px icon, it is 200 - 30 = 170.
                            float x = (itemView.getTop() + (float) (itemView.getBottom() - itemView.getTop()) / 2) - (float) icon.getHeight() / 2;
                            // Despite its name, y is the icon's left edge. It follows the row as
                            // dX grows more negative, offset one icon width to the right of the
                            // row's moving edge.
                            float y = itemView.getRight() + dX + icon.getWidth();
                            c.drawBitmap(icon, y, x, null);
                            p.setColor(getResources().getColor(R.color.backColorGray));
                            // A rounded strip as wide as swipeBackgroundWidth at the row's right
                            // end, inset vertically by swipeVerticalInset. It is painted after the
                            // icon, so it covers the icon where they overlap.
                            RectF background = new RectF(
                                    (float) itemView.getRight() - swipeBackgroundWidth,
                                    (float) itemView.getTop() + swipeVerticalInset,
                                    (float) itemView.getRight(),
                                    (float) itemView.getBottom() - swipeVerticalInset);
                            c.drawRoundRect(background, 10, 10, p);
                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(rv);
        }
    }

    private void requestItemList() {
        // Fall back to a fixed base timestamp when none is stored yet
        if (registerModel.timestamp == null || registerModel.timestamp.isEmpty()) {
            registerModel.timestamp = "1427101853";
        }
        // The request key joins fixed text with the register id. The URL is what
        // requestRegisterItems receives as params[0].
        RequestManager.getInstance().enqueue(
            new ServiceRequest(new ItemListTask(),
                    "RegisterItemListActivity" + registerModel.id,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registrar/persona/list"
            )
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish() does not stop this method, so a type 2 register still reaches the reload and
        // empty checks below. A register with traffic 1 is closed instead of reloaded, and an
        // empty list after the reload also closes the screen.
        if (requestCode == 543) {
            if (registerModel.type == 2) {
                finish();
            }
            if (registerModel.config.traffic != 1) {
                reloadItems();
            } else {
                finish();
            }
            if (items.isEmpty()) {
                finish();
            }
        }
        // Result code 1 carries the chosen directory in the "selected_dir" extra, and the export
        // is written there.
        if (requestCode == 813 && resultCode == 1) {
            String path = data.getStringExtra("selected_dir");
            exportItemsToFile(path);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because setupViews hands the items list and register to the adapter and
        // reads the pixel sizes during swipes.
        initState();
        if (registerModel == null) {
            Toast.makeText(BonoNinoJesusRegisterItemListActivity.this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();
            // With traffic 1 no local rows are shown at first; the list fills only after the
            // server reply, which reloads from the database.
            if (registerModel.config.traffic != 1) {
                reloadItems();
            }
            requestItemList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 341) {
            // An empty grantResults array, as when the request is interrupted, is handled as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                adapter.onPermissionGranted();
            } else {
                Toast.makeText(this, getString(R.string.not_permission_granted), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ItemListTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return requestRegisterItems(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // Called before any checks, so it runs even when the response is rejected or fails to
            // parse.
            super.finishTask();
            // An outdated app shows the update prompt, but the response is still processed below.
            if (result.statusCode == 426) AppUtils.showUpdateRequired(BonoNinoJesusRegisterItemListActivity.this);
            final int statusOk = 200;
            // A response is processed when it has a body or the device reports a network. Among
            // those, only status 200 is parsed, and other statuses are ignored silently.
            if (!result.body.isEmpty() || AppUtils.isNetworkAvailable(BonoNinoJesusRegisterItemListActivity.this)) {
                if (result.statusCode == statusOk) {
                    try {
                        JSONObject rootJson = new JSONObject(result.body);
                        String responseDate = rootJson.getString("fecha");
                        JSONArray jsonObject = rootJson.getJSONArray("data");
                        List<RegisterItem2> itemsToBeAdded = new ArrayList<>();
                        List<RegisterItem2> itemsToBeRemoved = new ArrayList<>();
                        // Every entry is parsed before anything is written, so a JSONException
                        // leaves the database, sync date and list unchanged.
                        for (int i = 0; i < jsonObject.length(); i++) {
                            RegisterItem2 item = new RegisterItem2();
                            int includeItemInList = 1;
                            JSONObject itemJson = jsonObject.getJSONObject(i);
                            item.registerId = registerModel.id;
                            item.type = registerModel.type;
                            item.date = itemJson.getString("f");
                            item.name = itemJson.getString("nombres");
                            item.cedula = itemJson.getString("cedula");
                            int itemState = itemJson.getInt("op");
                            // "op" 1 adds the row and 0 removes it; any other value is dropped.
                            // For ops [1, 0, 2], one row is inserted, one is deleted and the third
                            // is ignored.
                            if (itemState == includeItemInList) {
                                itemsToBeAdded.add(item);
                            } else if (itemState == 0) {
                                itemsToBeRemoved.add(item);
                            }
                        }
                        if (itemsToBeAdded.size() > 0) {
                            DatabaseProvider.getInstance(BonoNinoJesusRegisterItemListActivity.this).getDao().insertRegisterItems(itemsToBeAdded);
                        }
                        if (itemsToBeRemoved.size() > 0) {
                            DatabaseProvider.getInstance(BonoNinoJesusRegisterItemListActivity.this).getDao().deleteRegisterItems(itemsToBeRemoved);
                        }
                        // The sync date is stored even when "data" is empty, so the next request
                        // sends the server's "fecha" value.
                        DatabaseProvider.getInstance(BonoNinoJesusRegisterItemListActivity.this).getDao().updateRegisterSyncDate(registerModel.id, responseDate);
                        reloadItems();
                    } catch (JSONException e) {
                        Toast.makeText(BonoNinoJesusRegisterItemListActivity.this, getString(R.string.service_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
