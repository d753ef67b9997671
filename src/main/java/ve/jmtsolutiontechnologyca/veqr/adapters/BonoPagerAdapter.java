/*
 * Feeds a ViewPager from a list of Bono. When the pager asks for a page, it inflates that page
 * fresh from bono_pager_item, adds it to the container and returns the view as the page's key.
 * destroyItem removes the same view when the pager drops the page.
 */
package ve.jmtsolutiontechnologyca.veqr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.Bono;

/**
 * One page per bonus registered from this device: the person's cedula and the phone given.
 */
public class BonoPagerAdapter extends PagerAdapter {
    private final List<Bono> items;
    private final Context context;

    public BonoPagerAdapter(List<Bono> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so comparing identity is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.bono_pager_item, container, false);
        Bono bono = items.get(position);
        ((TextView) page.findViewById(R.id.textView_cedula)).setText(bono.cedula);
        ((TextView) page.findViewById(R.id.textView_phone)).setText(bono.phone);
        // The pager expects instantiateItem to attach the page itself, and destroyItem later
        // detaches that view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
