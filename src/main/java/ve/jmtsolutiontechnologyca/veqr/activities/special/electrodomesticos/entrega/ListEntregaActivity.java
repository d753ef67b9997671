/*
 * Shows the equipment due to one person, identified by cédula or scanned code, and records which
 * items are delivered to them. onCreate reads the intent, loads the register from the local
 * database and builds the screen. In the PLUS edition it then starts a scan through the sync
 * helper, and that helper's callback asks for the list. Other editions ask for the list directly.
 * EquipmentListTask fills the list that the activity and the adapter share. onActivityResult marks
 * items as selected, and the continue button leads through a confirmation dialog to RegisterTask,
 * which posts the selected items and then shows a success dialog. Every dialog is kept in a field
 * so that onDestroy can dismiss it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega;

import android.app.ProgressDialog;
import android.content.Intent;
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
import ve.jmtsolutiontechnologyca.veqr.PlusCallback;
import ve.jmtsolutiontechnologyca.veqr.AppConfig;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.adapters.EquipmentAdapter2;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

import org.apache.commons.lang3.text.WordUtils;
import icons.drawable.core.IconDrawable;

/**
 * Holds the state for a single delivery session, which the UI callbacks and the inner network
 * tasks share. The tasks are inner classes, so their request builders read items, codebar, the
 * coordinates and registerModel straight from these fields.
 */
public class ListEntregaActivity extends AppCompatActivity {
    /**
     * Register looked up by the "registerModelId" extra. Its id goes into every request, and its
     * config.cp string, when set, recolours the screen. A null value ends the activity in onCreate
     * before any view is built.
     */
    private RegisterModel registerModel;
    /**
     * Coordinates taken from the "lat" and "lon" extras, which are 0 when absent. The request
     * builders send them only when both are nonzero.
     */
    private double longitude;
    private double latitude;
    private LinearLayout progressLayout;
    private TextView notMyListView;
    /**
     * Identity number from the intent. It is the second argument of every enqueued request, it
     * appears in the header and it is quoted in the dialog messages.
     */
    private String cedula;
    /**
     * Optional scanned code. When present it is sent as "ca", and in the PLUS edition it is used
     * as the scan value in place of the cédula.
     */
    private String codebar;
    /**
     * Name from the intent or from NameLookupTask. A failed lookup sets it to an empty string, and
     * the dialogs print a null name as empty.
     */
    private String personName;
    private TextView nameView;
    /**
     * Success dialog. It is kept in a field so onDestroy can dismiss it.
     */
    private AlertDialog infoDialog;
    /**
     * Used by both the pending-item warning and the confirmation dialog. Only the one created last
     * is held here, and that is the one onDestroy dismisses.
     */
    private AlertDialog alertDialog;
    /**
     * The adapter receives this same list instance. Change it only in place and then call
     * notifyDataSetChanged. Assigning a new list would leave the adapter showing the old one.
     */
    private List<Equipment> items;
    private EquipmentAdapter2 adapter;
    private FloatingActionButton continueButton;
    /**
     * Created when a delivery is confirmed. RegisterTask or the sync callback dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built only in the PLUS edition. In other editions it stays null and is never used.
     */
    private AppConfig syncHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent data must load first. setupViews reads registerModel, cedula and personName, and
        // the PLUS branch below needs the syncHelper that initSyncHelper creates.
        loadIntentData();

        // Sin registro valido no se puede continuar
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views and the adapter must exist before any request starts, because the task and sync
        // callbacks write to progressLayout, adapter, notMyListView and continueButton.
        setupViews();
        // En la edicion PLUS la lista se sincroniza a traves del helper
        if (AppConfig.edition == AppUtils.Edition.PLUS) {
            try{
                // The scan value falls back to the cédula when no barcode arrived, and any
                // exception is swallowed. In this edition the equipment list is requested only
                // from the callback built in initSyncHelper.
                syncHelper.processScan(registerModel.id,
                        codebar == null ? cedula : codebar,
                        1, 2);
            } catch (Exception e){/* Ignored */}
        } else {
            requestEquipmentList();
        }

    }

    @Override
    public void onBackPressed() {

        // The result is set before either exit path, so the caller sees RESULT_OK whether the user
        // leaves now or later through the warning dialog.
        setResult(RESULT_OK);

        // Any loaded equipment, selected or not, brings up the warning. Back finishes at once only
        // when the list is empty.
        if (items.size() > 0)
            showPendingWarning();
        else
            super.onBackPressed();

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only results with request code 8924 and RESULT_OK are handled. The returned "ide" picks
        // the equipment, and "extra_info" holds the answers that buildRegisterRequest later sends
        // as a JSON array.
        if (requestCode == 8924 && resultCode == RESULT_OK){

            int ide = data.getIntExtra("ide", -1);
            String message = data.getStringExtra("extra_info");
            try {
                // Only the first item with a matching id is updated. If nothing matches, including
                // the default ide of -1, every item stays as it was.
                for (Equipment item : items)
                    if (item.id == ide) {

                        item.extraInfo = message;
                        item.selected = true; // Marca el equipo como seleccionado

                        break;
                    }
            } catch (Exception e){
            }

            // The adapter is refreshed even when no item matched.
            adapter.notifyDataSetChanged();

        }

    }

    /// ////////////////////////////////////////////////////////////////////////////
    /// ////////////////////// Inicializar datos e interfaz /////////////////////////
    /// ////////////////////////////////////////////////////////////////////////////

    //Obtiene los datos pasado por Intent
    private void loadIntentData() {
        // onCreate treats a null result here as an expired register and closes the screen.
        registerModel   = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        cedula          = getIntent().getStringExtra("cedula");
        personName      = getIntent().getStringExtra("name");
        codebar         = getIntent().getStringExtra("codebar");
        // getDoubleExtra returns 0 when the extra is missing, and the request builders treat 0 as
        // no location.
        latitude        = getIntent().getDoubleExtra("lat", 0);
        longitude       = getIntent().getDoubleExtra("lon", 0);

        if (AppConfig.edition == AppUtils.Edition.PLUS)
            initSyncHelper();

    }

    private void initSyncHelper() {
        // Handles the result of the sync started in onCreate. Every branch either requests the
        // list, shows the empty state or closes the screen, and each one first dismisses a
        // progress dialog if one is showing.
        PlusCallback callback = new PlusCallback() {
            @Override
            public void onSyncCompleted(boolean registerValid, boolean isSuccess, String extra) {
                // The else below belongs to this if, whose whole body is the try-catch. When both
                // flags are true, extra must be JSON with an integer totalItems. For example,
                // {"totalItems":3} calls requestEquipmentList, while {"totalItems":0} shows the
                // empty state with the first empty-list warning and hides the continue button.
                if (registerValid && isSuccess)
                    try {
                        JSONObject obj = new JSONObject(extra);
                        int totalItems = obj.getInt("totalItems");

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        if (totalItems > 0)
                            requestEquipmentList();
                        else {
                            adapter.showEmptyState();
                            notMyListView.setText(getString(R.string.emptylist_warning_1));
                            progressLayout.setVisibility(View.GONE);

                            continueButton.hide();
                        }
                    } catch (Exception e1) {
                        // If extra cannot be parsed or has no totalItems, the sync message is
                        // shown and the screen closes.
                        Toast.makeText(ListEntregaActivity.this, getString(R.string.plus_equipos_sincronizados), Toast.LENGTH_LONG).show();

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        finish();
                    }
                else {

                    // If the register is invalid or the sync failed, the same message is shown,
                    // but the list is still requested from the service.
                    Toast.makeText(ListEntregaActivity.this, getString(R.string.plus_equipos_sincronizados), Toast.LENGTH_LONG).show();


                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    requestEquipmentList();
                }
            }

            // Not part of PlusCallback; nothing calls it.
            public void onSyncProgress(int percent) {}

            // Not part of PlusCallback; nothing calls it.
            public void onUploadProgress(int percent) {}

            // Not part of PlusCallback; nothing calls it.
            public void onDownloadProgress(int percent) {}
        };

        // The helper keeps the callback and this activity. onCreate calls processScan on it only
        // in the PLUS edition.
        syncHelper = new AppConfig(callback, this);
    }

    private void setupViews() {
        setContentView(R.layout.electrodomesticos_list_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        ((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                setResult(RESULT_OK);
                showPendingWarning();
            }
        });

        TextView cedulaView = findViewById(R.id.tvCedula);

        nameView = findViewById(R.id.tvName);

        // When no name came with the intent, NameLookupTask fetches it by cédula and fills
        // nameView later.
        if (personName != null)
            nameView.setText(WordUtils.capitalizeFully(personName));
        else
            RequestManager.getInstance().enqueue(new ServiceRequest(
                    new NameLookupTask(),
                    "obtenerName" + cedula,
                    ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
                    cedula));

        if (cedula != null)
            cedulaView.setText(cedula);

        progressLayout = findViewById(R.id.progress_list_lay);

        continueButton = findViewById(R.id.button_continue);
        continueButton.hide();

        // registerModel is never null here, because onCreate returns before setupViews when it is
        // null.
        if (registerModel != null) {
            // A non-empty config.cp goes through Color.parseColor, so it must be a colour string
            // such as "#1565C0", and an invalid string throws. Otherwise the register type picks
            // the colour: 0, 1 and 2 each have their own resource, and any other type, for example
            // 5, gets special_grupo.
            if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
                switch (registerModel.type) {
                    case 0:
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.global));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.global));
                        break;
                    case 1:
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.personal));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.personal));
                        break;
                    case 2:
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.special));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special));
                        break;
                    default:
                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        break;
                }
            } else {
                nameView.setTextColor(Color.parseColor(registerModel.config.cp));
                continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registerModel.config.cp)));
            }
        }

        // Obtener el layout y el TextView correspondientes
        LinearLayout notMyListLayout = findViewById(R.id.not_my_list_lay);
        notMyListView = findViewById(R.id.textView_not_my_list);

        // The list starts empty here, and only EquipmentListTask adds to it.
        items = new ArrayList<Equipment>();
        // The coordinates reach the adapter as text, so a missing location arrives as "0.0" and
        // not as an absent value.
        adapter = new EquipmentAdapter2(this, items, registerModel,notMyListLayout,cedula,codebar, String.valueOf(latitude), String.valueOf(longitude));

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Fixed size is allowed because the RecyclerView's own dimensions do not depend on how
        // many items it holds.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The button is shown here. EquipmentListTask or the sync callback hides it again when
        // there is nothing to deliver.
        continueButton.show();

        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // At least one item must have its selected flag set, which onActivityResult does,
                // before the confirmation dialog opens. Otherwise the user is asked to select
                // equipment.
                boolean isOk = false;
                for (Equipment item : items)
                    if (item.selected) {
                        isOk = true;
                        break;
                    }

                if (isOk)
                    showConfirmDialog();
                else
                    AppUtils.showMessage(ListEntregaActivity.this,
                            ListEntregaActivity.this.getString(R.string.select_equipo_recepcion));
            }
        });

    }

    /**
     * Opens a warning that cannot be cancelled. It lists the selected equipment under the
     * not-transmitted message. Accept, labelled exit, closes the activity, and the other button
     * only closes the dialog.
     */
    private void showPendingWarning() {

        String message = getString(R.string.not_transmitidos_datos);

        for (Equipment item : items) {
            if (item.selected) {
                // Each selected name goes on its own line. For example, selected items A and B
                // give the base message followed by "\n A\n B".
                message = message + "\n " + item.name;
            }
        }

        String title = this.getString(R.string.alert);

        View dialogLayout = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_layout, null);

        TextView titleView = (TextView) dialogLayout.findViewById(R.id.textView_title);
        titleView.setText(title);

        TextView textView = (TextView) dialogLayout.findViewById(R.id.textView_message);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(message);

        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.imageView_img);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_warning_lite);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(50);
        icon.setImageDrawable(iconDrawable);

        CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox_show);
        // The layout's checkbox is hidden, so it has no effect on this dialog.
        checkBox.setVisibility(View.GONE);

        dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        // The text area is shown and the image area is made invisible, so the image keeps its
        // space in the layout without being drawn.
        dialogLayout.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        // With cancellation off, the dialog closes only through its two buttons.
        builder.setCancelable(false);

        alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        TextView textViewCancel = (TextView) dialogLayout.findViewById(R.id.textViewCancel);
        textViewCancel.setText(this.getString(R.string.regresar));

        // Uses the same config.cp rule as the header, except that without cp it always falls back
        // to the global colour, whatever the register type.
        if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
            dialogLayout.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            dialogLayout.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
        }

        dialogLayout.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                alertDialog.dismiss();
                // Closes both the dialog and the activity. RESULT_OK was already set before this
                // dialog opened.
                finish();
            }
        });

        final TextView textViewAccept = (TextView) dialogLayout.findViewById(R.id.textViewAccept);
        textViewAccept.setText(this.getString(R.string.exit));

        dialogLayout.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        dialogLayout.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Reports the delivered equipment after RegisterTask succeeds. Its only visible button closes
     * the activity.
     */
    private void showSuccessDialog() {

        // A null name prints as empty. For example, a null name and cédula 123 give "A la persona
        // (123) se le entregó ..." with two spaces.
        String message = "A la persona " + WordUtils.capitalizeFully((personName == null ? "" : personName))
                + " (" + cedula + ") se le entregó los siguientes equipos:";

        for (Equipment item : items) {
            if (item.selected) {
                message = message + "\n " + item.name;
            }
        }

        String title = this.getString(R.string.information_sincolor);

        View dialogLayout = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_layout, null);

        TextView titleView = (TextView) dialogLayout.findViewById(R.id.textView_title);
        titleView.setText(title);

        TextView textView = (TextView) dialogLayout.findViewById(R.id.textView_message);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(message);

        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.imageView_img);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_warning_lite);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(50);
        icon.setImageDrawable(iconDrawable);

        CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox_show);
        checkBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        infoDialog = builder.create();
        Window window = infoDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        infoDialog.show();

        TextView textViewCancel = (TextView) dialogLayout.findViewById(R.id.textViewCancel);
        textViewCancel.setText(this.getString(R.string.regresar));

        dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        dialogLayout.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);

        if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
            dialogLayout.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            dialogLayout.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
        }

        dialogLayout.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                infoDialog.dismiss();
                finish();
            }
        });

        final TextView textViewAccept = (TextView) dialogLayout.findViewById(R.id.textViewAccept);
        textViewAccept.setText(this.getString(R.string.continuar));

        // The cancel button is hidden, so continue, which finishes the activity, is the only way
        // out of this dialog.
        dialogLayout.findViewById(R.id.button_cancel_t).setVisibility(View.GONE);
        dialogLayout.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                infoDialog.dismiss();
            }
        });

    }

    /**
     * Asks the user to confirm delivery of the selected items. Continue sends them with
     * RegisterTask, and the other button only closes the dialog.
     */
    private void showConfirmDialog() {

        String message = "A la persona " + WordUtils.capitalizeFully((personName == null ? "" : personName))
                + " (" + cedula + ") se le van a entregar los siguientes equipos:";

        for (Equipment item : items) {
            if (item.selected) {
                message = message + "\n " + item.name;
            }
        }

        String title = this.getString(R.string.alert);

        View dialogLayout = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_layout, null);

        TextView titleView = (TextView) dialogLayout.findViewById(R.id.textView_title);
        titleView.setText(title);

        TextView textView = (TextView) dialogLayout.findViewById(R.id.textView_message);
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(message);

        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.imageView_img);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.setIcon(IconResources.Icon.ic_warning_lite);
        iconDrawable.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        iconDrawable.setSizeDp(50);
        icon.setImageDrawable(iconDrawable);

        CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox_show);
        checkBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        TextView textViewCancel = (TextView) dialogLayout.findViewById(R.id.textViewCancel);
        textViewCancel.setText(this.getString(R.string.regresar));

        dialogLayout.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        dialogLayout.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);

        if (registerModel.config.cp == null || registerModel.config.cp.isEmpty()) {
            dialogLayout.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            titleView.setTextColor(getResources().getColor(R.color.global));
        } else {
            dialogLayout.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registerModel.config.cp));
            titleView.setTextColor(Color.parseColor(registerModel.config.cp));
        }

        dialogLayout.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                alertDialog.dismiss();

                // The progress dialog is indeterminate and cannot be cancelled. It stays up until
                // RegisterTask or onDestroy dismisses it.
                progressDialog = ProgressDialog.show(
                        ListEntregaActivity.this,
                        ListEntregaActivity.this.getString(R.string.load_data_prog_title),
                        ListEntregaActivity.this.getString(R.string.sending_data), true);

                progressDialog.setCancelable(false);

                // The cédula is passed as the second argument, which RegisterTask forwards to
                // buildRegisterRequest as "ce". The selected items are read when that request is
                // built, not at this point.
                RequestManager.getInstance().enqueue(new ServiceRequest(
                        new RegisterTask(),
                        "RecepcionEquipos" + registerModel.id,
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "patria/persona/equipos/registrar",
                        cedula));

            }
        });

        final TextView textViewAccept = (TextView) dialogLayout.findViewById(R.id.textViewAccept);
        textViewAccept.setText(this.getString(R.string.continuar));

        dialogLayout.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        dialogLayout.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Asks for the person's equipment list. EquipmentListTask posts the cédula to the list URL and
     * handles the reply.
     */
    private void requestEquipmentList() {
        RequestManager.getInstance().enqueue(new ServiceRequest(
                new EquipmentListTask(),
                "Electrodomesticos" + cedula,
                ServiceRequest.RequestPriority.MEDIUM,
                getResources().getString(R.string.service_url) + "patria/persona/equipos/list",
                cedula));

    }


    /// ////////////////////////////////////////////////////////////////////////////
    /// //////////////////////////////// Web Service ///////////////////////////
    /// ////////////////////////////////////////////////////////////////////////////
    private HttpResponse buildNameRequest(String url, String cedula) {
        // Called from NameLookupTask.doInBackground, so the post runs off the main thread. The
        // carnet field is always sent empty, and rid carries the register id.
        HashMap<String, String> params = new HashMap<String, String>();
        // The screen name is "P" plus the user id. For example, user "user1" becomes "Puser1",
        // and the token is built from the same id and prefix.
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id,
                "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", cedula);
        params.put("carnet", "");
        params.put("rid", registerModel.id);
        return new HttpClient().post(url, params);
    }

    /**
     * Builds and posts the delivery. It uses the same identity fields as the list request and adds
     * a "datos" array built from the items selected at the moment the task runs.
     */
    private HttpResponse buildRegisterRequest(String url, String ce) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id,
                "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("ce", ce);
        if (codebar != null)
            params.put("ca", codebar);
        // Both coordinates must be nonzero to be sent. For example, lat 10.5 with lon 0 sends
        // neither one.
        if (latitude != 0 && longitude != 0) {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }
        params.put("id", registerModel.id);
        try{
            // Cada equipo seleccionado se envia con sus respuestas ("r") y su id ("ide")
            JSONArray equipos_array = new JSONArray();
            for (Equipment item : items)
                if (item.selected == true) {
                    JSONObject equipo = new JSONObject();

                    JSONArray equipo_array;
                    try {
                        // If extraInfo is missing or is not JSON array text, the item is sent with
                        // an empty "r". For example, id 7 with extraInfo "[1,2]" becomes
                        // {"r":[1,2],"ide":7}.
                        equipo_array = new JSONArray(item.extraInfo);
                    }catch (Exception e){
                        equipo_array = new JSONArray();
                    }

                    equipo.put("r",equipo_array);
                    equipo.put("ide", item.id);

                    equipos_array.put(equipo);
                }

            // If building the array throws, "datos" is left out and the request is still posted.
            params.put("datos", equipos_array.toString());
        }catch (Exception e){/* Ignored */}

        return new HttpClient().post(url, params);
    }

    /**
     * Same fields as the register request but without "datos", posted to the list URL.
     */
    private HttpResponse buildListRequest(String url, String ce) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("ce", ce);
        if (codebar != null)
            params.put("ca", codebar);
        if (latitude != 0 && longitude != 0) {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }
        params.put("id", registerModel.id);

        return new HttpClient().post(url, params);
    }

    /**
     * Looks up the person's name by cédula. On success it saves a NameRecord and updates the
     * header. On any other outcome it leaves personName as an empty string.
     */
    private class NameLookupTask extends ServiceTask {
        boolean found = false;

        @Override
        protected HttpResponse doInBackground(String... params) {
            // params[0] is used as the URL and params[1] as the cédula.
            return buildNameRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // finishTask is called before the response is inspected, whatever the outcome.
            super.finishTask();

            if (response.statusCode == 200)
                try {
                    JSONObject object = new JSONObject(response.body);
                    // Only op 1 counts as found. Any other op, a status other than 200, or a parse
                    // error leaves found false.
                    if (object.getInt("op") == 1) {
                        found = true;
                        personName = object.getString("nombres");

                        NameRecord nameRecord = new NameRecord();
                        nameRecord.cedula = cedula;
                        nameRecord.name = personName;
                        nameRecord.date = AppUtils.getCurrentDate();

                        // The name is also stored locally with the cédula and the current date.
                        DatabaseProvider.getInstance(ListEntregaActivity.this).getDao().insertNameRecord(nameRecord);

                        nameView.setText(WordUtils.capitalizeFully(personName));
                    }
                } catch (Exception e) {/* Ignored */}

            // An empty string here marks a lookup that already finished without a name, as opposed
            // to null for one that was never done.
            if (found == false)
                personName = "";
        }

    }

    /**
     * Sends the confirmed delivery and turns the status and body of the reply into a message, a
     * success dialog or closing the screen.
     */
    private class RegisterTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildRegisterRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            // With an empty body the status picks the message: 426 asks for an app update, 408 or
            // 400 asks for a faster network, and any other status shows a service error when a
            // network is available and a no-connection message when it is not.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426)
                    AppUtils.showUpdateRequired(ListEntregaActivity.this);
                else if (response.statusCode == 408 || response.statusCode == 400)
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.network_fast_required));
                else if(AppUtils.isNetworkAvailable(ListEntregaActivity.this))
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.connection_service_error));
                else
                    AppUtils.showMessage(ListEntregaActivity.this,  getString(R.string.network_connection_required));

                // On this path the activity stays open, so the user can confirm the delivery
                // again.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } else if (response.statusCode != 200 && response.statusCode != 400 && response.statusCode != 401) {
                // A non-empty body with any status other than 200, 400 or 401, for example 500,
                // shows a service error and closes the screen.
                AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.service_error));

                finish();
            } else {

                // A 401 stops here, and this task does nothing further with it.
                if (response.statusCode == 401)
                    return;

                try {

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // Any non-empty 200 or 400 response counts as delivered. The body is not read.
                    showSuccessDialog();

                } catch (Exception e1) {
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.service_error));

                    finish();
                }
            }
        }

    }

    /**
     * Loads the equipment list. It either fills items and shows the continue button, or shows an
     * empty state with a message, or closes the screen on an error.
     */
    private class EquipmentListTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return buildListRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            // The status handling matches RegisterTask, except that an empty body also closes the
            // screen here.
            if (response.body.isEmpty()) {
                if (response.statusCode == 426)
                    AppUtils.showUpdateRequired(ListEntregaActivity.this);
                else if (response.statusCode == 408 || response.statusCode == 400)
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.network_fast_required));
                else if(AppUtils.isNetworkAvailable(ListEntregaActivity.this))
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.connection_service_error));
                else
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.network_connection_required));

                finish();

            } else if (response.statusCode != 200 && response.statusCode != 400 && response.statusCode != 401) {
                AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.service_error));

                finish();
            } else {

                if (response.statusCode == 401) {
                    return;
                }

                try {
                    // Un objeto en lugar de una lista trae un mensaje ("m") para mostrar
                    if (!response.body.startsWith("[")) {
                        JSONObject j = new JSONObject(response.body);
                        if (j.has("m")){
                            progressLayout.setVisibility(View.GONE);
                            adapter.showEmptyState();
                            notMyListView.setText(j.getString("m"));
                        }

                        // The continue button is hidden whether or not "m" was present.
                        continueButton.hide();

                        return;

                    }else {

                        // Each element needs "e" and "id", while "c" and "p" are optional. For
                        // example, [{"e":"Nevera","id":7}] adds one item named Nevera with id 7,
                        // and its code and priority keep their default values.
                        JSONArray electrodomesticos = new JSONArray(response.body);

                        for (int i = 0; i < electrodomesticos.length(); i++) {
                            JSONObject data = electrodomesticos.getJSONObject(i);
                            Equipment item = new Equipment();
                            item.name = data.getString("e");
                            item.id = data.getInt("id");
                            if (data.has("c"))
                                item.code = data.getInt("c");
                            if (data.has("p"))
                                item.priority = data.getInt("p");

                            // Rows are appended to the list shared with the adapter. If an element
                            // is missing "e" or "id", the catch below shows an error and finishes
                            // the screen, and any rows already added stay in the list.
                            items.add(item);
                        }

                        adapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);

                        continueButton.show();

                        // An empty array hides the continue button again, right after it was shown
                        // above.
                        if (items.size() == 0) {
                            adapter.showEmptyState();

                            continueButton.hide();
                        }
                    }
                } catch (Exception e1) {
                    // A parse failure of any kind is reported as a service error, and the screen
                    // closes.
                    AppUtils.showMessage(ListEntregaActivity.this, getString(R.string.service_error));

                    finish();
                }
            }
        }

    }

    /// ////////////////////////////////////////////////////////////////////////////
    /// //////////////// Gestion del Ciclo de Vidad de la App /////////////////////
    /// ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before destruction, which avoids a leaked-window
        // error from the framework.
        if(infoDialog != null && infoDialog.isShowing())
            infoDialog.dismiss();

        if(alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }

    /// ////////////////////////////////////////////////////////////////////////////
    /// ///////////////////////////// Deteccion de Usuario Activo /////////////////
    /// ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event resets the shared inactivity timer while this screen is in
        // front.
        InactivityTimer.getInstance().reset();
    }

}
