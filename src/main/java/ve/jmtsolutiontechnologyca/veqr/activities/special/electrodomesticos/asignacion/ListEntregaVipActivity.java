/*
 * Shows the equipment list for the person identified by the cedula extra, lets the user select
 * items and submits that selection to the service. onCreate loads the extras and the register
 * model from the local database, then builds the screen and enqueues LoadEquipmentTask.
 * LoadEquipmentTask posts buildListRequest in the background and fills the shared items list that
 * the adapter displays. The floating button opens a confirm dialog only when some item is
 * selected, and accepting it enqueues RegisterEquipmentTask, which posts the selected ids and then
 * shows the result dialog. When no name extra is given, LoadNameTask fetches the name and caches
 * it in the database.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.asignacion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.EquipmentAdapter;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

import org.apache.commons.lang3.text.WordUtils;
import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

public class ListEntregaVipActivity extends AppCompatActivity {

    /**
     * Looked up by id from the local database in loadIntentExtras; when it is null onCreate
     * finishes before building the view, so every later method reads registerModel.config and
     * registerModel.id without a null check.
     */
    private RegisterModel registerModel;
    private LinearLayout progressLayout;
    /**
     * Created when the confirm dialog is accepted; it is dismissed by RegisterEquipmentTask on
     * most responses, or by onDestroy.
     */
    private ProgressDialog progressDialog;
    private EquipmentAdapter adapter;
    private String name;
    private TextView nameView;
    /**
     * Shared by the exit dialog and the confirm dialog, so it holds whichever of the two was
     * created last; onDestroy dismisses only that one.
     */
    private AlertDialog confirmDialog;
    private AlertDialog resultDialog;
    /**
     * This same list instance is handed to the adapter, so LoadEquipmentTask appends to it and
     * notifies the adapter, while the dialogs, the continue button and buildRegisterRequest read
     * each item's selected flag from it.
     */
    private List<Equipment> items;
    private String cedula;
    private String codebar;
    /**
     * getDoubleExtra defaults lat and lon to 0 when the extra is absent; the requests send
     * coordinates only when both are non-zero.
     */
    private double lat;
    private double lon;

    /**
     * A missing string extra leaves the matching field null; codebar stays null when absent and is
     * then left out of the requests, and a null name triggers a fetch in buildView.
     */
    private void loadIntentExtras() {
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        cedula = getIntent().getStringExtra("cedula");
        name = getIntent().getStringExtra("name");
        codebar = getIntent().getStringExtra("codebar");
        lat = getIntent().getDoubleExtra("lat", 0);
        lon = getIntent().getDoubleExtra("lon", 0);
    }

    /**
     * Must run after loadIntentExtras, because the name, the cedula and registerModel decide what
     * the header shows and which color is used.
     */
    private void buildView() {
        setContentView(R.layout.electrodomesticos_list_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        final ImageView toolbarBack = findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // -1 is Activity.RESULT_OK. The result is set before the dialog opens, so it
                // already holds if the user then leaves through the dialog.
                setResult(-1);/**CODE PARA INDICAR QUE SE PROCESO**/
                showExitDialog();
            }
        });

        TextView cedulaView = findViewById(R.id.tvCedula);
        nameView = findViewById(R.id.tvName);
        // With no name extra, LoadNameTask fills the name later. Until it does, name stays null
        // and the dialogs print an empty string in its place.
        if (name != null)
            nameView.setText(WordUtils.capitalizeFully(name));
        else
            RequestManager.getInstance().enqueue(new ServiceRequest(new LoadNameTask(), "obtenerName" + this.cedula,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres", this.cedula));
        if (cedula != null)
            cedulaView.setText(cedula);
        progressLayout = findViewById(R.id.progress_list_lay);
        FloatingActionButton button = findViewById(R.id.button_continue);
        if (registerModel != null) {
            // config.cp is a color string passed to Color.parseColor, for example "#FF0000". It
            // overrides the per-type palette below, and a value the parser cannot read throws.
            if (registerModel.config.cp != null && !registerModel.config.cp.isEmpty()) {
                nameView.setTextColor(Color.parseColor(registerModel.config.cp));
                button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor((registerModel.config.cp))));
            } else {
                // The register type picks the palette: 0 uses global, 1 uses personal, 2 uses
                // special, and any other value (for example 5) uses special_grupo.
                switch (registerModel.type) {
                    case 0: {
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.global));
                        button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        break;
                    }
                    case 1: {
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.personal));
                        button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        break;
                    }
                    case 2: {
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.special));
                        button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        break;
                    }
                    default: {
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        break;
                    }
                }
            }
        }

        LinearLayout notMyListView = findViewById(R.id.not_my_list_lay);
        // Starts empty; rows appear only after LoadEquipmentTask parses the response and notifies
        // the adapter.
        items = new ArrayList<>();
        adapter = new EquipmentAdapter(this, items, registerModel, notMyListView);
        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        // Lets the RecyclerView skip re-measuring itself when the adapter contents change.
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);
        button.show();
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The loop stops at the first selected item. With an empty list or nothing
                // selected, only the select_equipo message is shown and no request is sent.
                boolean valid = false;
                for (Equipment item : items) {
                    if (item.selected) {
                        valid = true;
                        break;
                    }
                }
                if (valid)
                    showConfirmDialog();
                else
                    AppUtils.showMessage(ListEntregaVipActivity.this, getString(R.string.select_equipo));
            }
        });

    }

    /**
     * Warns that data has not been sent and lists each selected item. button_accept_t finishes the
     * activity, while button_cancel_t only closes the dialog and leaves the screen open.
     */
    private void showExitDialog() {
        String message = getString(R.string.not_transmitidos_datos);
        for (Equipment item : items) {
            if (item.selected) {
                // Each selected name is appended on its own line; with "Nevera" and "Cocina"
                // selected, the text becomes the base message + "\n Nevera\n Cocina".
                message = message + "\n " + item.name;
            }
        }
        String title = getString(R.string.alert);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_layout, null);
        TextView titleView = v.findViewById(R.id.textView_title);
        titleView.setText(title);
        TextView messageView = v.findViewById(R.id.textView_message);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        messageView.setText(message);
        ImageView imgIcon = v.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        imgIcon.setImageDrawable(icon);
        CheckBox checkBox = v.findViewById(R.id.checkBox_show);
        checkBox.setVisibility(View.GONE);
        v.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        v.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        // Back presses and outside touches cannot close the dialog, so the user must pick one of
        // its two buttons.
        builder.setCancelable(false);
        confirmDialog = builder.create();
        Window window = confirmDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        TextView buttonCancel = v.findViewById(R.id.textViewCancel);
        buttonCancel.setText(getString(R.string.regresar));
        // Uses the same color rule as the header, except that an empty cp falls back to the global
        // color whatever the register type is.
        if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
            v.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            v.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
        }
        v.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmDialog.dismiss();
                finish();
            }
        });
        // The variable is reused to label the second text view; textViewCancel and textViewAccept
        // get separate strings.
        buttonCancel = v.findViewById(R.id.textViewAccept);
        buttonCancel.setText(getString(R.string.exit));
        v.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        v.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Shown after a successful registration. Its cancel button is hidden, so the only way out is
     * accept, which dismisses the dialog and finishes the activity.
     */
    private void showResultDialog() {
        // A null name becomes "", and capitalizeFully turns "ana perez" into "Ana Perez"; the
        // selected items are then listed one per line, as in the exit dialog.
        String message = "Se acaba de asignar a " + WordUtils.capitalizeFully(name == null ? "" : name) + " ("+cedula+") los siguientes equipos:";
        for (Equipment item : items) {
            if (item.selected) {
                message = message + "\n " + item.name;
            }
        }
        String title = getString(R.string.information_sincolor);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_layout, null);
        TextView titleView = v.findViewById(R.id.textView_title);
        titleView.setText(title);
        TextView messageView = v.findViewById(R.id.textView_message);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        messageView.setText(message);
        ImageView imgIcon = v.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        imgIcon.setImageDrawable(icon);
        CheckBox checkBox = v.findViewById(R.id.checkBox_show);
        checkBox.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        builder.setCancelable(false);
        resultDialog = builder.create();
        Window window = resultDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        TextView buttonCancel = v.findViewById(R.id.textViewCancel);
        buttonCancel.setText(getString(R.string.regresar));
        v.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        v.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);
        // Same color choice as the exit dialog: an empty or null cp gives the global color,
        // otherwise the parsed cp color.
        if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
            v.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            v.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
        }
        v.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                resultDialog.dismiss();
                finish();
            }
        });
        buttonCancel = v.findViewById(R.id.textViewAccept);
        buttonCancel.setText(getString(R.string.continuar));
        // The cancel button is hidden here, so its listener below is never reached from the
        // screen.
        v.findViewById(R.id.button_cancel_t).setVisibility(View.GONE);
        v.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                resultDialog.dismiss();
            }
        });
    }

    /**
     * Lists the selected items before sending. Accepting it starts the registration request, while
     * the other button only closes the dialog, so the selection can still be changed.
     */
    private void showConfirmDialog() {
        String message = "Se va asignar a " + WordUtils.capitalizeFully(name == null ? "" : name) + " ("+cedula+") los siguientes equipos:";
        for (Equipment item : items) {
            if (item.selected) {
                message = message + "\n " + item.name;
            }
        }
        String title = getString(R.string.alert);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_layout, null);
        TextView titleView = v.findViewById(R.id.textView_title);
        titleView.setText(title);
        TextView messageView = v.findViewById(R.id.textView_message);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        messageView.setText(message);
        ImageView imgIcon = v.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        imgIcon.setImageDrawable(icon);
        CheckBox checkBox = v.findViewById(R.id.checkBox_show);
        checkBox.setVisibility(View.GONE);
        v.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        v.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        builder.setCancelable(false);
        confirmDialog = builder.create();
        Window window = confirmDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        TextView buttonCancel = v.findViewById(R.id.textViewCancel);
        buttonCancel.setText(getString(R.string.regresar));
        if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
            v.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            v.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
        }
        v.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmDialog.dismiss();
                // The indeterminate, non-cancelable progress dialog blocks input until
                // RegisterEquipmentTask dismisses it or the activity is destroyed.
                progressDialog = ProgressDialog.show(ListEntregaVipActivity.this, getString(R.string.load_data_prog_title),
                        getString(R.string.sending_data), true);
                progressDialog.setCancelable(false);
                // The url and the cedula reach RegisterEquipmentTask.doInBackground as params[0]
                // and params[1]. The tag "Electrodomesticos"+cedula is the same one
                // requestEquipmentList uses.
                RequestManager.getInstance().enqueue(new ServiceRequest(new RegisterEquipmentTask(),
                        "Electrodomesticos" + cedula,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url)+"patria/persona/equipos/registrar", cedula));
            }
        });
        buttonCancel = v.findViewById(R.id.textViewAccept);
        buttonCancel.setText(getString(R.string.continuar));
        v.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        v.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Called once from onCreate; the url and the cedula arrive in LoadEquipmentTask.doInBackground
     * as params[0] and params[1].
     */
    private void requestEquipmentList() {
        RequestManager.getInstance().enqueue(new ServiceRequest(new LoadEquipmentTask(), "Electrodomesticos" + cedula,
                ServiceRequest.RequestPriority.MEDIUM,
                getResources().getString(R.string.service_url)+"patria/persona/equipos/list", cedula));
    }

    /**
     * Runs off the main thread inside LoadNameTask. screenname and token are built from the same
     * user id with the "P" prefix, and the two must agree.
     */
    private HttpResponse buildNameRequest(String url, String cedula) {
        // Unlike the equipment requests, this one sends the cedula under "cedula", sends an empty
        // carnet, and sends the register id under "rid" instead of "id".
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", cedula);
        params.put("carnet", "");
        params.put("rid", registerModel.id);
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * Runs in RegisterEquipmentTask's background step. It sends the same identity and location
     * fields as buildListRequest, plus the selected equipment ids read from items.
     */
    private HttpResponse buildRegisterRequest(String url, String cedula) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("ce", cedula);
        if (codebar != null)
            params.put("ca", codebar);
        // Both coordinates must be non-zero; a position whose latitude or longitude is exactly 0
        // is sent with no coordinates at all.
        if (lat != 0 && lon != 0) {
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
        }
        params.put("id", registerModel.id);

        try {
            // With items whose ids are 3 and 7 selected, datos is {"le":[3,7]}. If building the
            // JSON throws, datos is left out and the post still goes ahead.
            JSONObject jsonData = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (Equipment item : items) {
                if(item.selected)
                    jsonArray.put(item.id);
            }
            jsonData.put("le",  jsonArray);
            params.put("datos", jsonData.toString());
        } catch (Exception ignored) {
        }
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    /**
     * Posts the identity, the cedula, the optional codebar and coordinates, and the register id;
     * the response is parsed by LoadEquipmentTask.
     */
    private HttpResponse buildListRequest(String url, String cedula) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("ce", cedula);
        if (codebar != null)
            params.put("ca", codebar);
        if (lat != 0 && lon != 0) {
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
        }
        params.put("id", registerModel.id);
        HttpClient client = new HttpClient();
        return client.post(url, params);
    }

    @Override
    public void onBackPressed() {
        setResult(-1); /**CODE PARA INDICAR QUE SE PROCESO**/
        // Once the list has items, back shows the exit warning instead of leaving. With an empty
        // list, for example after an empty response, it leaves at once with RESULT_OK set.
        if (items.size() > 0) {
            showExitDialog();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be loaded first, because the null check and the view both depend on
        // registerModel. The early return keeps buildView and the request from running on an
        // activity that is already finishing.
        super.onCreate(savedInstanceState);
        loadIntentExtras();
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        buildView();
        requestEquipmentList();
    }

    @Override
    protected void onDestroy() {
        // Any dialog still showing is dismissed so that its window is not left attached after the
        // activity is gone.
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event on this screen restarts the shared inactivity countdown.
        InactivityTimer.getInstance().reset();
    }

    /**
     * Loads the equipment the person can receive. On success the activity stays open; on most
     * failures it shows a message and finishes.
     */
    private class LoadEquipmentTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildListRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask is called first on every path, including the early returns below.
            super.finishTask();
            // An empty body is mapped by status: 426 asks for an app update, 408 or 400 asks for a
            // faster network, and anything else depends on whether a network is available. Each of
            // these then reaches finish().
            if (response.body.isEmpty()) {
                if (response.statusCode == 426)
                    AppUtils.showUpdateRequired(ListEntregaVipActivity.this);
                else if (response.statusCode == 408 || response.statusCode == 400)
                    AppUtils.showMessage(ListEntregaVipActivity.this, getString(R.string.network_fast_required));
                else
                    AppUtils.showMessage(ListEntregaVipActivity.this, AppUtils.isNetworkAvailable(ListEntregaVipActivity.this) ?
                            getString(R.string.connection_service_error) : getString(R.string.network_connection_required));

            } else {
                int code = response.statusCode;
                // 200 and 400 are parsed the same way. 401 returns at once with no message and
                // without finishing, so the progress layout stays visible.
                if (code == 200 || code == 400 || code == 401) {
                    if (code == 401)
                        return;
                    try {
                        // The body must be an array of objects with keys e, id and c, for example
                        // [{"e":"Nevera","id":3,"c":12}]. A missing key throws, and any items
                        // already added stay in the list before the service_error message and
                        // finish().
                        JSONArray jsonArray = new JSONArray(response.body);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonRecord = jsonArray.getJSONObject(i);
                            Equipment equipment = new Equipment();
                            equipment.name = jsonRecord.getString("e");
                            equipment.id = jsonRecord.getInt("id");
                            equipment.code = jsonRecord.getInt("c");
                            items.add(equipment);
                        }
                        adapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);
                        // An empty array still counts as success: the progress layout is hidden
                        // and the adapter shows its empty state.
                        if (items.size() == 0)
                            adapter.showEmptyState();
                        // This return is the only path that keeps the activity open after a
                        // non-empty response.
                        return;
                    } catch (Exception ignored) {
                    }
                }
                AppUtils.showMessage(ListEntregaVipActivity.this, getString(R.string.service_error));
            }
            // Reached after the empty-body messages and after the service_error message, so those
            // cases close the screen.
            finish();
        }
    }

    /**
     * Fetches the person's name when it was not passed as an extra. Only a 200 response whose op
     * field is 1 updates the header.
     */
    private class LoadNameTask extends ServiceTask {
        // Cleared once a name arrives; while set, the name is reset to "".
        boolean error = true;

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildNameRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // Any other status, a body that fails to parse, or an op other than 1 leaves error
            // set, so name becomes "".
            if (response.statusCode == 200) {
                try {
                    JSONObject jsonRecord = new JSONObject(response.body);
                    int op = jsonRecord.getInt("op");
                    if (op == 1) {
                        name = jsonRecord.getString("nombres");
                        NameRecord record = new NameRecord();
                        record.cedula = cedula;
                        record.name = name;
                        record.date = AppUtils.getCurrentDate();
                        // Caches the fetched name in the local database with the cedula and the
                        // current date, then shows it in capitalized form.
                        DatabaseProvider.getInstance(ListEntregaVipActivity.this).getDao().insertNameRecord(record);
                        nameView.setText(WordUtils.capitalizeFully(name));
                        error = false;
                    }
                } catch (Exception ignored) {
                }
            }
            if (error)
                name = "";
        }
    }


    /**
     * Sends the selected equipment. A success shows the result dialog, a connection failure keeps
     * the screen open for another attempt, and other codes close the screen.
     */
    private class RegisterEquipmentTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildRegisterRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // Same message mapping as LoadEquipmentTask, but here the activity stays open and the
            // progress dialog is dismissed, so the user can confirm again.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426)
                    AppUtils.showUpdateRequired(ListEntregaVipActivity.this);
                else if (response.statusCode == 408 || response.statusCode == 400)
                    AppUtils.showMessage(ListEntregaVipActivity.this, getString(R.string.network_fast_required));
                else
                    AppUtils.showMessage(ListEntregaVipActivity.this, AppUtils.isNetworkAvailable(ListEntregaVipActivity.this) ?
                           getString(R.string.connection_service_error) : getString(R.string.network_connection_required));
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } else {
                int code = response.statusCode;
                // 200 and 400 both lead to the result dialog. A 401 returns at once, with no
                // message and no change to the dialogs.
                if (code == 200 || code == 400 || code == 401) {
                    if (code == 401)
                        return;
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    showResultDialog();
                }
                else {
                    // For any other status, the activity finishes right after the message, and
                    // onDestroy dismisses the progress dialog.
                    AppUtils.showMessage(ListEntregaVipActivity.this, getString(R.string.service_error));
                    finish();
                }
            }
        }
    }
}
