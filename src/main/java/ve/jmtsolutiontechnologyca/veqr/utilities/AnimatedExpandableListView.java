package ve.jmtsolutiontechnologyca.veqr.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ExpandableListView;

/**
 * The rubro picker's group list (MercadoDatosActivity): an ExpandableListView whose groups open and
 * close from the caller's group click. The rows of the group that opens fade in.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final long FADE_MILLIS = 200;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Opens the group, fades in its rows, and scrolls so the group is in view. */
    public boolean expandGroupWithAnimation(int groupPos) {
        boolean expanded = expandGroup(groupPos);
        final int groupFlatPos = getFlatListPosition(getPackedPositionForGroup(groupPos));
        final int childCount = getExpandableListAdapter().getChildrenCount(groupPos);
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getChildCount(); i++) {
                    int flatPos = getFirstVisiblePosition() + i;
                    if (flatPos > groupFlatPos && flatPos <= groupFlatPos + childCount) {
                        View child = getChildAt(i);
                        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                        fade.setDuration(FADE_MILLIS);
                        child.startAnimation(fade);
                    }
                }
                smoothScrollToPosition(groupFlatPos);
            }
        });
        return expanded;
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        return collapseGroup(groupPos);
    }
}
