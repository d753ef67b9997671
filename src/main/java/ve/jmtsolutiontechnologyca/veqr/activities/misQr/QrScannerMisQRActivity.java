/*
 * Runs a camera scanner screen that turns a scanned or hand-typed code into a stored record and
 * then opens its detail screen. A code from onBarcodeScanned or from the manual-entry result goes
 * to handleScannedCode, which shows a progress dialog and queues MisQrLookupTask. That task posts
 * the code and its format, then builds the shared record field from the reply. If the reply's type
 * is already stored locally, it opens the detail screen at once; otherwise it queues
 * MisQrDetailTask to fetch and store that type first. The fields format, record and pd are shared
 * across these steps, and lifecycle, permission and activity results are forwarded to the
 * ScannerController.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.misQr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import org.json.JSONObject;

import icons.drawable.core.IconDrawable;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.PersonRecord;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedItem;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DataSync;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class QrScannerMisQRActivity extends AppCompatActivity implements ScanCallback {

    /**
     * Created in onCreate after setupViews, because it needs the scanner container view from the
     * inflated layout.
     */
    private ScannerController scanHelper;
    /**
     * Format name from AppUtils.formatFromCode, set per scan and read both by the background post
     * and by the reply handler.
     */
    private String format;
    /**
     * Dialog for the current lookup; each scan replaces it, and whichever step ends the chain
     * dismisses it.
     */
    private ProgressDialog pd;
    /**
     * QrRecord built by the lookup reply and saved by openDetailScreen; a newer reply overwrites
     * it.
     */
    private QrRecord record;
    private RelativeLayout mPanelPrc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        setupViews();

        // This activity is both the context and the ScanCallback, so decoded codes arrive in
        // onBarcodeScanned; the controller is initialized, started and then given scan mode 0, in
        // that order.
        scanHelper = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scanHelper.initialize();
        scanHelper.start();
        scanHelper.setScanMode(0);
    }

    private void initState() {
    }

    private void setupViews() {
        // The layout must be set before any findViewById here or in onCreate, or those lookups
        // return null.
        setContentView(R.layout.qr_mis_qr);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Back button
        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        // Returns RESULT_OK to the caller before closing, the same result the system back path
        // sets.
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        mPanelPrc = findViewById(R.id.processPanel);
        mPanelPrc.setVisibility(View.GONE);

        FloatingActionButton floatingActionButton = findViewById(R.id.floatingListButton);
        floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
        // Closes the screen without setting a result.
        floatingActionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        IconDrawable closeIcon = new IconDrawable(this);
        closeIcon.setIcon(IconResources.Icon.ic_scaner_close);
        // valueOf(...).getDefaultColor() yields the same plain int colour that getColor returned.
        closeIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        closeIcon.setSizeDp(28);
        floatingActionButton.setImageDrawable(closeIcon);

        ImageView addManual = findViewById(R.id.add_manual);
        IconDrawable addIcon = new IconDrawable(this);
        addIcon.setIcon(IconResources.Icon.ic_edit_plus);
        addIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        addIcon.setSizeDp(24);
        addManual.setImageDrawable(addIcon);
        addManual.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Scanning is stopped so the camera cannot start a second lookup while manual
                // entry is open; request code 4578 is matched again in onActivityResult.
                scanHelper.stopScanning();
                Intent intent = new Intent(QrScannerMisQRActivity.this, AddManualQrActivity.class);
                startActivityForResult(intent, 4578);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanHelper.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanHelper.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanHelper.resume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the controller first so it can handle its own request codes; only
        // 4578 is handled here.
        scanHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4578) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // AddManualQrActivity returns the format as an int code (256, a QR code).
                    int ft = data.getIntExtra("format", ScanResult.FORMAT_QR_CODE);
                    // Manual entry then takes the same lookup path as a camera scan.
                    handleScannedCode(data.getStringExtra("qr"), ft);
                } catch (Exception e) {
                }
            } else {
                // A cancelled manual entry restarts the scanning stopped before it opened.
                scanHelper.resumeScanning();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        scanHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the screen, or it would be lost.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch on this screen restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    private void handleScannedCode(String code, int format) {
        // The dialog is indeterminate; making it cancelable only lets the user hide it, because
        // nothing shown cancels the queued request.
        pd = ProgressDialog.show(QrScannerMisQRActivity.this, getString(R.string.load_data_prog_title), getString(R.string.checking_data), true);
        pd.setCancelable(true);

        // Stored in a field rather than passed along, so a second scan before the reply arrives
        // overwrites the format that reply will record.
        this.format = AppUtils.formatFromCode(format);
        // doInBackground reads params[0] as the URL and params[1] as the code, so this argument
        // order must be kept.
        RequestManager.getInstance().enqueue(new ServiceRequest(
                new MisQrLookupTask(),
                "MisQR",
                ServiceRequest.RequestPriority.MEDIUM,
                getResources().getString(R.string.service_url) + "persona/qr/new",
                code
        ));
    }

    /**
     * Runs off the main thread. screenname is "P" plus the user id (id 42 gives "P42"), and the
     * token is built from the same id and prefix; "l" carries the code and "ft" the format name.
     */
    private HttpResponse postScanLookup(String url, String code) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("l", code);
        params.put("ft", format);
        return new HttpClient().post(url, params);
    }

    /**
     * Sends the same auth fields as postScanLookup, but an "id" (the type id) instead of a code
     * and format.
     */
    private HttpResponse postMisQrLookup(String url, String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", id);
        return new HttpClient().post(url, params);
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }

    /**
     * Passes the raw decoded text and the int format code, the same inputs manual entry supplies.
     */
    @Override
    public void onBarcodeScanned(ScanResult result) {
        handleScannedCode(result.getText(), result.getFormat());
    }

    @SuppressLint("StaticFieldLeak")
    private class MisQrLookupTask extends ServiceTask {
        /**
         * Keeps the code that was sent so the reply can store it as record.content.
         */
        String lastL = "";

        @Override
        protected HttpResponse doInBackground(String... params) {
            lastL = params[1];
            return postScanLookup(params[0], lastL);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // Called before any early return, so even the 401 path reaches it.
            super.finishTask();
            // Becomes true once MisQrDetailTask is queued; that task then owns dismissing the
            // dialog and resuming scanning, so this one must not.
            boolean isFetching = false;

            // An empty body means no usable reply, and the status picks the message: 426 asks for
            // an update, 408 asks for a faster network, and any other status shows a service error
            // if it is 400 or a network is up, else a no-network message.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrScannerMisQRActivity.this);
                } else if (response.statusCode == 408) {
                    AppUtils.showMessage(QrScannerMisQRActivity.this, getString(R.string.network_fast_required));
                } else {
                    AppUtils.showMessage(QrScannerMisQRActivity.this,
                            (response.statusCode == 400 || AppUtils.isNetworkAvailable(QrScannerMisQRActivity.this))
                                    ? getString(R.string.connection_service_error)
                                    : getString(R.string.network_connection_required));
                }

            } else if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                // A 401 ends the handler here, skipping the dismissal and scanner resume at the
                // end.
                if (response.statusCode == 401) {
                    return;
                }
                // Bodies for 200 and 400 are parsed alike; any parse or key error lands in the
                // catch, and the dialog is still dismissed and scanning resumed below.
                try {
                    JSONObject object = new JSONObject(response.body);

                    // A fresh record replaces the field on every reply; if the reply has no
                    // "data", nothing opens and the chain just ends below.
                    record = new QrRecord();
                    record.content = lastL;
                    record.format = format;

                    // openDetailScreen parses this with Integer.parseInt, so it must be a numeric
                    // string within int range.
                    record.timestamp = AppUtils.getCurrentDate();

                    if (object.has("data")) {
                        // "data" holds a JSON string that is parsed a second time into its own
                        // object.
                        String o = object.getString("data");
                        JSONObject object2 = new JSONObject(o);

                        PersonRecord savedPerson = null;
                        // The type id selects a locally stored PersonRecord; without "tipo",
                        // savedPerson stays null and the detail fetch goes out with whatever
                        // typeId holds by default.
                        if (object2.has("tipo")) {
                            record.typeId = object2.getInt("tipo");
                            savedPerson = DatabaseProvider.getInstance(QrScannerMisQRActivity.this).getDao().findPerson(record.typeId);
                        }

                        // Each key below is optional, and a missing key leaves that record field
                        // at its default.
                        if (object2.has("id")) {
                            record.id = object2.getString("id");
                        }
                        if (object2.has("e")) {
                            record.eValue = object2.getInt("e");
                        }
                        if (object2.has("a")) {
                            record.details = object2.getString("a");
                        }
                        if (object2.has("p")) {
                            record.questions = object2.getString("p");
                        }
                        if (object2.has("cp")) {
                            record.textColor = object2.getString("cp");
                        }
                        if (object2.has("cf1")) {
                            record.primaryColor = object2.getString("cf1");
                        }
                        if (object2.has("pu")) {
                            record.isPublic = object2.getInt("pu");
                        }
                        if (object2.has("u")) {
                            record.linkUrl = object2.getString("u");
                        }

                        // Unknown type: fetch it first; the detail task then opens the detail screen
                        if (savedPerson == null) {
                            // The type id is sent as a string and arrives as params[1] in
                            // MisQrDetailTask.
                            RequestManager.getInstance().enqueue(new ServiceRequest(
                                    new MisQrDetailTask(),
                                    "MisQR",
                                    ServiceRequest.RequestPriority.MEDIUM,
                                    getResources().getString(R.string.service_url) + "persona/tqr/get",
                                    record.typeId + ""
                            ));
                            isFetching = true;
                        } else {
                            // isFetching stays false here, so the block at the end also runs after
                            // the screen has started closing.
                            openDetailScreen();
                        }
                    }
                } catch (Exception e) {
                    AppUtils.showMessage(QrScannerMisQRActivity.this, getString(R.string.service_error));
                }
            } else {
                AppUtils.showMessage(QrScannerMisQRActivity.this, getString(R.string.service_error));
            }

            if (!isFetching) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                scanHelper.resumeScanning();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class MisQrDetailTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return postMisQrLookup(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    AppUtils.showUpdateRequired(QrScannerMisQRActivity.this);
                } else if (response.statusCode == 408) {
                    AppUtils.showMessage(QrScannerMisQRActivity.this, getString(R.string.network_fast_required));
                } else {
                    AppUtils.showMessage(QrScannerMisQRActivity.this,
                            (response.statusCode == 400 || AppUtils.isNetworkAvailable(QrScannerMisQRActivity.this))
                                    ? getString(R.string.connection_service_error)
                                    : getString(R.string.network_connection_required));
                }

            } else if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode == 401) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body);
                    // This local record shadows the outer field, so the values below go into the
                    // PersonRecord while openDetailScreen still saves the QrRecord.
                    PersonRecord record = new PersonRecord();

                    if (object.has("id")) {
                        // Parsed before the image keys because its value becomes the owner id of
                        // every image queued below.
                        record.id = object.getInt("id");
                    }
                    if (object.has("t")) {
                        record.description = object.getString("t");
                    }

                    if (object.has("ic")) {
                        // Each image key is queued with its own type number (11 here, 10 and 12
                        // below), and the same URL is also kept on the record.
                        queuePendingImage(object.getString("ic"), String.valueOf(record.id), 11);
                        record.smallImage = object.getString("ic");
                    }

                    if (object.has("ii")) {
                        queuePendingImage(object.getString("ii"), String.valueOf(record.id), 10);
                        record.coverImage = object.getString("ii");
                    }

                    if (object.has("cf1")) {
                        record.primaryColor = object.getString("cf1");
                    }
                    if (object.has("cf2")) {
                        record.secondaryColor = object.getString("cf2");
                    }
                    if (object.has("cp")) {
                        record.textColor = object.getString("cp");
                    }

                    if (object.has("i")) {
                        queuePendingImage(object.getString("i"), String.valueOf(record.id), 12);
                        record.iValue = object.getString("i");
                    }

                    // Upserted so that a later scan of this type finds it in the lookup handler
                    // and skips this fetch.
                    DatabaseProvider.getInstance(QrScannerMisQRActivity.this).getDao().upsertPerson(record);

                    // finish() inside does not stop this method, so the flush and the cleanup
                    // below still run.
                    openDetailScreen();

                    // The pending list lives on the DataSync instance, so items queued earlier and
                    // not yet flushed go out with these.
                    if (DataSync.getInstance(QrScannerMisQRActivity.this).pending.size() > 0) {
                        DataSync.getInstance(QrScannerMisQRActivity.this).flush();
                    }
                } catch (Exception e) {
                    AppUtils.showMessage(QrScannerMisQRActivity.this, getString(R.string.service_error));
                }
            } else {
                AppUtils.showMessage(QrScannerMisQRActivity.this, getString(R.string.service_error));
            }

            // The isShowing check avoids a second dismiss when openDetailScreen has already closed
            // the dialog.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            scanHelper.resumeScanning();
        }
    }

    /**
     * Dismisses the dialog; with no record it does nothing more, otherwise it saves the record,
     * stores its timestamp under "syncMisQr", opens the detail screen by record id and finishes
     * this one.
     */
    private void openDetailScreen() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (record != null) {
            DatabaseProvider.getInstance(this).getDao().insertQrRecord(record);
            // If the timestamp is not an int, parseInt throws after the insert above has already
            // happened, and the caller's catch shows a service error.
            AppUtils.saveInt(this, "syncMisQr", Integer.parseInt(record.timestamp));
            Intent intent = new Intent(QrScannerMisQRActivity.this, MisQRDetailActivity.class);
            intent.putExtra("misqr", record.id);
            startActivity(intent);
            // Must follow startActivity directly to replace the default transition for this
            // switch.
            overridePendingTransition(R.anim.zoom_pulse_in_activity, R.anim.fadeout);
            finish();
        }
    }

    /**
     * Queues an image for the next DataSync flush, owned by the given person id. The reply gives
     * the image's URL; the flush downloads it into the design record's image of that type.
     */
    private void queuePendingImage(String url, String personId, int type) {
        // Items stay in the shared pending list until a DataSync flush, such as the one after a
        // detail reply.
        ScannedItem item = new ScannedItem();
        item.type = type;
        item.value = url;
        item.ownerId = personId;
        DataSync.getInstance(this).pending.add(item);
    }
}
