/*
 * Shows two switchable lists in one container, each held by a fragment and picked with a pair of
 * tab labels. onCreate gets the fragment manager and commits the first list before wiring the
 * views, so the screen opens on that list. A tab tap runs a pair of slide animations on two
 * indicator layouts. The fragment swap happens when the second animation starts, while visibility
 * and tab colours change only when it ends. The fragment on display is recorded in the SharedState
 * singleton, and asking for the fragment already recorded there refreshes it instead of replacing
 * it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.achievements;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.fragments.FirstListFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.SecondListFragment;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.SharedState;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class LogrosListItemsActivity extends AppCompatActivity {

    /**
     * Created lazily on first use and then reused, so later switches put the same instance back
     * and the identity check against SharedState can match it.
     */
    private FirstListFragment firstFragment;
    private SecondListFragment secondFragment;
    private FragmentManager fragmentManager;
    private RelativeLayout firstLayout, secondLayout;
    private TextView firstTab, secondTab;
    /**
     * True until the first list is committed; that first commit skips the slide-in animation, so
     * the opening screen appears without motion.
     */
    private boolean isFirstLoad = true;

    /**
     * Must run before any tab switch, because both show methods begin transactions on the manager
     * set here.
     */
    private void initFragmentManager() {
        fragmentManager = getSupportFragmentManager();
        showFirstTab();
    }

    private void showSecondTab() {
        if (secondFragment == null) {
            secondFragment = new SecondListFragment();
        }
        // Compares by identity with the fragment recorded in the shared state; a match means it is
        // already on screen, so only refresh() runs. Otherwise the record is updated first, then
        // this fragment replaces whatever is in the container, sliding in with move_appear_right
        // while the old one fades out.
        if (SharedState.getInstance().currentFragment != secondFragment) {
            SharedState.getInstance().currentFragment = secondFragment;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.move_appear_right, R.anim.fadeout);
            ft.replace(R.id.container, secondFragment);
            ft.commit();

        } else {
            SharedState.getInstance().currentFragment.refresh();
        }
    }

    private void showFirstTab() {
        if (firstFragment == null) {
            firstFragment = new FirstListFragment();
        }
        if (SharedState.getInstance().currentFragment != firstFragment) {
            SharedState.getInstance().currentFragment = firstFragment;
            FragmentTransaction ft;
            // Example: during onCreate isFirstLoad is true, so the flag flips and the plain
            // transaction is used; every later switch back to this tab slides in with
            // move_appear_left.
            if (isFirstLoad) {
                isFirstLoad = false;
                ft = fragmentManager.beginTransaction();
            } else {
                ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.move_appear_left, R.anim.fadeout);
            }
            ft.replace(R.id.container, firstFragment);
            ft.commit();

        } else {
            SharedState.getInstance().currentFragment.refresh();
        }
    }

    private void initViews() {
        findViewById(R.id.not_my_list_lay).setVisibility(View.GONE);

        firstTab = findViewById(R.id.tv1);
        secondTab = findViewById(R.id.tv2);
        firstLayout = findViewById(R.id.rl1);
        secondLayout = findViewById(R.id.rl2);

        // This starting state matches the first tab committed in onCreate; the click guards below
        // read these visibilities to decide which tab is active.
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.INVISIBLE);

        firstTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Runs only while the second tab is active. The steps chain through listeners:
                // leftAppear starts on firstLayout, its start begins rightDisAppear on
                // secondLayout, that start swaps the fragment, and its end swaps visibility and
                // text colours. Visibility flips only at that end, so until then this check still
                // sees the old state.
                if (firstLayout.getVisibility() == View.INVISIBLE) {
                    final Animation leftAppear = AnimationUtils.loadAnimation(LogrosListItemsActivity.this, R.anim.move_appear_right);
                    final Animation rightDisAppear = AnimationUtils.loadAnimation(LogrosListItemsActivity.this, R.anim.move_disappear_left);
                    // Both durations are fixed at 300 ms in code, overriding any duration set in
                    // the animation resources.
                    leftAppear.setDuration(300);
                    rightDisAppear.setDuration(300);
                    leftAppear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            secondLayout.startAnimation(rightDisAppear);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    rightDisAppear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showFirstTab();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            secondLayout.setVisibility(View.INVISIBLE);
                            firstLayout.setVisibility(View.VISIBLE);
                            firstTab.setTextColor(getResources().getColor(R.color.white));
                            secondTab.setTextColor(getResources().getColor(R.color.textColor));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    firstLayout.startAnimation(leftAppear);
                }
            }
        });
        secondTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Mirror of the first tab: leftDisAppear on firstLayout starts rightAppear on
                // secondLayout. rightAppear's start shows the second fragment, and its end makes
                // secondLayout visible and turns this tab's text white.
                if (secondLayout.getVisibility() == View.INVISIBLE) {
                    final Animation leftDisAppear = AnimationUtils.loadAnimation(LogrosListItemsActivity.this, R.anim.move_disappear_right);
                    final Animation rightAppear = AnimationUtils.loadAnimation(LogrosListItemsActivity.this, R.anim.move_appear_left);
                    leftDisAppear.setDuration(300);
                    rightAppear.setDuration(300);
                    leftDisAppear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            secondLayout.startAnimation(rightAppear);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    rightAppear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showSecondTab();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            firstLayout.setVisibility(View.INVISIBLE);
                            secondLayout.setVisibility(View.VISIBLE);
                            firstTab.setTextColor(getResources().getColor(R.color.textColor));
                            secondTab.setTextColor(getResources().getColor(R.color.white));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    firstLayout.startAnimation(leftDisAppear);
                }
            }
        });

        ImageView backIcon = findViewById(R.id.toolbar_back);
        backIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logros_list_items);
        // The first fragment is committed here, before initViews, so the container is filled as
        // soon as the layout is set.
        initFragmentManager();
        initViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared inactivity timer, as in the other
        // activities here.
        InactivityTimer.getInstance().reset();
    }
}
