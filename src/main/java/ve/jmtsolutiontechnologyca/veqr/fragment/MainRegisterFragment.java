package ve.jmtsolutiontechnologyca.veqr.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.k;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.ActionCallback;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.adapter.MainListAdapter;
import ve.jmtsolutiontechnologyca.veqr.executor.ActiveFragmentHolder;
import ve.jmtsolutiontechnologyca.veqr.executor.PrimaryStore;
import ve.jmtsolutiontechnologyca.veqr.executor.SyncManager;
import ve.jmtsolutiontechnologyca.veqr.model.Settings2;

/**
 * Lists active register headers followed by two fixed entries, global and personal. run() reloads
 * the list.
 */
public class MainRegisterFragment extends k implements ActionCallback{

    View rootView;
    List<Settings2> items;
    MainListAdapter adapter;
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
        rv.setLayoutManager(new LinearLayoutManager(i()));
        adapter = new MainListAdapter(i(), items, true);
        rv.setAdapter(adapter);
        syncPanel = (RelativeLayout) rootView.findViewById(R.id.processPanelSync);
    }

    private void startSync(){
        SyncManager.getInstance().start(i(), this);
    }

    private void loadItems(){
        try{
            if(items != null) items.clear();
            else items = new ArrayList<>();
            // Store headers come first, and the two fixed entries are always appended after them.
            items.addAll(PrimaryStore.getInstance(i()).getStore().getActiveRegisterHeaders());

            Settings2 global = new Settings2();
            global.mode = 0;
            global.subtitle = a(R.string.main_global);
            global.summary = a(R.string.main_global_description);
            items.add(global);

            Settings2 personal = new Settings2();
            personal.mode = 1;
            personal.subtitle = a(R.string.main_personal);
            personal.summary = a(R.string.main_personal_description);
            items.add(personal);

            if(items.isEmpty()) syncPanel.setVisibility(View.VISIBLE);
            else syncPanel.setVisibility(View.GONE);
            adapter.c();
        }catch(Exception se){}
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_register_list, container, false);
        initData();
        setupViews();
        return rootView;
    }

    @Override
    public void run() {
        // Reloads only while this instance is the one held by ActiveFragmentHolder; otherwise the
        // call does nothing.
        if(ActiveFragmentHolder.getInstance().activeFragment == this) loadItems();
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {}

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {}

    // Reloads the list and starts a sync when more than 30 seconds passed since the last sync
    @Override
    public void o() {
        super.o();
        // Both values are seconds. Example: last 1000 and now 1045 give a shift of 45, so the list
        // reloads, a sync starts and 1045 is stored.
        int last_sync_timestamp = securePreferences.getPrefInt(i(), "checkForSync");
        int now_seconds = Integer.valueOf(securePreferences.getCurrentTimestamp());
        int timeShift = now_seconds - last_sync_timestamp;
        // An empty list is reloaded even within 30 seconds, but without a sync.
        if(timeShift > 30 || items.isEmpty())  loadItems();
        if(timeShift > 30) {
            startSync();
            // The time is stored when the sync starts, not when it ends. Another call within 30
            // seconds therefore starts no second sync.
            securePreferences.putPrefInt(i(), "checkForSync", now_seconds);
        }
    }

}
