/*
 * Shows the people registered under one register, found by the "registerModelId" intent extra, in
 * a list with a header row. onCreate runs initData, then setupViews, then shows the local rows
 * (unless config.traffic is 1), then enqueues a server fetch. FetchItemsTask posts the register's
 * id, type and timestamp, applies the returned inserts and deletes to the local database, stores
 * the sync date and reloads the list. The items list is the same instance held by the adapter, so
 * it is changed in place and followed by notifyDataSetChanged. Swipe-left deletion with a
 * confirmation dialog exists only when the register's config allows it, and the list can be
 * written to a text file through an activity result.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoJuguete;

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

import androidx.annotation.NonNull;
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
import java.util.Map;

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

public class BonoJugueteRegisterItemListActivity extends AppCompatActivity {

    /**
     * Pixel size the delete icon is scaled to in onChildDraw, converted from dp in initData.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * Pixel inset removed from the top and bottom of the gray swipe background.
     */
    private int insetPx;
    /**
     * Pixel width of the gray strip drawn at the row's right edge while swiping.
     */
    private int swipeWidthPx;
    /**
     * Same list object the adapter receives in setupViews; reloadItems clears and refills it
     * rather than replacing it, so the adapter keeps seeing current rows.
     */
    private List<RegisterItem2> items;
    /**
     * Null when the DAO finds no register for the extra; onCreate then treats the register as
     * expired and closes before any view is built.
     */
    private RegisterModel registerModel;
    private RegisterItemAdapter adapter;

    // region Initialization
    // -----------------------------------------------------------------------------------------

    /**
     * Initializes member variables such as items list, register model, and layout dimensions.
     */
    private void initData() {
        // Created here, before setupViews, because the adapter is built around this exact
        // instance.
        items = new ArrayList<>();

        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));

        // applyDimension turns dp into pixels using the display density; at density 2.0, 7 dp
        // gives 14 px, and the int cast drops any fraction.
        insetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        swipeWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    }
    // endregion Initialization

    // region UI Setup
    // -----------------------------------------------------------------------------------------

    /**
     * Configures UI components, toolbar, list, and add button.
     */
    private void setupViews() {
        setContentView(R.layout.register_item_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Empty title, so the toolbar shows no text of its own; the header style passed to the
        // adapter carries the register's title and subtitle.
        setTitle("");
        ((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        HeaderStyle headerStyle = new HeaderStyle();
        FloatingActionButton floatingActionButton = findViewById(R.id.floatingAddButton);
        // The add button only closes this screen, returning to whichever screen opened it.
        floatingActionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        if (registerModel != null) {
            // Only type 2 gets the special title, color and button tint; other types keep
            // HeaderStyle's defaults and just receive the subtitle.
            if (registerModel.type == 2) {
                headerStyle.type = 2;
                headerStyle.title = getString(R.string.main_special);
                headerStyle.color = getResources().getColor(R.color.special_juguete);

                floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_juguete));
            }
            headerStyle.subtitle = registerModel.title;
        }

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RegisterItemAdapter(this, headerStyle, items, registerModel);
        recyclerView.setAdapter(adapter);

        // When delete_permission is not 1 no ItemTouchHelper is attached, so rows cannot be swiped
        // at all.
        if (registerModel.config.delete_permission == 1) {
            // Zero drag directions and LEFT as the only swipe direction: rows can be swiped left
            // but never dragged.
            ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

                @Override
                public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Only ItemViewHolder rows may be swiped; the header and any other row type
                    // return 0, which disables swiping for them.
                    if (viewHolder instanceof ItemViewHolder)
                        return super.getSwipeDirs(recyclerView, viewHolder);

                    return 0;
                }

                @Override
                public void onChildDraw(Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Both the custom background and the default row translation run only in the
                    // swipe state.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;
                        Paint paint = new Paint();
                        // Covers dX of zero or less, that is, a row moving left or at rest.
                        if (!(dX > 0)) {
                            paint.setColor(getResources().getColor(R.color.global));
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_ico);
                            bitmap = AppUtils.scaleBitmap(bitmap, iconWidth, iconHeight);
                            // Half the row height, used to centre the icon vertically: for a row
                            // from top 100 to bottom 300 with a 60 px icon, y = 100 + 100 − 30 =
                            // 170.
                            float paddingVertical = (itemView.getBottom() - itemView.getTop()) / 2.0F;
                            // The icon's x follows the row's moving right edge: with right 1000,
                            // dX −200 and icon width 50, it is drawn at 850.
                            c.drawBitmap(bitmap, itemView.getRight() + dX + bitmap.getWidth(), itemView.getTop() + paddingVertical - (float) bitmap.getHeight() / 2, null);
                            paint.setColor(getResources().getColor(R.color.backColorGray));
                            // A rounded gray strip swipeWidthPx wide, flush with the row's right
                            // edge and shortened by insetPx at top and bottom.
                            RectF background = new RectF((float) itemView.getRight() - swipeWidthPx, itemView.getTop() + insetPx, itemView.getRight(), itemView.getBottom() - insetPx);
                            c.drawRoundRect(background, 10, 10, paint);
                        }

                        // Called after the background is painted, so the translated row is drawn
                        // over it.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewTarget) {
                    // Returning false means no move is ever accepted.
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                    // the first adapter position is the header
                    confirmDelete(viewHolder.getAdapterPosition() - 1);
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }
    // endregion UI Setup

    // region Data Loading & API Call
    // -----------------------------------------------------------------------------------------

    /**
     * Sends the API request for fetching item list data.
     *
     * @param url API endpoint
     * @return HttpResponse containing server response
     */
    private HttpResponse buildAndSendRequest(String url) {
        // Form fields for the list request; with user id 42 the screenname is "P42", and the token
        // is generated from the same id and prefix.
        Map<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerModel.id);
        params.put("tipo", String.valueOf(registerModel.type));
        // Sends the model's stored timestamp, which fetchItemList replaces with a fixed fallback
        // when it is null or empty.
        params.put("timestamp", registerModel.timestamp);

        // The post runs on the calling thread; its only caller is FetchItemsTask.doInBackground.
        return new HttpClient().post(url, params);
    }

    /**
     * Reloads items from local database into the adapter.
     */
    private void reloadItems() {
        // Cleared even when registerModel is null, so the list then shows only the header.
        items.clear();
        if (registerModel != null) {
            items.addAll(DatabaseProvider.getInstance(this).getDao().getRegisterItems(registerModel.id));
        }
        // A full refresh, because the whole content was replaced.
        adapter.notifyDataSetChanged();
    }
    // endregion Data Loading & API Call

    // region Delete Operation
    // -----------------------------------------------------------------------------------------

    /**
     * Shows confirmation dialog and removes item from adapter when confirmed.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Runs when the dialog is cancelled, including through the "no" button's cancel(), so the
        // swiped row is redrawn back in place; the "yes" path leaves the refresh to
        // adapter.deleteItem.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });

        alertDialogBuilder.setTitle(getString(R.string.delete_title));
        alertDialogBuilder.setMessage(getString(R.string.delete_text));
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // position is the items index computed at swipe time, that is, the adapter
                // position minus the header.
                adapter.deleteItem(items.get(position));
            }
        });

        alertDialogBuilder.show();
    }
    // endregion Delete Operation

    // region Export Operation
    // -----------------------------------------------------------------------------------------

    /**
     * Exports register data into a formatted text file.
     */
    private void exportToFile(String path) {
        // Builds a file-name-safe stamp: spaces become underscores and colons are removed, so
        // "10:30:15" becomes "103015".
        String timestamp = AppUtils.formatDateTime(AppUtils.getCurrentDate())
                .replace(" ", "_")
                .replace(":", "");

        // The file lands in the chosen directory as title_stamp.txt.
        File exportFile = new File(path,
                registerModel.title + "_" + timestamp + ".txt");

        try {
            FileOutputStream fos = new FileOutputStream(exportFile);
            PrintWriter pw = new PrintWriter(fos);

            // Layout: app name, today's date, register title, description, a blank line, then one
            // numbered line per item.
            pw.println(getString(R.string.app_name));
            pw.println(AppUtils.formatDate(AppUtils.getCurrentDate()));
            pw.println("Registro: " + registerModel.title);
            pw.println(registerModel.description);
            pw.println();

            for (int i = 0; i < items.size(); i++) {
                // Rows with an empty name leave it out, giving "1. cedula, date" instead of "1.
                // cedula, name, date".
                if (items.get(i).name.isEmpty())
                    pw.println((i + 1) + ". " + items.get(i).cedula + ", " + AppUtils.formatDate(items.get(i).date));
                else
                    pw.println((i + 1) + ". " + items.get(i).cedula + ", " +
                            items.get(i).name + ", " +
                            AppUtils.formatDate(items.get(i).date));
            }

            // Flush before closing, so buffered lines reach the file before success is reported.
            pw.flush();
            pw.close();
            fos.close();

            AppUtils.showMessage(this, getString(R.string.save_success));

        } catch (IOException e) {
            // On failure the exception text itself is shown to the user.
            AppUtils.showMessage(this, e.toString());
        }
    }
    // endregion Export Operation

    // region Service Communication
    // -----------------------------------------------------------------------------------------

    private void fetchItemList() {
        if (registerModel.timestamp == null || registerModel.timestamp.isEmpty()) {
            registerModel.timestamp = "1427101853";
        }

        FetchItemsTask fetchItemsTask = new FetchItemsTask();
        // The request id joins the screen name with the register id, one per register.
        String requestId = "RegisterItemListActivity" + registerModel.id;
        // Endpoint is the service_url resource followed by the list path.
        String url = getResources().getString(R.string.service_url) + "registrar/persona/list";

        ServiceRequest request =
                new ServiceRequest(fetchItemsTask, requestId,
                        ServiceRequest.RequestPriority.MEDIUM, url);

        RequestManager.getInstance().enqueue(request);
    }

    private class FetchItemsTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildAndSendRequest(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // The task is marked finished with its manager before the response is handled.
            super.finishTask();

            // A 426 status shows the update prompt; handling then continues, but only a 200 status
            // is parsed.
            if (response.statusCode == 426) {
                AppUtils.showUpdateRequired(BonoJugueteRegisterItemListActivity.this);
            }

            // Processing needs either a non-empty body or an available network; otherwise the
            // response is ignored.
            if (!response.body.isEmpty() || AppUtils.isNetworkAvailable(BonoJugueteRegisterItemListActivity.this)) {
                if (response.statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(response.body);
                        // The response must hold "fecha" and "data"; a missing key throws
                        // JSONException and shows the service error message.
                        String fetchDateTime = json.getString("fecha");
                        JSONArray jsonArray = json.getJSONArray("data");

                        List<RegisterItem2> toInsert =
                                new ArrayList<>();

                        List<RegisterItem2> toDelete =
                                new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            RegisterItem2 registerItem = new RegisterItem2();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            registerItem.registerId = registerModel.id;
                            registerItem.type = registerModel.type;
                            registerItem.date = jsonObject.getString("f"); //FECHA
                            registerItem.name = jsonObject.getString("nombres"); //NOMBRE
                            registerItem.cedula = jsonObject.getString("cedula"); //CEDULA

                            // op 1 marks a row to insert and op 0 a row to delete; any other value
                            // is skipped.
                            int op = jsonObject.getInt("op");
                            if (op == 1)
                                toInsert.add(registerItem);
                            else if (op == 0)
                                toDelete.add(registerItem);
                        }

                        // Database calls are skipped when a list is empty.
                        if (toInsert.size() > 0)
                            DatabaseProvider.getInstance(BonoJugueteRegisterItemListActivity.this).getDao().insertRegisterItems(toInsert);

                        if (toDelete.size() > 0)
                            DatabaseProvider.getInstance(BonoJugueteRegisterItemListActivity.this).getDao().deleteRegisterItems(toDelete);

                        // The sync date is saved after every successfully parsed 200 response,
                        // even with no changes.
                        DatabaseProvider.getInstance(BonoJugueteRegisterItemListActivity.this)
                                .getDao().updateRegisterSyncDate(registerModel.id, fetchDateTime);

                        // Rereads the database so the list shows the merged result; this runs even
                        // when traffic is 1, where onCreate skipped the local load.
                        reloadItems();

                    } catch (JSONException e) {
                        AppUtils.showMessage(BonoJugueteRegisterItemListActivity.this, getString(R.string.service_error));
                    }
                }
            }
        }
    }
    // endregion Service Communication

    // region Activity Result
    // -----------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After request 543, a type 2 register or one with traffic 1 closes the screen; otherwise
        // the list is reloaded and the screen closes if it came back empty.
        if (requestCode == 543) {
            if (registerModel.type == 2)
                finish();

            if (registerModel.config.traffic != 1)
                reloadItems();
            else
                finish();

            if (items.isEmpty())
                finish();

        }

        // Request 813 with result code 1 carries the target directory in "selected_dir".
        if (requestCode == 813 && resultCode == 1) {
            exportToFile(data.getStringExtra("selected_dir"));
        }
    }
    // endregion Activity Result

    // region Lifecycle
    // -----------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();

        // Stops before setupViews, which reads registerModel's fields.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupViews();

        // With traffic not 1, the stored rows appear at once, before the server fetch returns.
        if (registerModel.config.traffic != 1)
            reloadItems();

        // Enqueued on every creation, so each visit syncs with the server.
        fetchItemList();
    }
    // endregion Lifecycle

    // region Permissions
    // -----------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 341 is handled, and only the first grant result is checked; an empty result
        // array counts as denied.
        if (requestCode == 341) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                adapter.onPermissionGranted();
            } else {
                AppUtils.showMessage(this, getString(R.string.not_permission_granted));
            }
        }
    }
    // endregion Permissions
}
