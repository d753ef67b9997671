package ve.jmtsolutiontechnologyca.veqr.fragments;

import androidx.fragment.app.Fragment;

/**
 * A section fragment: its host calls refresh when the section is picked again while shown, or
 * when a new intent arrives.
 */
public abstract class BaseFragment extends Fragment {
    public abstract void refresh();
}
