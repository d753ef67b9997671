/*
 * Draws Graphic objects over the camera image and keeps the transform that maps image coordinates
 * onto this view. setImageSourceInfo stores the image size and whether to mirror, and marks the
 * transform dirty. Layout changes also mark it dirty. onDraw rebuilds the transform lazily while
 * holding the lock and then draws each graphic. Graphics read the shared scale, offsets and mirror
 * flag through their helper methods to place their points.
 */
package com.google.mlkit.vision.demo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {
    /**
     * Guards the graphics list and the image info, which are written from caller threads and read
     * in onDraw.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private final Matrix drawMatrix = new Matrix();
    private int imageWidth;
    private int imageHeight;
    private float scale = 1.0f;

    private float offsetX, offsetY;
    private boolean dirty = true;
    private boolean mirrored;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> dirty = true);
    }

    private void updateMatrix() {
        // Before the first setImageSourceInfo the image size is zero, so this is skipped and the
        // matrix stays identity with a scale of 1.
        if (dirty && imageWidth > 0 && imageHeight > 0) {
            float viewRatio = (float) getWidth() / (float) getHeight();
            float imageRatio = (float) imageWidth / (float) imageHeight;

            offsetX = 0f;
            offsetY = 0f;

            // The image is scaled to cover the view, and the overflow is split evenly. Example: a
            // 1080x1920 view (ratio 0.5625) with a 480x640 image (ratio 0.75) takes the else
            // branch: scale = 1920/640 = 3, offsetX = (1440-1080)/2 = 180.
            if (viewRatio > imageRatio) {
                scale = (float) getWidth() / (float) imageWidth;
                offsetY = ((float) getWidth() / imageRatio - getHeight()) / 2f;
            } else {
                scale = (float) getHeight() / (float) imageHeight;
                offsetX = ((float) getHeight() * imageRatio - getWidth()) / 2f;
            }

            drawMatrix.reset();
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate(-offsetX, -offsetY);
            if (mirrored) {
                // Mirroring is applied last and flips horizontally around the view's centre.
                drawMatrix.postScale(-1.0f, 1.0f, getWidth() / 2.0f, getHeight() / 2f);
            }

            dirty = false;
        }
    }

    /**
     * Unlike clearGraphics, this does not request a redraw.
     */
    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Throws IllegalArgumentException if either size is not positive, before any state changes.
     */
    public void setImageSourceInfo(int intImageWidth, int intImageHeight, boolean isFlipped) {
        Preconditions.checkArgument(intImageWidth > 0, "image width must be positive");
        Preconditions.checkArgument(intImageHeight > 0, "image height must be positive");
        synchronized (lock) {
            this.imageWidth = intImageWidth;
            this.imageHeight = intImageHeight;
            this.mirrored = isFlipped;
            this.dirty = true;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateMatrix();

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    public abstract static class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Returns the overlay's own matrix object, which is current only after onDraw has run
         * updateMatrix.
         */
        public Matrix getTransformationMatrix() {
            return overlay.drawMatrix;
        }

        public void invalidateOverlay() {
            overlay.postInvalidate();
        }

        public float scaleValue(float value) {
            return value * overlay.scale;
        }

        /**
         * Example with scale 3 and offsetX 180: x=100 gives 300-180 = 120; mirrored on a 1080-wide
         * view it gives 960.
         */
        public float toViewX(float x) {
            if (overlay.mirrored) {
                return overlay.getWidth() - (scaleValue(x) - overlay.offsetX);
            } else {
                return scaleValue(x) - overlay.offsetX;
            }
        }

        public float toViewY(float y) {
            return scaleValue(y) - overlay.offsetY;
        }
    }
}
