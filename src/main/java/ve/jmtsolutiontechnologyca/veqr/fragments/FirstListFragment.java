package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ve.jmtsolutiontechnologyca.veqr.R;

/**
 * The first tab of the achievements screen (LogrosListItemsActivity); it has nothing to list yet.
 */
public class FirstListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.logros_list_fragment, container, false);
    }

    @Override
    public void refresh() {
    }
}
