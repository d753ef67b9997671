package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;

/**
 * The QR scanner section (MainActivity's bottom bar, and QrFragmentContainerActivity from the PIN
 * screen): the camera reads a QR code and its content is shown over the scanner. Back from the
 * content (goBack) scans again; onClose frees the camera before the host closes.
 */
public class QrFragment extends BaseFragment implements ScanCallback {

    View rootView;
    ScannerController scanner;
    View resultLayout;
    TextView resultText;

    private void setupViews() {
        resultLayout = rootView.findViewById(R.id.lay_qr_result);
        resultText = (TextView) rootView.findViewById(R.id.textView_qr_result);
        rootView.findViewById(R.id.button_scan_again).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                goBack();
            }
        });

        scanner = new ScannerController(getActivity(), rootView.findViewById(R.id.mlkit_scanner_content), this,
                ScanResult.FORMAT_QR_CODE);
        scanner.initialize();
        scanner.setFrameColor(getResources().getColor(R.color.global));
        scanner.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.qr_fragment_view, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scanner != null)
            scanner.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null)
            scanner.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onClose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (scanner != null)
            scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Picking the section again goes back to scanning.
     */
    @Override
    public void refresh() {
        if (canGoBack())
            goBack();
    }

    /** Whether the scanned content is shown, so back returns to the scanner. */
    public boolean canGoBack() {
        return resultLayout != null && resultLayout.getVisibility() == View.VISIBLE;
    }

    /** Hides the scanned content and scans again. */
    public void goBack() {
        resultLayout.setVisibility(View.GONE);
        resultText.setText("");
        scanner.resumeScanning();
    }

    /** Frees the camera; the host is closing the section. */
    public void onClose() {
        if (scanner != null) {
            scanner.release();
            scanner = null;
        }
    }

    /**
     * Shows the code's content; the controller stops scanning until goBack.
     */
    @Override
    public void onBarcodeScanned(ScanResult result) {
        resultText.setText(result.getText());
        resultLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }
}
