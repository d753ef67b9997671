/*
 * Edits and saves a market entry for one scanned code, which arrives with optional coordinates and
 * a report id through the launching intent. onCreate must call readIntentExtras before setupViews,
 * because setupViews reads the code, the RIF option lists, the report model and the rubro lists
 * that it loads. setupViews then wires the form, the RIF type dialog and the rubro picker, and
 * ends with loadEntry, which fills the fields from any entry already stored for that code.
 * saveEntry validates the RIF and rubro, stores the entry with status 1, starts the upload service
 * when it is not running, and returns RESULT_OK. The rubro picker dialog shares rubroEdit,
 * pesoEdit and pesoLayout with its two adapters, and the dialog is dismissed on pause and destroy.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.RubroExpandableAdapter;
import ve.jmtsolutiontechnologyca.veqr.adapters.RubroSearchAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DisplayInfo;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.uploadService;
import ve.jmtsolutiontechnologyca.veqr.utilities.AnimatedExpandableListView;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.SpinnerAdapter;
import icons.drawable.core.IconDrawable;
import org.apache.commons.lang3.text.WordUtils;

public class MercadoDatosActivity extends AppCompatActivity {

    /**
     * Taken from the "codebar" extra. It is shown in the header, chooses the RIF hint, and is the
     * key used to load and save the entry.
     */
    private String codebar;

    /**
     * Picking row `which` in the RIF dialog (rows from rifOptions) writes
     * rifTypeOptions.get(which) into rifTypeEdit, so both resource arrays must have the same
     * length and order.
     */
    private List<String> rifTypeOptions;
    private List<String> rifOptions;

    /**
     * Flat list handed to the search adapter; rubroNames and rubroGroups feed the expandable
     * category list instead.
     */
    private List<String> rubroCategories;

    private List<String> rubroNames;

    /**
     * Built by the DAO from rubroNames, so its keys follow the group names loaded just before it.
     */
    private HashMap<String, List<String>> rubroGroups;

    private EditText rifTypeEdit;
    private EditText rifNumberEdit;
    private EditText descripcionEdit;
    private EditText precioEdit;
    private EditText rubroEdit;
    private EditText pesoEdit;

    /**
     * Kept as a field so onPause and onDestroy can dismiss the most recently opened picker dialog.
     */
    private AlertDialog rubroDialog;

    private TextInputLayout pesoLayout;

    /**
     * Set by loadEntry, either to the stored entry for the code or to a fresh one; saveEntry only
     * creates one if it is still null.
     */
    private MercadoEntry entry;

    /**
     * Set only when the intent has an "idReporte" extra. When present, its config.cp string or its
     * type picks the accent color for the header, the button and the dialog titles.
     */
    private RegisterModel existingQuestion;

    private CheckBox notRifCheckBox;

    /**
     * Strings built from the double extras, so a missing coordinate reads "0.0".
     */
    private String latitude;
    private String longitude;

    private void setupViews(){

        // The title is blanked so only the layout's own header views show text, with a tinted back
        // arrow that closes the screen.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ImageView toolbarBack = findViewById(R.id.toolbar_back);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_arrow_left);
        iconDrawable.setColor(getResources().getColor(R.color.colorPrimaryDark));
        iconDrawable.setSizeDp(36);
        toolbarBack.setImageDrawable(iconDrawable);

        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        TextView codeText = findViewById(R.id.textView_code);
        codeText.setText(codebar);

        TextView tvHeaderTitle = findViewById(R.id.textView_header_title);
        tvHeaderTitle.setText(getString(R.string.data_productos));

        rifNumberEdit = findViewById(R.id.edt_Rif);
        precioEdit = findViewById(R.id.edt_Precio);
        pesoEdit = findViewById(R.id.edtPesoRubro);

        rifTypeEdit = findViewById(R.id.edt_type_Rif);
        descripcionEdit = findViewById(R.id.edt_Descripcion);
        rubroEdit = findViewById(R.id.edtRubro);

        // Long clicks are consumed so the text selection menu does not open
        precioEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        pesoEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        pesoLayout = findViewById(R.id.ti_Peso);

        TextView tvRifHINT = findViewById(R.id.tvRifHint);

        // Codes starting with "759" ask for the manufacturer's RIF, all others for the importer's
        if (!codebar.isEmpty()){
            // substring(0, 3) needs a code of at least three characters.
            String restProducto = codebar.substring(0, 3);

            if (restProducto.contentEquals("759")){
                tvRifHINT.setHint(getString(R.string.rif_fabricante));
            }else {
                tvRifHINT.setHint(getString(R.string.rif_importador));
            }
        }

        FloatingActionButton floatingActionButton = findViewById(R.id.floatingAddButton);
        floatingActionButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                saveEntry();
            }
        });

        rubroEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rubroEdit.requestFocus();
                InactivityTimer.getInstance().reset();
                return false;
            }
        });

        rifTypeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rifTypeEdit.requestFocus();

                InactivityTimer.getInstance().reset();

                return false;
            }
        });

        rifTypeEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(MercadoDatosActivity.this);

                SpinnerAdapter adapter = new SpinnerAdapter(MercadoDatosActivity.this,
                        R.layout.adapter_spinner_row, rifOptions, rifTypeOptions.get(0));

                String color = "";

                // The color stays "" when there is no report model. Otherwise config.cp wins when
                // non-empty; failing that, type 0 → global, 1 → personal, 2 → special and any
                // other value (e.g. 5) → special_grupo.
                if (existingQuestion != null){

                    if (!existingQuestion.config.cp.isEmpty()) {
                        color = existingQuestion.config.cp;
                    } else {
                        if (existingQuestion.type == 0) {
                            color = getResources().getString(R.color.global);
                        } else if (existingQuestion.type == 1) {
                            color = getResources().getString(R.color.personal);
                        } else if (existingQuestion.type == 2) {
                            color = getResources().getString(R.color.special);
                        } else {
                            color = getResources().getString(R.color.special_grupo);
                        }
                    }

                    // Drops the alpha part so the value can be used as an HTML font color
                    color = color.replaceFirst("ff", "");
                }

                AlertDialog.Builder spinnerDialog = new AlertDialog.Builder(MercadoDatosActivity.this);
                // The title is colored through an HTML font tag because the dialog title accepts
                // styled text built by Html.fromHtml.
                spinnerDialog.setTitle(Html.fromHtml("<font color=\"" + color  + "\">"
                        + getString(R.string.selectRif) + "</font>"));
                spinnerDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rifTypeEdit.setText(rifTypeOptions.get(which));
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = spinnerDialog.create();

                dialog.show();
            }
        });

        // Same color choice as the RIF dialog, applied to the header text and the floating button
        // tint. Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (existingQuestion != null){

            if (!existingQuestion.config.cp.isEmpty()) {
                ColorStateList tint = ColorStateList.valueOf(Color.parseColor(existingQuestion.config.cp));
                tvHeaderTitle.setTextColor(tint);
                floatingActionButton.setBackgroundTintList(tint);
            }else {

                int existingColorRes;

                if (existingQuestion.type == 0) {
                    existingColorRes = R.color.global;
                } else if (existingQuestion.type == 1) {
                    existingColorRes = R.color.personal;
                } else if (existingQuestion.type == 2) {
                    existingColorRes = R.color.special;
                } else {
                    existingColorRes = R.color.special_grupo;
                }

                tvHeaderTitle.setTextColor(getResources().getColor(existingColorRes));
                floatingActionButton.setBackgroundTintList(ContextCompat.getColorStateList(this, existingColorRes));
            }
        }

        // Inputs use 16sp, or 18sp when the screen density is at least 320 dpi.
        float Text_size_Edit = 16;

        if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
            Text_size_Edit = 18;
        }

        rubroEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Text_size_Edit);
        pesoEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Text_size_Edit);
        rifNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Text_size_Edit);
        rifTypeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Text_size_Edit);
        descripcionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Text_size_Edit);

        notRifCheckBox = findViewById(R.id.chbRifNOT);

        // Checking the box disables both RIF fields; saveEntry then stores an empty RIF whatever
        // they contain.
        notRifCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                rifNumberEdit.setEnabled(!isChecked);
                rifTypeEdit.setEnabled(!isChecked);

            }
        });

        // The picker is wired before loadEntry runs, and the weight field starts disabled;
        // loadEntry re-enables it when the stored rubro has a weight type.
        setupRubroPicker();

        pesoEdit.setEnabled(false);

        // Runs last, because it writes into the views looked up above.
        loadEntry();
    }

    private void saveEntry(){

        if (entry == null){
            entry = new MercadoEntry();
        }

        String peso = pesoEdit.getText()
                .toString();

        // Both branches store the field's text, so an empty field stores "".
        if (!peso.isEmpty()) {
            entry.peso = peso;
        }else {
            entry.peso = "";
        }

        String tipoRif = rifTypeEdit.getText()
                .toString();

        String numeroRif = rifNumberEdit.getText()
                .toString();

        String rif = "";

        try {

            // With a number entered and the box unchecked, the RIF must pass isValidRif and is
            // stored as "type-number" (e.g. type T with number 123 gives "T-123"). A failure, or
            // any exception, shows rifFail, focuses the number and returns before anything is
            // saved. In every other case an empty RIF is stored.
            if (!numeroRif.isEmpty() && !notRifCheckBox.isChecked()) {

                if (AppUtils.isValidRif(numeroRif, tipoRif)) {
                    rif = tipoRif + "-" + numeroRif;
                }

                if (rif.isEmpty()) {
                    AppUtils.showMessage(this, getString(R.string.rifFail));
                    rifNumberEdit.requestFocus();
                    return;
                }

                entry.rif = rif;
            } else if (notRifCheckBox.isChecked() || numeroRif.isEmpty()) {
                entry.rif = rif;
            }
        }catch (Exception ignored){
            AppUtils.showMessage(this, getString(R.string.rifFail));
            rifNumberEdit.requestFocus();
            return;
        }

        entry.descripcion = descripcionEdit.getText()
                .toString();

        String precio = precioEdit.getText()
                .toString();

        // An empty price stores 0. Text that does not parse leaves entry.precio at whatever value
        // it already had.
        if (!precio.isEmpty()) {

            try {
                entry.precio = Double.parseDouble(precio);
            }catch (Exception ignored){

            }
        }else {
            entry.precio = 0;
        }

        String rubros = rubroEdit.getText().toString();

        // A rubro is required. Its name is resolved to an id through the DAO, and any exception,
        // including reading .id from a null result, shows rubroFail and aborts the save.
        if (rubros.isEmpty()){

            AppUtils.showMessage(this, getString(R.string.rubroFail));
            return;
        }

        try {

            int rubroId = DatabaseProvider.getInstance(this).getDao().getRubroByName(rubros).id;

            entry.rubro = String.valueOf(rubroId);
        }catch (Exception ignored){
            AppUtils.showMessage(this, getString(R.string.rubroFail));
            return;
        }

        // readIntentExtras gives "0.0" for a missing coordinate.
        if (latitude != null && longitude != null && !latitude.contentEquals("0.0") && !longitude.contentEquals("0.0")) {

            entry.lat = latitude;
            entry.lon = longitude;
        }

        entry.codebar = codebar;
        entry.status = 1;

        // The entry is written with status 1 before the upload service is checked, so the upload
        // can find it.
        DatabaseProvider.getInstance(this).getDao().saveMercadoEntry(entry, 1);

        // The service is started only when UploadState reports that no upload is running.
        if (!UploadState.getInstance().running) {
            startService(new Intent(this, uploadService.class));
        }

        // RESULT_OK tells the caller that an entry was stored; leaving by the back arrow sends no
        // result.
        setResult(RESULT_OK);
        finish();
    }

    private void loadEntry(){

        // Without a code there is nothing to load or save against, so the screen closes.
        if (codebar != null){

            entry = DatabaseProvider.getInstance(this).getDao()
                            .getMercadoEntryByCodebar(codebar);

            if (entry != null) {

                String rif = entry.rif;

                // A stored "T-123" splits into two parts and fills both RIF fields. An empty RIF
                // splits into one empty part, so the fields stay blank.
                String[] rifArray = rif.split("-");

                // The steps share one try block, so an exception in the rubro lookup also skips
                // the RIF and weight steps that follow it.
                try {

                    String rubroNutricional = DatabaseProvider.getInstance(this)
                            .getDao()
                            .getRubroName(entry.rubro);

                    if (!rubroNutricional.isEmpty()) {
                        rubroEdit.setText(rubroNutricional);
                    }

                    if (rifArray.length == 2) {
                        rifTypeEdit.setText(rifArray[0]);
                        rifNumberEdit.setText(rifArray[1]);
                    }

                    String tipoPeso = DatabaseProvider.getInstance(this)
                            .getDao().getRubroWeightType(rubroNutricional);

                    // A weight type enables the weight field for signed decimal input and shows
                    // the type as its hint, capitalized word by word (e.g. "PESO NETO" becomes
                    // "Peso Neto").
                    if (tipoPeso != null){
                        pesoEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        pesoLayout.setHint(WordUtils.capitalizeFully(tipoPeso));
                        pesoEdit.setEnabled(true);
                        pesoEdit.setText(entry.peso);
                    }
                }catch (Exception ignored){

                }

                descripcionEdit.setText(entry.descripcion);

                try{
                    // A price of 0 leaves the field empty; other values show as a double's text,
                    // e.g. 10 shows as "10.0".
                    if (entry.precio != 0) {
                        precioEdit.setText(entry.precio + "");
                    }
                }catch (Exception ignored){}


            } else {
                // No stored entry for this code, so saveEntry will fill a new one.
                entry = new MercadoEntry();
            }

        }else {
            finish();
        }
    }

    /**
     * Must run before setupViews, which reads every field loaded here.
     */
    private void readIntentExtras() {

        Intent intent = getIntent();

        String id = intent.getStringExtra("idReporte");

        if (id != null) {
            existingQuestion = DatabaseProvider.getInstance(this).getDao()
                    .getRegisterModel(id);
        }

        codebar = intent.getStringExtra("codebar");

        // A missing extra becomes 0 and therefore the string "0.0", which saveEntry treats as no
        // location.
        latitude = String.valueOf(intent.getDoubleExtra("lat", 0));
        longitude = String.valueOf(intent.getDoubleExtra("lon", 0));

        String[] rifOpts = getResources().getStringArray(R.array.rif_type);
        rifTypeOptions = new ArrayList<>(Arrays.asList(rifOpts));

        String[] rifN = getResources().getStringArray(R.array.rif);
        rifOptions = new ArrayList<>(Arrays.asList(rifN));

        // The three rubro lists are read once per creation, and every picker dialog opened later
        // reuses them.
        rubroCategories = DatabaseProvider.getInstance(this)
                .getDao().getRubroList();

        rubroNames = DatabaseProvider.getInstance(this)
                .getDao().getRubroGroupNames();

        rubroGroups = DatabaseProvider.getInstance(this)
                .getDao().getRubroGroups(rubroNames);
    }

    private void setupRubroPicker(){

        // Each tap builds a fresh dialog view with new adapters, replacing the rubroDialog
        // reference.
        rubroEdit.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppUtils.hideKeyboard(MercadoDatosActivity.this);

                LayoutInflater mInflater = (LayoutInflater)
                        getSystemService(
                                Activity.LAYOUT_INFLATER_SERVICE
                        );

                // The view is inflated with a null parent because the dialog supplies its own
                // container.
                View view = mInflater.inflate(R.layout.rubros_list_item, null);

                final ImageView rubroLook = view.findViewById(R.id.imgSearch);

                IconDrawable iconLook = new IconDrawable(MercadoDatosActivity.this);
                iconLook.setIcon(IconResources.Icon.ic_search);
                iconLook.setColor(ColorStateList.valueOf(getResources()
                            .getColor(R.color.textColor)).getDefaultColor());
                iconLook.setSizeDp(20);
                rubroLook.setImageDrawable(iconLook);

                final TextView tvTitle = view.findViewById(R.id.tvTilte);

                if (existingQuestion != null) {

                    int color;

                    if (!existingQuestion.config.cp.isEmpty()) {
                        color = Color.parseColor(existingQuestion.config.cp);
                    } else {

                        if (existingQuestion.type == 0) {
                            color = getResources().getColor(R.color.global);
                        } else if (existingQuestion.type == 1) {
                            color = getResources().getColor(R.color.personal);
                        } else if (existingQuestion.type == 2) {
                            color = getResources().getColor(R.color.special);
                        } else {
                            color = getResources().getColor(R.color.special_grupo);
                        }
                    }

                    tvTitle.setTextColor(color);
                }

                final EditText edtRubro = view.findViewById(R.id.edtSearchRubro);

                float Text_size_Edit = 16;

                if (DisplayInfo.getInstance().metrics.densityDpi >= 320) {
                    Text_size_Edit = 18;
                }

                edtRubro.setTextSize(TypedValue.COMPLEX_UNIT_SP, Text_size_Edit);

                final InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                final AnimatedExpandableListView listView = view.findViewById(R.id.lvExpCategRubro);

                // Gets the same form views and input manager as the search adapter, so both lists
                // work on the same fields.
                RubroExpandableAdapter adapter = new RubroExpandableAdapter(MercadoDatosActivity.this,
                        rubroNames, rubroGroups, rubroEdit, pesoEdit, pesoLayout, imm);

                listView.setAdapter(adapter);

                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {

                        // Returning true consumes the click, so only these animated calls expand
                        // or collapse the group.
                        if (listView.isGroupExpanded(groupPosition)) {
                            listView.collapseGroupWithAnimation(groupPosition);
                        } else {
                            listView.expandGroupWithAnimation(groupPosition);
                        }

                        return true;
                    }
                });

                final RecyclerView recyclerView = view.findViewById(R.id.rvRubroList);
                // Stays hidden until at least two characters are typed into the search field.
                recyclerView.setVisibility(View.GONE);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MercadoDatosActivity.this);

                recyclerView.setLayoutManager(linearLayoutManager);

                final RubroSearchAdapter rubroSearchAdapter = new RubroSearchAdapter(MercadoDatosActivity.this,
                        rubroCategories, rubroEdit, pesoEdit, pesoLayout, imm);

                // Toggles between the category list and the search field
                rubroLook.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {

                        // The title's visibility holds the mode. When visible, the dialog switches
                        // to search: the title is replaced by a cleared search field, the icon
                        // becomes a close icon, the keyboard is forced open and the category list
                        // is hidden. Otherwise every step is reversed and the filter is reset.
                        if (tvTitle.getVisibility() == View.VISIBLE) {
                            tvTitle.setVisibility(View.GONE);
                            edtRubro.setVisibility(View.VISIBLE);
                            edtRubro.setText("");
                            edtRubro.requestFocus();

                            IconDrawable iconLookClose = new IconDrawable(MercadoDatosActivity.this);
                            iconLookClose.setIcon(IconResources.Icon.ic_close);
                            iconLookClose.setColor(ColorStateList.valueOf(getResources()
                                    .getColor(R.color.textColor)).getDefaultColor());
                            iconLookClose.setSizeDp(20);
                            rubroLook.setImageDrawable(iconLookClose);

                            if (imm != null) {
                                imm.showSoftInput(edtRubro, InputMethodManager.SHOW_FORCED);
                            }

                            listView.setVisibility(View.GONE);

                        } else if (tvTitle.getVisibility() == View.GONE) {
                            tvTitle.setVisibility(View.VISIBLE);
                            edtRubro.setVisibility(View.GONE);

                            if (imm != null) {
                                imm.hideSoftInputFromWindow(edtRubro.getWindowToken(), 0);
                            }

                            // Clearing and refreshing here means the next search starts from the
                            // full list.
                            rubroSearchAdapter.clearFilter();
                            rubroSearchAdapter.refresh();

                            IconDrawable iconLookOpen = new IconDrawable(MercadoDatosActivity.this);
                            iconLookOpen.setIcon(IconResources.Icon.ic_search);
                            iconLookOpen.setColor(ColorStateList.valueOf(getResources()
                                    .getColor(R.color.textColor)).getDefaultColor());
                            iconLookOpen.setSizeDp(20);
                            rubroLook.setImageDrawable(iconLookOpen);

                            recyclerView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                edtRubro.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        InactivityTimer.getInstance().reset();

                        // Two or more characters show and filter the list; an empty field hides it
                        // and clears the filter. Exactly one character returns before refresh, so
                        // typing "ab" and then deleting back to "a" keeps the "ab" results
                        // showing.
                        if (s.length() > 1) {

                            if (recyclerView.getVisibility() == View.GONE) {
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                            rubroSearchAdapter.filter(s.toString());

                        } else if (s.length() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            rubroSearchAdapter.clearFilter();
                        } else {
                            return;
                        }

                        rubroSearchAdapter.refresh();

                    }
                });

                recyclerView.setAdapter(rubroSearchAdapter);

                final AlertDialog.Builder mBuilder =
                        new AlertDialog.Builder(MercadoDatosActivity.this);
                mBuilder.setView(view);
                mBuilder.setCancelable(true);
                rubroDialog = mBuilder.create();

                rubroDialog.show();

                // Both adapters are handed the dialog only after it has been created and shown.
                rubroSearchAdapter.setDialog(rubroDialog);

                adapter.setDialog(rubroDialog);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mercado_preguntas_item);

        // Extras are read first because setupViews and loadEntry depend on them.
        readIntentExtras();

        setupViews();

        // Status bar coloring exists only from API 21, and it needs the system bar background flag
        // set first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onDestroy() {

        // Dismissing here keeps the dialog window from outliving the activity.
        if (rubroDialog != null && rubroDialog.isShowing()) {
            rubroDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // The picker is closed whenever the screen is paused and is not reopened on return.
        if (rubroDialog != null && rubroDialog.isShowing()) {
            rubroDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key event restarts the inactivity timer, like the field touch handlers
        // above.
        InactivityTimer.getInstance().reset();
    }
}
