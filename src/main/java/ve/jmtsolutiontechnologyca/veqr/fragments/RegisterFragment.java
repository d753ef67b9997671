/*
 * Shows register entries in a RecyclerView whose adapter shares the items list. onCreateView
 * creates and binds that list, and loadItems refills it from the database's active register
 * headers plus two built-in entries. onResume decides, from a stored timestamp, whether to reload
 * and whether to start a sync through SyncManager with this fragment as its callback. run() is
 * that callback's entry point, while refresh() reloads straight away.
 */
package ve.jmtsolutiontechnologyca.veqr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.ActionCallback;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.adapter.MainListAdapter;
import ve.jmtsolutiontechnologyca.veqr.executor.SyncManager;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterType;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.SharedState;

/**
 * The Register section: lists active register headers followed by two fixed entries, global and
 * personal. run() reloads the list.
 */
public class RegisterFragment extends BaseFragment implements ActionCallback{

    View rootView;
    /**
     * This is the same list object given to the adapter, so loadItems clears and refills it in
     * place rather than replacing it, and the adapter keeps showing it.
     */
    List<RegisterType> items;
    MainListAdapter adapter;
    /**
     * Supplies both the stored last-sync time and the current time in seconds for onResume.
     */
    QrHelper securePreferences;
    RelativeLayout processPanel;
    RelativeLayout syncPanel;

    private void initData(){
        items = new ArrayList<>();
        securePreferences = new QrHelper();
    }

    private void setupViews(){
        processPanel = (RelativeLayout) rootView.findViewById(R.id.processPanel);
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MainListAdapter(getActivity(), items, true);
        rv.setAdapter(adapter);
        syncPanel = (RelativeLayout) rootView.findViewById(R.id.processPanelSync);
    }

    private void startSync(){
        // This fragment is the ActionCallback handed to the sync, and its run() reloads the list.
        SyncManager.getInstance().sync(getActivity(), this, "2");
    }

    private void loadItems(){
        try{
            if(items != null) items.clear();
            else items = new ArrayList<>();
            // Database headers come first, then the global entry (kind 0) and the personal entry
            // (kind 1), so the two built-in rows always sit at the end.
            items.addAll(DatabaseProvider.getInstance(getActivity()).getDao().getActiveRegisterHeaders());

            RegisterType global = new RegisterType();
            global.kind = 0;
            global.title = getString(R.string.main_global);
            global.description = getString(R.string.main_global_description);
            items.add(global);

            RegisterType personal = new RegisterType();
            personal.kind = 1;
            personal.title = getString(R.string.main_personal);
            personal.description = getString(R.string.main_personal_description);
            items.add(personal);

            if(items.isEmpty()) syncPanel.setVisibility(View.VISIBLE);
            else syncPanel.setVisibility(View.GONE);
            // The adapter is told only after the whole list is rebuilt. An exception before this
            // point stops the reload without a message, leaving the list cleared or partly filled.
            adapter.notifyDataSetChanged();
        }catch(Exception se){}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_register_list, container, false);
        initData();
        setupViews();
        return rootView;
    }

    @Override
    public void run() {
        // Reloads only while this instance is the section MainActivity shows; otherwise the
        // call does nothing.
        if(SharedState.getInstance().currentFragment == this) loadItems();
    }

    @Override
    public void refresh() {
        // Unlike run(), this reloads whether or not this fragment is the current section.
        loadItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    // Reloads the list and starts a sync when more than 30 seconds passed since the last sync
    @Override
    public void onResume() {
        super.onResume();
        int last_sync_timestamp = securePreferences.getPrefInt(getActivity(), "checkForSync");
        int now_seconds = Integer.valueOf(securePreferences.getCurrentTimestamp());
        int timeShift = now_seconds - last_sync_timestamp;
        // Example: a stored stamp of 1000 and a current time of 1020 give a shift of 20. The list
        // then reloads only if it is empty, as on the first resume after the view is built, and no
        // sync starts. At 1031 the shift is 31, so both the reload and the sync happen.
        if(timeShift > 30 || items.isEmpty())  loadItems();
        if(timeShift > 30) {
            startSync();
            // The stamp moves only when a sync starts, so the 30 seconds count from the last sync,
            // not from the last resume.
            securePreferences.putPrefInt(getActivity(), "checkForSync", now_seconds);
        }
    }

}
