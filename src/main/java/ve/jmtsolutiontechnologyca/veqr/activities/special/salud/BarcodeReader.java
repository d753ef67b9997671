/*
 * Runs a barcode scanner screen and returns to the caller either the two identifiers of a locally
 * stored item that matches the scanned code, or the raw code itself when no item matches and the
 * user confirms. Each scan reaches onBarcodeScanned, which passes the text to handleBarcode. That
 * method looks the code up through the DataProvider DAO, then either finishes with RESULT_OK or
 * opens the "not found" dialog. The ScannerController is created in onCreate and is paused,
 * resumed and released along with the activity lifecycle. Scanning is resumed after a rejected
 * code or when the dialog is cancelled.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.managers.DataProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.Size;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class BarcodeReader extends AppCompatActivity implements ScanCallback {

    /**
     * Dialog shown for an unmatched code; onResume checks it so the scanner is not restarted
     * behind a visible dialog.
     */
    private AlertDialog dialog;
    private ScannerController scanner;
    /**
     * Last scanned code that had no stored match; it is set to empty in onCreate, so it is not
     * null when the accept button returns it.
     */
    private String barcode;

    private void setupViews() {
        setContentView(R.layout.barcode_reader);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        ImageView mRight = (ImageView) findViewById(R.id.toolbar_back);
        mRight.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                BarcodeReader.this.finish();
            }
        });
        ImageButton close = (ImageButton) findViewById(R.id.close_scanner);
        close.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }

    private void clearPendingBarcode() {
        barcode = "";
    }

    /**
     * Empty text and codes rejected by AppUtils.isValidBarcode fall through to resumeScanning so
     * another code can be read. A match finishes the activity and a miss hands control to the
     * dialog, so neither of those paths resumes scanning here.
     */
    private void handleBarcode(String barcodeValue) {
        if (!barcodeValue.isEmpty()) {
            if (AppUtils.isValidBarcode(barcodeValue)) {
                Size item = DataProvider.getInstance(this)
                        .getDao().findBarcode(barcodeValue);
                // No stored item: the code is kept so the dialog's accept button can return it in
                // the "barcode" extra.
                if (item == null) {
                    barcode = barcodeValue;
                    showResultDialog(0);
                    return;
                } else {
                    // The result intent is the launching intent, carrying "essential_id" and
                    // "commercial_id" from the matched item.
                    setResult(RESULT_OK, getIntent());
                    getIntent().putExtra("essential_id",item.esencialId);
                    getIntent().putExtra("commercial_id",item.comercialId);
                    finish();
                    return;
                }
            } else {
                Toast.makeText(this,getString(R.string.not_valid_barcode),Toast.LENGTH_SHORT).show();
            }
        }
        scanner.resumeScanning();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearPendingBarcode();
        setupViews();
        // This activity is passed as the callback, so scan results arrive in onBarcodeScanned, and
        // the scanner draws into the mlkit_scanner_content view.
        scanner = new ScannerController(
                this,
                findViewById(R.id.mlkit_scanner_content),
                this,
                8
        );
        scanner.initialize();
        scanner.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanner.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    /**
     * Only opc 0 is filled in; for any other value the title and message stay empty, the image is
     * hidden and accept only dismisses the dialog.
     */
    private void showResultDialog(final int opc) {
        // Showing a dialog on a finishing activity would attach a window to a token that is going
        // away, so the call returns early instead.
        if (isFinishing()) {
            return;
        }

        String message = "";
        String title = "";
        int resid = 0;
        if(opc == 0) {
            message = getString(R.string.validate_no_barcode);
            title = getString(R.string.we_are_sorry);
            resid = R.drawable.sad_ico;
        }
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dialog_layout, null);

        TextView title_textview = (TextView) view.findViewById(R.id.textView_title);
        title_textview.setText(Html.fromHtml(title));
        TextView message_textview = (TextView) view.findViewById(R.id.textView_message);
        message_textview.setText(Html.fromHtml(message));
        ImageView img_textview = (ImageView) view.findViewById(R.id.imageView_img);
        if(resid != 0) {
            img_textview.setImageResource(resid);
        } else {
            img_textview.setVisibility(View.GONE);
        }
        ImageButton accept = (ImageButton) view.findViewById(R.id.button_accept);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Not cancelable, so the user must pick accept or cancel; that choice decides whether
        // scanning resumes or the activity finishes with the code.
        builder.setCancelable(false);

        dialog = builder.create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        accept.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                //Se captura el resultado del escaneo y se retorna a la pantalla que llama este activity
                if(opc == 0) {
                    setResult(RESULT_OK, getIntent());
                    getIntent().putExtra("barcode",barcode);
                    finish();
                }
            }
        });

        ImageButton cancel = (ImageButton) view.findViewById(R.id.button_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // Cancel drops the unmatched code and restarts scanning. The barcode field keeps
                // the old value until the next miss overwrites it.
                dialog.dismiss();
                scanner.resumeScanning();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the scanner; super is not called.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts only when no result dialog is showing, so a pending accept/cancel
        // decision is not overtaken by a new scan.
        if (null == dialog || !dialog.isShowing()) {
            scanner.resume();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        handleBarcode(result.getText());
    }
}
