/*
 * Shows the topics stored in the local database, lets the user filter them by text, pick some or
 * all of them, and save that choice. onCreate runs initState and then setupViews, which passes the
 * topics list to TopicAdapter; onResume then refills that same list from the DAO each time the
 * screen returns, and closes the screen when there are no topics. The accept button saves either
 * every topic or only the selected ones through the DAO and sets RESULT_OK. It then starts
 * uploadService unless UploadState reports one running, and finishes. The selected, subscribed and
 * enabled flags on each Subscription are the state the checkboxes, adapter and save step share.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.TopicAdapter;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.model.Subscription;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class TemacitcaListActivity extends AppCompatActivity {
    private CheckBox selectAllBox;
    private Activity activity;
    /**
     * Created once in initState and handed to the adapter in setupViews; later loads clear and
     * refill this same instance instead of replacing it, so the object given to the adapter is the
     * one that changes.
     */
    private List<Subscription> topics;
    private TopicAdapter topicAdapter;
    private ImageView searchIcon;
    private ImageView closeSearchIcon;
    private EditText searchInput;
    private InputMethodManager inputMethodManager;

    /**
     * Replaces the list contents in place with the DAO's topics and notifies the adapter; any
     * earlier selection flags are lost because fresh records replace the old ones.
     */
    private void loadTopics(){
        topics.clear();
        topics.addAll(DatabaseProvider.getInstance(this).getDao().getTopics());
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Must run before setupViews, which reads activity for icons and passes topics to the adapter
     * constructor.
     */
    private void initState(){
        activity = this;
        topics = new ArrayList<>();
    }

    /**
     * Acts only while search is open, which is shown by the search icon being hidden; it restores
     * the toolbar image, hides the keyboard and clears the adapter filter. Any exception is caught
     * and ignored, so the back button still reaches finish.
     */
    private void closeSearch(){
        try {
            if (searchIcon.getVisibility()!= View.VISIBLE){
                searchIcon.setVisibility(View.VISIBLE);
                closeSearchIcon.setVisibility(View.GONE);
                searchInput.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(
                        searchInput.getWindowToken(), 0);
                topicAdapter.clearFilter();
                topicAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){

        }
    }

    /**
     * A value of 1 sets selected, subscribed and enabled to 1 on every topic; any other value sets
     * all three to 0, so setAllSelected(0) also clears topics the user picked one by one.
     */
    private void setAllSelected(int selected){
        for(int i = 0; i < topics.size(); i++){
            if(selected == 1){
                topics.get(i).selected = 1;
                topics.get(i).subscribed = 1;
                topics.get(i).enabled = 1;
            }else {
                topics.get(i).selected = 0;
                topics.get(i).subscribed = 0;
                topics.get(i).enabled = 0;
            }
        }
        topicAdapter.notifyDataSetChanged();
    }

    private void setupViews(){
        FloatingActionButton aceptButton = (FloatingActionButton) findViewById(R.id.floatingSend);
        IconDrawable iconContinue = new IconDrawable(activity);
        iconContinue.setIcon(IconResources.Icon.ic_check);
        iconContinue.setColor(ColorStateList.valueOf(getResources().getColor(R.color.white)).getDefaultColor());
        iconContinue.setSizeDp(28);
        aceptButton.setImageDrawable(iconContinue);
        // With select-all unchecked, only topics whose selected flag is 1 are marked subscribed
        // and enabled and gathered; for example, three topics with selected 1, 0, 1 give a
        // two-item sendTopic holding the first and third.
        aceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                List<Subscription> sendTopic = new ArrayList<>();
                if(!selectAllBox.isChecked()){
                    for (int i = 0; i < topics.size(); i++){
                        if(topics.get(i).selected == 1){
                            topics.get(i).subscribed = 1;
                            topics.get(i).enabled = 1;
                            sendTopic.add(topics.get(i));
                        }
                    }
                }
                Intent intent;
                // Select-all checked saves the whole list after forcing every flag to 1, without
                // looking at individual selections.
                if(selectAllBox.isChecked()){
                    setAllSelected(1);
                    DatabaseProvider.getInstance(activity).getDao().saveTopics(topics);
                    setResult(RESULT_OK);
                    // The upload service is started only when UploadState's running flag is false,
                    // so a second start is not issued while an upload is in progress.
                    if(!UploadState.getInstance().running) {
                        intent = new Intent(activity, uploadService.class);
                        startService(intent);
                    }
                }else{
                    if(sendTopic.size()>0){
                        DatabaseProvider.getInstance(activity).getDao().saveTopics(sendTopic);
                        setResult(RESULT_OK);
                        if(!UploadState.getInstance().running) {
                            intent = new Intent(activity, uploadService.class);
                            startService(intent);
                        }
                    }else {
                        // With nothing selected, a message is shown and the method returns before
                        // finish, so the screen stays open for the user to choose.
                        AppUtils.showMessage(activity, getString(R.string.not_select));
                        return;
                    }
                }
                finish();
            }
        });
        selectAllBox = findViewById(R.id.chbSelectAll);
        selectAllBox.setVisibility(View.VISIBLE);
        // The leading space separates the label text from the check mark.
        String s_all = " " + getString(R.string.check_all);
        selectAllBox.setText(s_all);
        // Mirrors the checkbox state onto every topic: checking sets all flags to 1 and unchecking
        // sets all to 0.
        selectAllBox.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(selectAllBox.isChecked()){
                    setAllSelected(1);
                    return;
                }
                if(!selectAllBox.isChecked()){
                    setAllSelected(0);
                }
            }
        });
        aceptButton.show();
        aceptButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.global));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView backButton = findViewById(R.id.toolbar_back);
        IconDrawable backIcon = new IconDrawable(activity);
        backIcon.setIcon(IconResources.Icon.ic_arrow_left);
        backIcon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        backIcon.setSizeDp(28);
        backButton.setImageDrawable(backIcon);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Search is closed first so the keyboard is hidden before the activity finishes.
                closeSearch();
                finish();
            }
        });
        TextView textTitle = findViewById(R.id.tvNombre);
        textTitle.setText(R.string.list_tema);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        closeSearchIcon = findViewById(R.id.imageView_search_close);
        IconDrawable closeSearch = new IconDrawable(this);
        closeSearch.setIcon(IconResources.Icon.ic_close);
        closeSearch.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        closeSearch.setSizeDp(20);
        closeSearchIcon.setImageDrawable(closeSearch);
        searchInput = findViewById(R.id.edt_searView);
        searchIcon = findViewById(R.id.imageView_search);
        IconDrawable search = new IconDrawable(this);
        search.setIcon(IconResources.Icon.ic_search);
        search.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        search.setSizeDp(20);
        searchIcon.setImageDrawable(search);
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                closeSearchIcon.setVisibility(View.VISIBLE);
                // Clearing the text fires the watcher added below with an empty string, which
                // clears any previous filter and refreshes the list.
                searchInput.setText("");
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                // SHOW_FORCED opens the soft keyboard right away for the newly focused input.
                inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
            }
        });
        closeSearchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filter from three characters on; an empty query restores the full list
                if (s.length() > 2){
                    topicAdapter.filter(s.toString());
                } else if (s.length() == 0){
                    topicAdapter.clearFilter();
                } else {
                    // One or two characters return without notifying, so the list keeps the last
                    // filter; for example, deleting from "abc" to "ab" still shows the matches for
                    // "abc" until the field is emptied.
                    return;
                }
                topicAdapter.notifyDataSetChanged();
            }
        });
        searchIcon.setVisibility(View.VISIBLE);
        RecyclerView topicRv = findViewById(R.id.rv);
        topicRv.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter starts with the empty list from initState; its rows appear once onResume
        // calls loadTopics.
        topicAdapter = new TopicAdapter(activity, topics);
        topicRv.setAdapter(topicAdapter);
        topicRv.setBackground(activity.getResources().getDrawable(R.drawable.background_radius_familiares));
        topicRv.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        findViewById(R.id.fabMenu).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews looks up its views.
        setContentView(R.layout.my_subcription_list);
        initState();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so topics saved elsewhere show up; an empty
        // result shows a message and closes the screen.
        loadTopics();
        if(topics.size()==0){
            AppUtils.showMessage(activity, getString(R.string.list_empty_tematica));
            finish();
        }
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
