// Stand-in for the device camera, which can't be had here: its frames come from a Bitmap that a
// test or the start command supplies (setFrameSource). It draws nothing on the preview surface.
package com.google.mlkit.vision.demo;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Camera source for CameraSourcePreview. While started, a processing thread hands the current
 * frame to the FrameProcessor about ten times a second, as long as processing is enabled.
 */
public class CameraSource {
    private static final String TAG = "MIDemoApp:CameraSource";
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final long FRAME_INTERVAL_MS = 100;
    // Used until a frame tells the real size.
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    /** Supplies the picture in front of the camera; null means nothing to see. */
    public interface FrameSource {
        Bitmap getFrame();
    }

    /** Receives each frame on the processing thread. */
    public interface FrameProcessor {
        void processFrame(Bitmap frame);
    }

    private static volatile FrameSource frameSource;

    private final FrameProcessor processor;
    private volatile boolean processingEnabled;
    private Thread processingThread;

    public CameraSource(FrameProcessor processor) {
        this.processor = processor;
    }

    /** Sets what every camera shows from now on; null shows nothing. */
    public static void setFrameSource(FrameSource source) {
        frameSource = source;
    }

    private static Bitmap currentFrame() {
        FrameSource source = frameSource;
        return source != null ? source.getFrame() : null;
    }

    /**
     * Starts the camera. The holder is the preview surface; the stand-in draws nothing on it. With
     * processThreadEnable false the camera runs but no frame reaches the processor. Starting a
     * running camera does nothing.
     */
    public synchronized void start(SurfaceHolder holder, boolean processThreadEnable) throws IOException {
        if (processingThread != null) {
            return;
        }
        processingEnabled = processThreadEnable;
        processingThread = new Thread(this::processFrames, "CameraSource");
        processingThread.setDaemon(true);
        processingThread.start();
    }

    private void processFrames() {
        while (!Thread.currentThread().isInterrupted()) {
            if (processingEnabled && processor != null) {
                Bitmap frame = currentFrame();
                if (frame != null) {
                    try {
                        processor.processFrame(frame);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Frame processing failed", e);
                    }
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setProcessingEnabled(boolean enabled) {
        processingEnabled = enabled;
    }

    /** Stops the camera; start() may start it again. */
    public synchronized void stop() {
        if (processingThread != null) {
            processingThread.interrupt();
            processingThread = null;
        }
    }

    /** Stops the camera for good. */
    public void release() {
        setProcessingEnabled(false);
        stop();
    }

    /** The size of the current frame, or 640x480 when there is none. */
    public Size getPreviewSize() {
        Bitmap frame = currentFrame();
        if (frame == null) {
            return new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        return new Size(frame.getWidth(), frame.getHeight());
    }

    /** The stand-in is a back camera. */
    public int getCameraFacing() {
        return CAMERA_FACING_BACK;
    }
}
