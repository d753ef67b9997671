/*
 * Lists the states read from the local database in a RecyclerView and lets the user narrow the
 * list with a toolbar search field. onCreate builds the list and the adapter. onResume refills the
 * list each time the screen returns, so loadData relies on initViews having already created the
 * adapter. The search icon, close icon and text field swap visibility to open and close the
 * search, and closing it clears the adapter's filter. When a screen started with request code 988
 * returns RESULT_OK, this activity finishes as well.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.LocationListAdapter;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class EstadosListActivity extends AppCompatActivity {

    /**
     * Same object as this; kept so listeners can pass the activity as a context.
     */
    private Activity activity;
    private InputMethodManager inputMethodManager;

    private EditText searchEdit;
    private ImageView searchIcon;
    private ImageView closeIcon;

    private LocationListAdapter adapter;
    /**
     * One list instance for the activity's life: it is handed to the adapter in initViews, and
     * loadData refills it in place.
     */
    private List<String> items;

    /**
     * Runs on every onResume, so the list is reread from the DAO each time the user comes back;
     * the adapter is told to refresh after the refill.
     */
    private void loadData() {
        items.clear();
        items.addAll(DatabaseProvider.getInstance(this).getDao().getStates());
        adapter.refreshItems();
    }

    private void initState() {
        activity = this;
        items = new ArrayList<>();
    }

    private void closeSearch() {
        try {
            // A visible search icon means the search is already closed, so nothing happens.
            // Otherwise the toolbar returns to its normal state, the keyboard is hidden and the
            // full list is shown again. Any exception is caught and dropped.
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                closeIcon.setVisibility(View.GONE);
                searchEdit.setVisibility(View.GONE);

                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                adapter.clearFilter();
                adapter.refreshItems();
            }
        } catch (Exception ignored) {
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView back = findViewById(R.id.toolbar_back);
        IconDrawable ico = new IconDrawable(activity);
        ico.setIcon(IconResources.Icon.ic_arrow_left);
        ico.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        ico.setSizeDp(28);
        back.setImageDrawable(ico);
        back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Search is closed first so the soft keyboard is hidden before the activity goes
                // away.
                closeSearch();
                finish();
            }
        });

        TextView description = findViewById(R.id.tvDescripcion);
        description.setText(getString(R.string.estados));
        description.setVisibility(View.VISIBLE);

        inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        closeIcon = findViewById(R.id.imageView_search_close);
        ico = new IconDrawable(this);
        ico.setIcon(IconResources.Icon.ic_close);
        ico.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        ico.setSizeDp(20);
        closeIcon.setImageDrawable(ico);

        searchEdit = findViewById(R.id.edt_searView);
        searchIcon = findViewById(R.id.imageView_search);
        ico = new IconDrawable(this);
        ico.setIcon(IconResources.Icon.ic_search);
        ico.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        ico.setSizeDp(20);
        searchIcon.setImageDrawable(ico);

        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                searchIcon.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
                // Clearing the text fires afterTextChanged with length 0, which clears any filter
                // left from an earlier search.
                searchEdit.setText("");
                searchEdit.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
            }
        });
        closeIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                closeSearch();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering starts at three characters. Typing "Ca" leaves the list as it was and
                // returns without a refresh, "Car" filters by that text, and deleting everything
                // clears the filter and shows the full list. Deleting from "Cara" down to "Ca"
                // keeps the results for "Car".
                if (editable.length() > 2) {
                    adapter.filter(editable.toString());
                } else if (editable.length() == 0) {
                    adapter.clearFilter();
                } else {
                    return;
                }
                adapter.refreshItems();
            }
        });
        searchIcon.setVisibility(View.VISIBLE);

        RecyclerView rv = findViewById(R.id.rv);
        final RecyclerView.LayoutManager layoutManagerPublicacion = new LinearLayoutManager(activity);
        rv.setLayoutManager(layoutManagerPublicacion);
        // Mode 1 with an empty second argument is what the state list passes; the municipality
        // screen passes 2 and the chosen state.
        adapter = new LocationListAdapter(activity, items, 1, "");
        rv.setBackground(activity.getResources().getDrawable(R.drawable.background_radius_familiares));
        rv.setAdapter(adapter);
        // 1 is DividerItemDecoration.VERTICAL, which draws a divider between rows.
        rv.addItemDecoration(new DividerItemDecoration(activity, 1));

        findViewById(R.id.fabMenu).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishes only when the screen started with request code 988 reports RESULT_OK; other
        // codes or a cancel leave this list open.
        if (requestCode == 988) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_subcription_list);
        initState();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }
}
