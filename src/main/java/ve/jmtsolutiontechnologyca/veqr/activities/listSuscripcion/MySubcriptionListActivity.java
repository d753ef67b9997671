/*
 * Shows the locally stored subscriptions in a list, with a toolbar search filter, a floating menu
 * that opens the geographic and thematic list screens, and pull-to-refresh. onCreate builds the
 * state and then the views, and each onResume reloads the list from the database and may start a
 * sync. The adapter holds the same list object that reloadList clears and refills, so that list
 * must exist before the adapter is built and must never be replaced. The activity is passed to the
 * sync as its DataChangeListener and reloads through onDataChanged, and onRefresh runs the same
 * sync check.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.SubscriptionAdapter;
import ve.jmtsolutiontechnologyca.veqr.listeners.DataChangeListener;
import ve.jmtsolutiontechnologyca.veqr.model.Subscription;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class MySubcriptionListActivity extends AppCompatActivity implements DataChangeListener, SwipeRefreshLayout.OnRefreshListener {

    private FloatingActionMenu fabMenu;
    private InputMethodManager inputMethodManager;
    private Activity activity;
    private EditText searchEditText;
    private ImageView searchIcon,searchCloseIcon;
    private androidx.recyclerview.widget.RecyclerView rvSubscriptions;
    private SwipeRefreshLayout swipeRefresh;
    private SubscriptionAdapter adapter;
    /**
     * Backing list shared by reference with the adapter; only reloadList changes it, and it does
     * so in place.
     */
    private List<Subscription> subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_subcription_list);
        // initState must run first because setupViews hands the subscriptions list to the adapter;
        // in the other order the adapter would receive null.
        initState();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload runs on every resume, so the list reflects the database each time the screen
        // returns to the front, including after coming back from the screens the floating menu
        // opens.
        reloadList();
        syncSubscriptions();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    private void initState() {
        activity = this;
        subscriptions = new ArrayList<>();
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView btnBack = findViewById(R.id.toolbar_back);
        IconDrawable leftIcon = new IconDrawable(activity);
        leftIcon.setIcon(IconResources.Icon.ic_arrow_left);
        ColorStateList myColor2 = ColorStateList.valueOf(activity.getResources().getColor(R.color.textColor));
        leftIcon.setColor(myColor2.getDefaultColor());
        leftIcon.setSizeDp(28);
        btnBack.setImageDrawable(leftIcon);
        // Collapses an open search, which hides the keyboard and clears the filter, before leaving
        // the screen.
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
                finish();
            }
        });

        TextView tvNombre = findViewById(R.id.tvNombre);
        tvNombre.setText(getString(R.string.list_sms));

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        searchCloseIcon = findViewById(R.id.imageView_search_close);
        IconDrawable iconClose = new IconDrawable(this);
        iconClose.setIcon(IconResources.Icon.ic_close);
        ColorStateList myColor1 = ColorStateList.valueOf(getResources().getColor(R.color.textColor));
        iconClose.setColor(myColor1.getDefaultColor());
        iconClose.setSizeDp(20);
        searchCloseIcon.setImageDrawable(iconClose);
        searchEditText = findViewById(R.id.edt_searView);
        searchIcon = findViewById(R.id.imageView_search);
        IconDrawable iconSearch = new IconDrawable(this);
        iconSearch.setIcon(IconResources.Icon.ic_search);
        ColorStateList myColor =  ColorStateList.valueOf(getResources().getColor(R.color.textColor));
        iconSearch.setColor(myColor.getDefaultColor());
        iconSearch.setSizeDp(20);
        searchIcon.setImageDrawable(iconSearch);
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                searchIcon.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchEditText.setText("");
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                // fabMenu is only assigned further down in setupViews; this works because the
                // click can only run after setupViews has finished.
                fabMenu.setVisibility(View.GONE);
            }
        });
        searchCloseIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The floating menu hidden when search opened is shown again here, because
                // closeSearch itself does not touch it.
                fabMenu.setVisibility(View.VISIBLE);
                closeSearch();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering starts at three characters and an empty field restores the full list.
                // With one or two characters the method returns before notifying, so the list
                // keeps whatever was shown last: typing "ab" leaves the previous view, while "abc"
                // filters.
                if (s.length() > 2) adapter.filter(s.toString());
                else if (s.length() == 0) adapter.resetFilter();
                else return;
                adapter.notifyDataSetChanged();
            }
        });

        searchIcon.setVisibility(View.VISIBLE);

        rvSubscriptions = findViewById(R.id.rvSus);

        // The layout is shared with ParroquiaListActivity; this screen uses the swipe-refresh
        // container that holds rvSus and hides the plain rv list.
        findViewById(R.id.swRLRV).setVisibility(View.VISIBLE);
        findViewById(R.id.rv).setVisibility(View.GONE);

        rvSubscriptions.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter keeps a reference to subscriptions, which is still empty here; onResume
        // fills it.
        adapter = new SubscriptionAdapter(activity, subscriptions);
        rvSubscriptions.setAdapter(adapter);
        fabMenu = (FloatingActionMenu) findViewById(R.id.fabMenu);

        FloatingActionButton btnGeo = findViewById(R.id.btnGeografica);
        IconDrawable geoIcon = new IconDrawable(this);
        geoIcon.setIcon(IconResources.Icon.ic_list_geo_ico);
        ColorStateList myColor3 = ColorStateList.valueOf(getResources().getColor(R.color.white));
        geoIcon.setColor(myColor3.getDefaultColor());
        geoIcon.setSizeDp( 17);
        btnGeo.setImageDrawable(geoIcon);
        btnGeo.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(MySubcriptionListActivity.this, EstadosListActivity.class);
                startActivity(intent);
                fabMenu.close(true);
            }
        });

        FloatingActionButton btnTema = findViewById(R.id.btnTematica);
        IconDrawable themeIcon = new IconDrawable(this);
        themeIcon.setIcon(IconResources.Icon.ic_list_tema_ico);
        ColorStateList myColor4 = ColorStateList.valueOf(getResources().getColor(R.color.white));
        themeIcon.setColor(myColor4.getDefaultColor());
        themeIcon.setSizeDp( 15);
        btnTema.setImageDrawable(themeIcon);
        btnTema.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(MySubcriptionListActivity.this, TemacitcaListActivity.class);
                startActivity(intent);
                fabMenu.close(true);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swRLRV);
        // Posted to the view's queue so it runs after the layout is attached, ensuring no spinner
        // shows at start.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });

        // The same color is passed four times, so the refresh spinner cycles through one color
        // only.
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global),
                getResources().getColor(R.color.global));
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Acts only when search is open, which it detects by the search icon being hidden; calling it
     * while search is closed does nothing. Any exception is swallowed, so the back button still
     * reaches finish.
     */
    private void closeSearch() {
        try {
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.GONE);
                searchEditText.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                // resetFilter followed by a notify brings back the full list after a filter was
                // applied.
                adapter.resetFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    private void reloadList() {
        subscriptions.clear();
        // Uses clear and addAll instead of assigning a new list, so the adapter keeps seeing the
        // same object.
        subscriptions.addAll(DatabaseProvider.getInstance(this).getDao().getSubscriptions());
        adapter.notifyDataSetChanged();
    }

    private void syncSubscriptions() {
        try {
            // The stored value and today's value are compared as plain integers: stored 100 and
            // today 131 give 31, which triggers a sync, while 130 gives 30 and does not. A value
            // that Integer.valueOf cannot parse throws NumberFormatException, which lands in the
            // catch below.
            int stackDateSub = AppUtils.getInt(veQrApp.getAppContext(), "syncListaSuscripcion");
            int currentDate = Integer.valueOf(AppUtils.getCurrentDate());
            // Sync again only when the last stored sync is more than 30 behind today
            if (currentDate - stackDateSub > 30) {
                // Passes this activity, which implements DataChangeListener.
                // onDataChanged then reloads the list from the database.
                SubscriptionSync.getInstance(MySubcriptionListActivity.this).sync(this);
            }
            // The spinner is cleared right after the check in both the sync and the no-sync path,
            // as soon as sync returns, not when onDataChanged arrives.
            swipeRefresh.setRefreshing(false);
        } catch (Exception ex) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onDataChanged() {
        // Runs when the sync reports a change; the list is re-read from the database.
        reloadList();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes through the same greater-than-30 gate, so pulling inside that
        // window only hides the spinner without syncing.
        syncSubscriptions();
    }
}
