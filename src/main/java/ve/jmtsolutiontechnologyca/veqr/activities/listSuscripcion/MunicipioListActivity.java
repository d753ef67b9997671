/*
 * Lists the municipalities of one state, named by the "estado" intent extra, using the same
 * layout, search bar and adapter as the state list. The state name is shown as the toolbar
 * description and is passed both to the DAO query and to the adapter. The list is refilled on
 * every onResume and narrowed by the search field once three or more characters are typed. A
 * RESULT_OK from the screen started with request code 988 is passed back to this activity's caller
 * before this activity finishes.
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

public class MunicipioListActivity extends AppCompatActivity {

    /**
     * Holds an empty string when the extras carry no "estado" key, and that value is then used
     * as-is for the query and the title.
     */
    private String estado;

    private InputMethodManager inputMethodManager;

    private Activity activity;

    private EditText searchEdit;
    private ImageView searchIcon;
    private ImageView closeIcon;

    private LocationListAdapter adapter;
    /**
     * Shared with the adapter; loadData clears and refills it in place.
     */
    private List<String> items;

    /**
     * Queries getMunicipios with the current estado each time the screen resumes, then has the
     * adapter refresh.
     */
    private void loadData() {
        items.clear();
        items.addAll(DatabaseProvider.getInstance(this).getDao().getMunicipios(estado));
        adapter.refreshItems();
    }

    /**
     * Must run before initViews, which uses estado for the title and the adapter, and hands items
     * to the adapter.
     */
    private void initState() {
        activity = this;
        estado = getIntent().getExtras().getString("estado", "");
        items = new ArrayList<>();
    }

    private void closeSearch() {
        try {
            // Does nothing when the search is already closed, shown by a visible search icon.
            // Otherwise it restores the toolbar image, hides the keyboard and clears the filter so
            // the full municipality list returns. Any exception is caught and ignored.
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
                // Search is closed before finishing so the soft keyboard is hidden.
                closeSearch();
                finish();
            }
        });

        TextView description = findViewById(R.id.tvDescripcion);
        description.setText(estado);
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
                // Setting empty text triggers the watcher with length 0, which clears any earlier
                // filter before the user types.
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
                // Three or more characters filter the list, an empty field clears the filter, and
                // one or two characters return early. For example, typing "S" and then "Sa"
                // changes nothing, then "San" filters the list and refreshes it.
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
        // Mode 2 plus the state name, where the state list passes 1 and an empty string; the
        // adapter receives the same items list that loadData fills.
        adapter = new LocationListAdapter(activity, items, 2, estado);
        rv.setAdapter(adapter);
        rv.setBackground(activity.getResources().getDrawable(R.drawable.background_radius_familiares));
        // 1 is the vertical orientation, so dividers are drawn between rows.
        rv.addItemDecoration(new DividerItemDecoration(activity, 1));
        findViewById(R.id.fabMenu).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 988) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK is passed upward so the activity that started this one for a result
                // learns the child screen succeeded, then this one closes.
                setResult(RESULT_OK);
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
        // Any touch or key event on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
