package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card between its two faces: the first view (the front) and the second (the back).
 * animate(0) shows the back, animate(1) the front; the face shown is the target. The faces swap
 * when animate is called, and the card running this animation then slides in from the side.
 */
public class SlideAnimation extends Animation {
    private final View first;
    private final View second;
    private View target;
    private int width;

    public SlideAnimation(View first, View second, long duration) {
        this.first = first;
        this.second = second;
        this.target = first;
        setDuration(duration);
    }

    /** 0 shows the second view and 1 the first; the animation starts from the beginning. */
    public void animate(int direction) {
        if (direction == 0) {
            first.setVisibility(View.GONE);
            second.setVisibility(View.VISIBLE);
            target = second;
        } else {
            second.setVisibility(View.GONE);
            first.setVisibility(View.VISIBLE);
            target = first;
        }
        reset();
    }

    /** The view now shown. */
    public View getTarget() {
        return target;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setTranslate((1f - interpolatedTime) * width, 0f);
    }
}
