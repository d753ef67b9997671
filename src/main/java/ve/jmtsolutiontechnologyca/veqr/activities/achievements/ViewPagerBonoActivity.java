/*
 * Pages through the Bono records returned by the local database DAO, opening at the page index
 * passed in the "currentItem" extra, or 0 when it is absent. initData must run before setupPager,
 * which fills the list that initData creates. Both a page change and any user interaction reset
 * the shared inactivity timer.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.achievements;

import android.app.Activity;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.BonoPagerAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.Bono;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;

public class ViewPagerBonoActivity extends Activity {

    private List<Bono> items;
    private int startItem;

    private void initData() {
        items = new ArrayList<>();
        startItem = getIntent().getIntExtra("currentItem", 0);
    }

    private void setupPager() {
        ViewPager pager = findViewById(R.id.vpBPA);
        pager.setOffscreenPageLimit(0);
        items.clear();
        // The list is cleared and refilled from the DAO before the adapter is built, so the
        // adapter starts from the current database contents.
        items.addAll(DatabaseProvider.getInstance(this).getDao().getBonos());
        pager.setAdapter(new BonoPagerAdapter(items, this));
        pager.setOffscreenPageLimit(0);
        // Smooth-scrolls to the requested index; ViewPager clamps an index past the last page to
        // the last page.
        pager.setCurrentItem(startItem, true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Swiping to a new page counts as activity and restarts the timer.
                InactivityTimer.getInstance().reset();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager_bono_activity);
        initData();
        setupPager();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
