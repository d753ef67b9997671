/*
 * Scans barcodes with the camera, collects distinct valid codes newest-first in a list the user
 * can swipe to delete, and saves them as one register item in the local database. Each scan goes
 * from onBarcodeScanned into addBarcode, which validates it, skips duplicates, prepends it and
 * either resumes scanning or, at ten codes, submits at once. The continue button submits whatever
 * the list holds. submitBarcodes stores the codes as JSON together with the session user's cedula
 * and carnet and the current date. It then starts the upload service if it is not already running,
 * sets RESULT_OK and closes.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNinoJesus;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.BarcodeAdapter;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.BarcodeItem;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class BonoNinoJesusBarcode extends AppCompatActivity implements ScanCallback {

    private RegisterModel registerModel;
    /**
     * Pixel size of the delete icon drawn behind a swiped row, converted from dp in
     * readIntentData.
     */
    private int iconWidth;
    private int iconHeight;

    /**
     * The same list object is handed to the adapter, so every change to it must be followed by an
     * adapter notification.
     */
    private List<BarcodeItem> scannedCodes;
    private BarcodeAdapter adapter;

    // Scanner View
    private ScannerController scanner;

    /**
     * An empty label is ignored, and an invalid one shows a toast. A duplicate is not added, but
     * the list is still refreshed. Scanning resumes on every path except the tenth code, which
     * submits and closes the screen.
     */
    private void addBarcode(String packLabel) {
        // Check valid data
        if (!packLabel.isEmpty()) {
            if (AppUtils.isValidBarcode(packLabel)) {
                BarcodeItem item = new BarcodeItem();
                item.code = packLabel;
                // Duplicate detection relies on the equals behaviour of BarcodeItem, because a new
                // item is compared with those already in the list.
                if (!scannedCodes.contains(item)) {
                    scannedCodes.add(0, item);
                }
                adapter.notifyDataSetChanged();
                // Max 10 per register
                if (scannedCodes.size() == 10) {
                    submitBarcodes();
                    return;
                }
            } else {
                Toast.makeText(this, getString(R.string.not_valid_barcode), Toast.LENGTH_SHORT).show();
            }
        }
        scanner.resumeScanning();
    }

    /**
     * Can be called from the continue button with an empty list, which produces {"m":[]}.
     */
    private void submitBarcodes() {
        RegisterItem2 registerItem = new RegisterItem2();
        registerItem.registerId = registerModel.id;
        // Requires a logged-in session user, whose cedula and carnet are copied into the item.
        registerItem.cedula = Session.getInstance().user.cedula;
        registerItem.carnet = Session.getInstance().user.carnet;
        registerItem.date = AppUtils.getCurrentDate();

        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonBatches = new JSONArray();

            for (int i = 0; i < scannedCodes.size(); ++i) {
                JSONObject jsonBatch = new JSONObject();
                // Each code becomes {"c": code} inside the "m" array. For two codes A and B, the
                // result is {"m":[{"c":"B"},{"c":"A"}]}, newest first.
                jsonBatch.put("c", scannedCodes.get(i).code);
                jsonBatches.put(jsonBatch);
            }
            jsonObject.put("m", jsonBatches);
        } catch (JSONException ignored) {
        }

        registerItem.extraInfo = jsonObject.toString();
        DatabaseProvider.getInstance(this).getDao().saveRegisterItem(registerItem, 1);

        // The service is only started when UploadState reports that no upload is running, which
        // avoids a second start.
        if (!UploadState.getInstance().running) {
            startService(new Intent(BonoNinoJesusBarcode.this, uploadService.class));
        }

        Toast.makeText(BonoNinoJesusBarcode.this, getString(R.string.drug_list_add), Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the calling activity that a register item was saved.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * position comes from the swipe and is used directly as the index into scannedCodes at swipe
     * time. Refreshing the adapter on cancel redraws the swiped row back in place.
     */
    private void confirmDelete(final int position) {
        // The item is captured at swipe time. An out-of-range position, such as -1 for a row
        // without a position, becomes null, which indexOf never finds, so nothing is removed.
        final BarcodeItem swipedItem = position >= 0 && position < scannedCodes.size() ? scannedCodes.get(position) : null;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling, whether with back or with No, redraws the swiped row back in place.
                adapter.notifyDataSetChanged();
            }
        }).
                setTitle(getString(R.string.delete_title)).
                setMessage(getString(R.string.delete_barcode)).
                setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends No through the cancel listener, so both ways of declining share
                        // one path.
                        dialogInterface.cancel();
                    }
                }).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The index is looked up again because scans that arrive while the dialog
                        // is open are prepended and would shift the original position.
                        int index = scannedCodes.indexOf(swipedItem);
                        if (index >= 0) {
                            scannedCodes.remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                        // A full refresh after removal also resets any row left drawn in a swiped
                        // state.
                        adapter.notifyDataSetChanged();
                    }
                }).
                show();
    }

    private void readIntentData() {
        String registerModelId = getIntent().getStringExtra("registerModelId");
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(registerModelId);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A 25 x 30 dp icon; at density 2 this gives 50 x 60 px.
        iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, dm);
        iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);

        // Created before setupViews, which passes it to the adapter.
        scannedCodes = new ArrayList<>();
    }

    private void setupViews() {
        setContentView(R.layout.bono_nino_jesus);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back button
        ImageView backImageView = findViewById(R.id.toolbar_back);
        backImageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });

        // Continue Button
        FloatingActionButton continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                submitBarcodes();
            }
        });

        continueButton.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(this, R.color.special_salud));

        // Setup adapter before
        RecyclerView recyclerView = findViewById(R.id.rv_my_list);
        // Empty layout
        LinearLayout notMyListLayout = findViewById(R.id.not_my_list_lay);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BarcodeAdapter(this, scannedCodes, true, notMyListLayout);
        recyclerView.setAdapter(adapter);

        // Setup callback after
        ItemTouchHelper.SimpleCallback mCallback = new ItemTouchHelper.SimpleCallback
                (0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                confirmDelete(position);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Header rows cannot be swiped; every other row uses the default left swipe.
                if (viewHolder instanceof HeaderViewHolder) {
                    return 0;
                } else {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();

                    // dX is zero or negative for a left swipe, so the background is drawn only on
                    // that side.
                    if (!(dX > 0)) {
                        // Background and icon
                        paint.setColor(getResources().getColor(R.color.global));
                        // The coloured area spans from the row's right edge moved by dX up to that
                        // edge, so it widens as the row slides left.
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRoundRect(background, 0, 0, paint);
                        Bitmap icon = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.delete), iconWidth, iconHeight);
                        // Centres the icon vertically; for a row from 100 to 220 and an icon 60 px
                        // high, the top is 100 + 60 - 30 = 130.
                        float iconTop = itemView.getTop() + (itemView.getBottom() - itemView.getTop()) / 2f - icon.getHeight() / 2f;
                        // The icon sits two icon widths to the right of the revealed area's left
                        // edge.
                        c.drawBitmap(icon, itemView.getRight() + dX + 2 * icon.getWidth(), iconTop, null);
                        // Rounded corners
                        paint.setColor(getResources().getColor(R.color.backColorGray));
                        background = new RectF(itemView.getRight(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        float radius = 10;
                        c.drawRoundRect(background, radius, radius, paint);
                    }
                    // The default drawing slides the row after the background is painted, so the
                    // row covers it.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        // Swipe handling is attached only after the adapter is set.
        new ItemTouchHelper(mCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get register object
        readIntentData();
        // Without a register the scanner is never created, which is why onDestroy checks it for
        // null.
        if (registerModel == null) {
            // The register may have expired
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setupViews();
            // Needs the layout from setupViews for its container view, and this activity receives
            // its scan callbacks.
            scanner = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
            scanner.initialize();
            scanner.start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null) {
            scanner.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards pause and resume to the scanner so it follows the activity lifecycle.
        scanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are passed straight to the scanner.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.resume();
    }

    /**
     * Scan events are ignored; only finished results are handled.
     */
    @Override
    public void onScanEvent(ScanEvent scanEvent) {
    }

    @Override
    public void onBarcodeScanned(ScanResult scanResult) {
        String packLabel = scanResult.getText();
        addBarcode(packLabel);
    }
}
