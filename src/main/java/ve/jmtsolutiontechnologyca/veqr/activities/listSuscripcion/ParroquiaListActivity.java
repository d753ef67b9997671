/*
 * Lets the user pick which parishes of one municipality, given along with its state in the intent
 * extras, to subscribe to, and saves the choice when the send button is pressed. loadItems refills
 * items from the database on each resume and keeps selectedItems as a separate snapshot of the
 * parishes that were already selected. The send handler compares that snapshot with the current
 * checkboxes to find what changed. Depending on the select-all box and on whether every parish
 * ends up checked, the municipality is stored as complete or partial, the matching parishes are
 * saved, and the upload service is started if UploadState shows none running. The screen reuses
 * the subscription list layout, showing the plain list and hiding the floating menu.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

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
import ve.jmtsolutiontechnologyca.veqr.adapters.SelectionAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.Parish;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

public class ParroquiaListActivity extends AppCompatActivity {

    private InputMethodManager inputMethodManager;
    private Activity activity;
    /**
     * items is the list shown and edited through the adapter; selectedItems holds copies of the
     * parishes selected at load time, so checkbox changes in items do not alter it.
     */
    private List<Parish> items,selectedItems;
    private androidx.recyclerview.widget.RecyclerView rvItem;
    private SelectionAdapter adapter;
    private CheckBox selectAllCheckBox;
    private String municipio,estado;
    private EditText searchEditText;
    private ImageView searchIcon,searchCloseIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_subcription_list);
        readArguments();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityTimer.getInstance().reset();
    }

    private void readArguments() {
        activity = this;
        // getExtras() returns null when the starting intent carries no extras, and this line would
        // then throw, so callers must pass extras; a missing key falls back to an empty string.
        municipio = getIntent().getExtras().getString("municipio","");
        estado = getIntent().getExtras().getString("estado","");
        items = new ArrayList<Parish>();
    }

    private void setupViews() {
        FloatingActionButton fabSend = findViewById(R.id.floatingSend);
        IconDrawable editIcon = new IconDrawable(activity);
        editIcon.setIcon(IconResources.Icon.ic_check);
        ColorStateList myColor2 = ColorStateList.valueOf(activity.getResources().getColor(R.color.white));
        editIcon.setColor(myColor2.getDefaultColor());
        editIcon.setSizeDp(28);
        fabSend.setImageDrawable(editIcon);

        fabSend.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                List<Parish> itemsToSend = new ArrayList<>();
                // When an earlier selection exists, only the differences are sent; otherwise every
                // checked parish is sent.
                if (selectedItems.size() > 0) {
                    // First pass: a snapshot entry whose name matches a parish whose selected flag
                    // now differs was unchecked since loading, so the copy is zeroed on all three
                    // flags and queued. For example, if A and B were selected at load and the user
                    // unchecks B, B's copy goes out with selected 0.
                    for (int i = 0; i < items.size(); i++) {
                        for (int j = 0; j < selectedItems.size(); j++) {
                            if (selectedItems.get(j).name.contentEquals(items.get(i).name)) {
                                if (selectedItems.get(j).selected != items.get(i).selected) {
                                    selectedItems.get(j).selected = 0;
                                    selectedItems.get(j).individual = 0;
                                    selectedItems.get(j).active = 0;
                                    itemsToSend.add(selectedItems.get(j));
                                }
                            }
                        }
                    }
                    // Second pass: a parish that is absent from the snapshot by name but now
                    // checked is a new pick, queued with active set to 1, while its individual
                    // value is left as loaded.
                    for (int i = 0; i < items.size(); i++) {
                        boolean encontrado = false;
                        for (int j = 0; j < selectedItems.size(); j++) {
                            if (selectedItems.get(j).name.contentEquals(items.get(i).name)) {
                                encontrado = true;
                                break;
                            }
                        }
                        if (!encontrado) {
                            if(items.get(i).selected == 1) {
                                items.get(i).active = 1;
                                itemsToSend.add(items.get(i));
                            }
                        }
                    }
                } else {
                    //solo elementos marcados
                    boolean check = selectAllCheckBox.isChecked() ? false : true;
                    // check, set just above, is true when select-all is unchecked, so individual
                    // becomes 1 without select-all and 0 with it.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).selected == 1) {
                            items.get(i).active = 1;
                            items.get(i).individual = check ? 1 : 0;
                            itemsToSend.add(items.get(i));
                        }
                    }
                }

                // A checked select-all overrides itemsToSend: the municipality is marked complete
                // and the whole items list is saved with 0 as the last argument, even when nothing
                // changed.
                if (selectAllCheckBox.isChecked()) {
                    DatabaseProvider.getInstance(activity).getDao().markMunicipioComplete(estado,municipio);
                    DatabaseProvider.getInstance(activity).getDao().saveParroquias(items,municipio,0);
                    ParroquiaListActivity.this.setResult(RESULT_OK);

                    Intent uploadIntent;
                    // The upload service is started only when UploadState does not report an
                    // upload as running.
                    if(!UploadState.getInstance().running) {
                        uploadIntent = new Intent(activity, uploadService.class);
                        startService(uploadIntent);
                    }
                }
                else {
                    if (itemsToSend.size() > 0) {
                        // cantidad counts queued parishes that are still selected; deselections
                        // from the first pass carry selected 0 and lower it.
                        int cantidad = 0;
                        for (int i = 0; i < itemsToSend.size(); i++) {
                            if (itemsToSend.get(i).selected == 1) cantidad++;
                        }
                        // The municipality is complete only when every parish is queued and every
                        // one is selected, for example 3 of 3 checked from an empty snapshot.
                        // Checking 2 of 3, or any unchecking, stores it as partial and saves just
                        // the queued parishes with 1 as the last argument.
                        if(itemsToSend.size() == items.size() && cantidad == items.size()) {
                            DatabaseProvider.getInstance(activity).getDao().markMunicipioComplete(estado,municipio);
                            DatabaseProvider.getInstance(activity).getDao().saveParroquias(items,municipio,0);
                        } else{
                            DatabaseProvider.getInstance(activity).getDao().markMunicipioPartial(estado,municipio);

                            DatabaseProvider.getInstance(activity).getDao().saveParroquias(itemsToSend,municipio,1);
                        }

                        setResult(RESULT_OK);

                        Intent uploadIntent;
                        if(!UploadState.getInstance().running) {
                            uploadIntent = new Intent(activity, uploadService.class);
                            startService(uploadIntent);
                        }

                    } else {
                        // Reached with nothing queued: a snapshot entry still marked selected
                        // means an earlier choice stands, so the screen finishes with RESULT_OK
                        // without saving. With no selection at all, the message is shown and the
                        // screen stays open.
                        boolean flag = false;
                        for (int i = 0; i < selectedItems.size(); i++) if (selectedItems.get(i).selected == 1) {
                            flag = true;
                            break;
                        }
                        if (flag) setResult(RESULT_OK);
                        else {
                            AppUtils.showMessage(activity,getString(R.string.not_select));
                            return;
                        }
                    }
                }
                // Reached on every path except the no-selection message above.
                finish();
            }
        });
        fabSend.show();
        fabSend.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.global));
        selectAllCheckBox = findViewById(R.id.chbSelectAll);
        selectAllCheckBox.setVisibility(View.VISIBLE);


        //SI LA LISTA ES PARROQUIAS SE VA HACER CON EL TITULO DE MUNICIPIOS
        String s = " " + municipio;
        // The checkbox label is the municipality name after a leading space.
        selectAllCheckBox.setText(s);
        selectAllCheckBox.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Toggling select-all checks or unchecks every parish at once through
                // setAllSelected.
                if (selectAllCheckBox.isChecked()) {
                    setAllSelected(1);
                } else {
                    if(selectAllCheckBox.isChecked()) return;
                    setAllSelected(0);
                }
            }
        });

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView btnBack = findViewById(R.id.toolbar_back);
        IconDrawable leftIcon = new IconDrawable(activity);
        leftIcon.setIcon(IconResources.Icon.ic_arrow_left);
        ColorStateList myColor1 = ColorStateList.valueOf(getResources().getColor(R.color.textColor));
        leftIcon.setColor(myColor1.getDefaultColor());
        leftIcon.setSizeDp(28);
        btnBack.setImageDrawable(leftIcon);
        btnBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                closeSearch();
                finish();
            }
        });


        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        searchCloseIcon = findViewById(R.id.imageView_search_close);
        IconDrawable iconClose = new IconDrawable(this);
        iconClose.setIcon(IconResources.Icon.ic_close);
        ColorStateList myColor = ColorStateList.valueOf(getResources().getColor(R.color.textColor));
        iconClose.setColor(myColor.getDefaultColor());
        iconClose.setSizeDp(20);
        searchCloseIcon.setImageDrawable(iconClose);
        searchEditText = findViewById(R.id.edt_searView);
        searchIcon = findViewById(R.id.imageView_search);
        IconDrawable iconSearch = new IconDrawable(this);
        iconSearch.setIcon(IconResources.Icon.ic_search);
        ColorStateList myColor3 =  ColorStateList.valueOf(getResources().getColor(R.color.textColor));
        iconSearch.setColor(myColor3.getDefaultColor());
        iconSearch.setSizeDp(20);
        searchIcon.setImageDrawable(iconSearch);
        searchIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Same search toggle as on the subscription list, minus the floating menu, which
                // this screen hides.
                searchIcon.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchEditText.setText("");
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                findViewById(R.id.toolbar_image).setVisibility(View.GONE);
                inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            }
        });
        searchCloseIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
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
                // Filtering starts at three characters; one or two characters return without
                // notifying, and an empty field shows all parishes again.
                if (s.length() > 2) adapter.filter(s.toString());
                else if (s.length() == 0) adapter.resetFilter();
                else return;
                adapter.notifyDataSetChanged();
            }
        });

        searchIcon.setVisibility(View.VISIBLE);

        rvItem = findViewById(R.id.rv);

        rvItem.setLayoutManager(new LinearLayoutManager(this));

        // The adapter holds the items list itself, so loadItems must refill it in place rather
        // than replace it.
        adapter = new SelectionAdapter(activity, items, 3);
        rvItem.setBackground(activity.getResources().getDrawable(R.drawable.background_radius_familiares));
        rvItem.setAdapter(adapter);
        rvItem.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // The shared layout's floating menu is not used on this screen.
        findViewById(R.id.fabMenu).setVisibility(View.GONE);
    }

    private void closeSearch() {
        try {
            // Does nothing while search is closed; exceptions are swallowed so the back button
            // still finishes.
            if (searchIcon.getVisibility() != View.VISIBLE) {
                searchIcon.setVisibility(View.VISIBLE);
                searchCloseIcon.setVisibility(View.GONE);
                searchEditText.setVisibility(View.GONE);
                findViewById(R.id.toolbar_image).setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                adapter.resetFilter();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    private void loadItems() {
        items.clear();
        items.addAll(DatabaseProvider.getInstance(this).getDao().getParroquias(municipio,estado));
        // items is re-read on each resume, so unsent checkbox changes are dropped, and the
        // snapshot is rebuilt from the fresh data.
        selectedItems = new ArrayList<>();

        if (items.size() != 0) {
            for (int i=0;i<items.size();i++) {
                if(items.get(i).selected == 1) {
                    // The copies carry only name, selected and active, so zeroing a copy in the
                    // send handler never touches the displayed item, which is matched by name.
                    Parish parish = new Parish();
                    parish.selected = 1;
                    parish.name = items.get(i).name;
                    parish.active = items.get(i).active;
                    selectedItems.add(parish);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setAllSelected(int selected) {
        // Sets selected and active together on every parish and leaves individual unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (selected == 1) {
                items.get(i).selected = 1;
                items.get(i).active = 1;
            } else {
                items.get(i).selected = 0;
                items.get(i).active = 0;
            }
        }
        adapter.notifyDataSetChanged();
    }

}
