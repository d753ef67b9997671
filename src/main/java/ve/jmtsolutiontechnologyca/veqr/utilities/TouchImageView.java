/*
 * Pinch zoom: a ScaleGestureDetector feeds each scale step into one matrix, and the running scale
 * total is kept between 1 and 5. Each step is applied around the fingers' focus point, and the
 * view switches to matrix scaling so the matrix takes effect.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that the user zooms with two fingers (from 1x to 5x, around the fingers).
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The new total is clamped first, then divided back by the old total to get the
                // step actually applied. For example, at scale 4 with a gesture factor of 1.5,
                // min(5, 6) gives 5, so the step is 1.25 and scale lands on exactly 5.
                float factor = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }
}
