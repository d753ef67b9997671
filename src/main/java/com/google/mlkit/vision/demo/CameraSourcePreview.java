/*
 * Hosts a SurfaceView and starts a CameraSource on it only once two things are true: a source has
 * been handed in through start() and the surface has been created. The flags pendingStart and
 * surfaceReady record these two conditions. startIfReady is called both from start() and from
 * surfaceCreated, so whichever of them happens last does the actual start. After starting, it
 * gives the GraphicOverlay the preview size, oriented for the current screen, and whether the
 * camera faces front. onLayout sizes the surface so that it covers the whole view.
 */
package com.google.mlkit.vision.demo;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "MIDemoApp:Preview";
    private final Context context;
    private final SurfaceView surfaceView;
    /**
     * Set and cleared only by SurfaceCallback; the camera can't start without it.
     */
    private boolean surfaceReady;
    private boolean processThreadEnable;
    /**
     * Means a source is waiting to start; it is cleared only after a start that did not throw.
     */
    private boolean pendingStart;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        processThreadEnable = true;
        pendingStart = false;
        surfaceReady = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Only ORIENTATION_PORTRAIT counts as portrait; landscape and any other value return false.
     */
    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }

    private void setCameraSource(CameraSource source) throws IOException {
        cameraSource = source;
        if (cameraSource != null) {
            pendingStart = true;
            startIfReady();
        }
    }

    /**
     * If cameraSource.start throws, pendingStart stays true, so the next surfaceCreated tries the
     * start again.
     */
    private void startIfReady() throws IOException {
        if (pendingStart && surfaceReady) {
            cameraSource.start(surfaceView.getHolder(), processThreadEnable);
            requestLayout();

            if (graphicOverlay != null) {
                // Ordering by min/max makes the overlay's size follow the screen, not the sensor:
                // a 640x480 preview gives the overlay 480x640 in portrait and 640x480 in
                // landscape.
                Size size = cameraSource.getPreviewSize();
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                boolean isFacingFront = cameraSource.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;

                if (isPortraitMode()) {
                    graphicOverlay.setImageSourceInfo(min, max, isFacingFront);
                } else {
                    graphicOverlay.setImageSourceInfo(max, min, isFacingFront);
                }

                // Drops graphics left over from the previous session, which were placed against
                // the old image size.
                graphicOverlay.clearGraphics();
            }
            pendingStart = false;
        }
    }

    public void start(CameraSource source, GraphicOverlay overlay) throws IOException {
        graphicOverlay = overlay;
        setCameraSource(source);
    }

    /**
     * Stops frame processing before the camera itself; cameraSource stays set.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.setProcessingEnabled(false);
            cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These defaults are used when no source or no preview size exists yet.
        int previewWidth = 320, previewHeight = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();

            if (size != null) {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }

        if (!isPortraitMode()) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }

        // Fill the view with the preview, letting the overflowing dimension extend past the edges.
        float aspectRatio = (float) previewHeight / previewWidth;
        int width = right - left;
        int height = bottom - top;
        // Example: a 640x480 preview in portrait gives aspectRatio 0.75; a 1080x1920 view has a
        // ratio of 0.5625. Since 0.75 is larger, adjustedWidth = 1920*0.75 = 1440 and offset =
        // 180, so the surface spans -180..1260 horizontally.
        if (aspectRatio > (float) width / height) {
            float adjustedWidth = height * aspectRatio;
            int offset = (int) (adjustedWidth - width) / 2;
            surfaceView.layout(-offset, 0, width + offset, height);
        } else {
            float adjustedHeight = width / aspectRatio;
            int offset = (int) (adjustedHeight - height) / 2;
            surfaceView.layout(0, -offset, width, height + offset);
        }
    }

    /**
     * Read only in startIfReady, so a change takes effect at the next start.
     */
    public void setProcessThreadEnable(boolean processThreadEnable) {
        this.processThreadEnable = processThreadEnable;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceReady = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // After this, a start requested through start() waits for the next surfaceCreated.
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
