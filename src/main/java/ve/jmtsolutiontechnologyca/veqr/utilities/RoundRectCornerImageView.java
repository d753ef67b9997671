/*
 * An image view that clips its drawing to its bounds with corners rounded by 14 on both axes. It
 * rebuilds the clip path on each draw, so the clip follows size changes.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundRectCornerImageView extends AppCompatImageView {
    private Path clipPath;

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    private void initPath() {
        clipPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Start from an empty path so contours do not pile up on every redraw
        clipPath.reset();
        clipPath.addRoundRect(rect, 14, 14, Path.Direction.CW);

        // The clip is set before super.onDraw, so the image is drawn only inside the rounded
        // rectangle.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
