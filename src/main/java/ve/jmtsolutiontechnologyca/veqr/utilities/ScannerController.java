package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.demo.CameraSource;
import com.google.mlkit.vision.demo.CameraSourcePreview;
import com.google.mlkit.vision.demo.GraphicOverlay;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;

/**
 * The camera scanner of a screen. initialize() fills the screen's scanner container with the camera
 * preview, a frame and a loading indicator; start() asks for the camera permission when needed and
 * starts the camera. zxing reads each camera frame, and what it reads goes to the screen's
 * ScanCallback on the main thread. After each delivery scanning stops until resumeScanning() or resume(), so
 * one code is handled once. A delivered code beeps and vibrates when the settings
 * "bip_scanner_sound" and "bip_scanner_vibrator" are on. The screen passes on its resume, pause,
 * destroy and permission callbacks.
 */
public class ScannerController implements CameraSource.FrameProcessor {
    private static final String TAG = "ScannerController";
    /** Request code of the camera permission request. */
    public static final int CAMERA_PERMISSION_REQUEST = 1112;
    private static final int FRAME_STROKE_DP = 3;
    private static final long VIBRATE_MS = 200;

    /** zxing formats and the scan result's format bits. */
    private static final Map<BarcodeFormat, Integer> FORMATS = new LinkedHashMap<>();

    static {
        FORMATS.put(BarcodeFormat.CODE_128, ScanResult.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, ScanResult.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, ScanResult.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, ScanResult.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, ScanResult.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, ScanResult.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, ScanResult.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.ITF, ScanResult.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, ScanResult.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, ScanResult.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, ScanResult.FORMAT_UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, ScanResult.FORMAT_PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, ScanResult.FORMAT_AZTEC);
    }

    private final Activity activity;
    private final View container;
    private final ScanCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();

    /** Format bits to read; 0 reads every format. */
    private volatile int formats;
    /** Results are delivered only while this is set. */
    private volatile boolean scanning = true;
    /** With live recognition off, frames are read only on capturePhoto(). */
    private volatile boolean liveRecognition = true;
    private volatile boolean captureRequested;
    private boolean started;
    private boolean cameraStopped;
    private boolean released;
    private int frameColor = Color.WHITE;

    private CameraSourcePreview preview;
    private GraphicOverlay overlay;
    private View frame;
    private ProgressBar loading;
    private CameraSource cameraSource;
    private ToneGenerator toneGenerator;

    /**
     * @param container the screen's scanner container (a ViewGroup)
     * @param formats   format bits to read, as in ScanResult; 0 reads every format
     */
    public ScannerController(Activity activity, View container, ScanCallback callback, int formats) {
        this.activity = activity;
        this.container = container;
        this.callback = callback;
        this.formats = formats;
    }

    /** Builds the scanner views inside the container and the camera behind them. */
    public void initialize() {
        ViewGroup parent = (ViewGroup) container;
        View content = LayoutInflater.from(activity).inflate(R.layout.scanner_controller_view, parent, false);
        parent.addView(content);
        preview = content.findViewById(R.id.scanner_preview);
        overlay = content.findViewById(R.id.scanner_overlay);
        frame = content.findViewById(R.id.scanner_frame);
        loading = content.findViewById(R.id.scanner_loading);
        cameraSource = new CameraSource(this);
        applyFrameColor();
    }

    /** Starts the camera and delivers results, asking for the camera permission first when it is missing. */
    public void start() {
        started = true;
        scanning = true;
        if (hasCameraPermission()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        }
    }

    /** From the screen's onResume: restarts the camera that pause() stopped and delivers results again. */
    public void resume() {
        scanning = true;
        startCamera();
    }

    /** From the screen's onPause: stops the camera. */
    public void pause() {
        if (preview != null) {
            preview.stop();
        }
        cameraStopped = true;
    }

    /** From the screen's onDestroy: frees the camera; the controller is not used again. */
    public void release() {
        released = true;
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Starts the camera once the camera permission is granted; tells the user when it is denied. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(activity, R.string.scanner_camera_denied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The stand-in camera takes its photos itself (capturePhoto), so no activity result belongs to
     * the scanner; screens pass every result here and it is left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Stops delivering results; the camera keeps running. */
    public void stopScanning() {
        scanning = false;
    }

    /** Delivers results again, restarting the camera if pause() stopped it. */
    public void resumeScanning() {
        scanning = true;
        if (cameraStopped) {
            startCamera();
        }
    }

    /** Sets the colour of the frame drawn over the preview. */
    public void setFrameColor(int color) {
        frameColor = color;
        applyFrameColor();
    }

    /** Shows the loading indicator and stops scanning while the screen works. */
    public void showLoading() {
        stopScanning();
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the loading indicator and resumes scanning. */
    public void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        resumeScanning();
    }

    /** With live recognition off, frames are read only when capturePhoto() asks. */
    public void setLiveRecognition(boolean live) {
        liveRecognition = live;
    }

    /**
     * Reads the next camera frame as a photo and reports its text to onScanEvent. With no text
     * recogniser at hand, the text of a code found in the photo stands for the recognised text.
     */
    public void capturePhoto() {
        captureRequested = true;
    }

    /** Sets the format bits to read, as in the constructor; 0 reads every format. */
    public void setScanMode(int formats) {
        this.formats = formats;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The preview starts the camera as soon as its surface exists. */
    private void startCamera() {
        if (!started || released || preview == null || !hasCameraPermission()) {
            return;
        }
        try {
            preview.start(cameraSource, overlay);
            cameraStopped = false;
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera", e);
        }
    }

    private void applyFrameColor() {
        if (frame == null) {
            return;
        }
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FRAME_STROKE_DP,
                activity.getResources().getDisplayMetrics());
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(stroke, frameColor);
        frame.setBackground(border);
    }

    /** Runs on the camera's processing thread. */
    @Override
    public void processFrame(Bitmap image) {
        boolean capture = captureRequested;
        if (!capture && !(scanning && liveRecognition)) {
            return;
        }
        Result result = decode(image);
        if (capture) {
            captureRequested = false;
            List<ScanEvent.TextBlock> blocks = new ArrayList<>();
            if (result != null && result.getText() != null && !result.getText().isEmpty()) {
                blocks.add(new ScanEvent.TextBlock(result.getText()));
            }
            final ScanEvent event = new ScanEvent(blocks);
            mainHandler.post(() -> deliverEvent(event));
        } else if (result != null) {
            Integer format = FORMATS.get(result.getBarcodeFormat());
            final ScanResult scanResult = new ScanResult(result.getText(),
                    format != null ? format : ScanResult.FORMAT_UNKNOWN);
            mainHandler.post(() -> deliverResult(scanResult));
        }
    }

    private void deliverResult(ScanResult result) {
        // Results read before a stop, or after an earlier result of the same pass, are dropped.
        if (released || !scanning || !liveRecognition) {
            return;
        }
        scanning = false;
        signalRead();
        callback.onBarcodeScanned(result);
    }

    /** The beep (as the old AuthenticActivity gives it) and the vibration the settings ask for. */
    private void signalRead() {
        if (AppUtils.getBoolean(activity, "bip_scanner_sound")) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
        if (AppUtils.getBoolean(activity, "bip_scanner_vibrator")) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }

    private void deliverEvent(ScanEvent event) {
        if (released) {
            return;
        }
        scanning = false;
        callback.onScanEvent(event);
    }

    private Result decode(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        synchronized (reader) {
            try {
                return reader.decode(bitmap, hints());
            } catch (NotFoundException e) {
                return null;
            } finally {
                reader.reset();
            }
        }
    }

    private Map<DecodeHintType, Object> hints() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int wanted = formats;
        if (wanted != 0) {
            List<BarcodeFormat> possible = new ArrayList<>();
            for (Map.Entry<BarcodeFormat, Integer> entry : FORMATS.entrySet()) {
                if ((wanted & entry.getValue()) != 0) {
                    possible.add(entry.getKey());
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
        return hints;
    }
}
