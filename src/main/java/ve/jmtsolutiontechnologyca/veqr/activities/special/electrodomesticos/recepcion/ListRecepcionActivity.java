/*
 * Shows the equipment registered to one person (identified by a cedula) under a stored register,
 * lets the user mark the pieces being handed in, and posts that selection to the service. onCreate
 * loads the intent extras and the register from the local database, then setupViews builds the
 * screen and creates the list and adapter, and fetchEquipmentList requests the items. Each network
 * step runs as a ServiceTask queued on RequestManager, and its onPostExecute writes into the
 * shared equipmentItems list or the activity fields. The continue button opens a confirmation
 * dialog, whose accept starts DeliveryTask; a handled reply opens the delivered dialog, which
 * finishes the activity. When no name arrives in the intent, NameLookupTask fetches it, and
 * onActivityResult attaches extra info to an item and marks it selected.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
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
import ve.jmtsolutiontechnologyca.veqr.adapters.EquipmentListAdapter;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

import org.apache.commons.lang3.text.WordUtils;
import icons.drawable.core.IconDrawable;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

public class ListRecepcionActivity extends AppCompatActivity
{
    /**
     * Read from the "lat" extra with a default of 0.0. Both requests send coordinates only when
     * latitude and longitude are both non-zero, so lat 10.5 with lon 0.0 sends neither.
     */
    private double latitude;
    private double longitude;
    /**
     * Shared by the adapter, the dialogs, the tasks and onActivityResult. Each item's selected
     * flag decides what the dialogs list and what sendDeliveryRequest posts.
     */
    private List<Equipment> equipmentItems;
    /**
     * Looked up by the "registerModelId" extra. Its id keys the requests and its config.cp colours
     * the screen, so onCreate stops early when it is null.
     */
    private RegisterModel registration;
    /**
     * Holds whichever of the exit or confirm dialog was built last, so that one can be dismissed
     * from its buttons and from onDestroy.
     */
    private AlertDialog alertDialog;
    private AlertDialog informationDialog;
    private String cedula;
    private EquipmentListAdapter adapter;
    private TextView nameView;
    /**
     * Null means no name came in the intent. NameLookupTask then replaces it with the fetched
     * name, or with "" when the lookup does not yield one.
     */
    private String personName;
    private ProgressDialog progressDialog;
    private FloatingActionButton continueButton;
    private LinearLayout progressLayout;
    /**
     * Optional "codebar" extra. It is sent as "ca" only when it is non-null.
     */
    private String codeBar;

    /**
     * Must run before setupViews, which reads cedula, personName, codeBar, the coordinates and
     * registration to fill views and build the adapter.
     */
    private void loadIntentExtras()
    {
        registration = DatabaseProvider.getInstance(ListRecepcionActivity.this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));
        cedula = getIntent().getStringExtra("cedula");
        personName = getIntent().getStringExtra("name");
        codeBar = getIntent().getStringExtra("codebar");
        latitude = getIntent().getDoubleExtra("lat", 0.0);
        longitude = getIntent().getDoubleExtra("lon", 0.0);
    }

    private void setupViews()
    {
        setContentView(R.layout.electrodomesticos_list_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((ImageView)findViewById(R.id.toolbar_back)).
            setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                // The toolbar back arrow always opens the exit dialog, even when the list is
                // empty. onBackPressed only opens it when the list has items.
                setResult(Activity.RESULT_OK);
                showExitDialog();
            }
        });
        TextView cTextView = findViewById(R.id.tvCedula);
        nameView = findViewById(R.id.tvName);

        if (personName != null)
        {
            // capitalizeFully lowercases the whole name and then capitalizes each word, so "MARIA
            // PEREZ" is shown as "Maria Perez".
            nameView.setText(WordUtils.capitalizeFully(personName));
        }
        else
        {
            // The lookup result arrives later in NameLookupTask.onPostExecute, which fills
            // nameView. Until then the name view keeps its layout text.
            RequestManager.getInstance().enqueue(new ServiceRequest(new NameLookupTask(), "obtenerName" + cedula,
                ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url)
                + "registro/especial/obtener/nombres", cedula));
        }

        if (cedula != null)
        {
            cTextView.setText(cedula);
        }

        progressLayout = findViewById(R.id.progress_list_lay);
        continueButton = findViewById(R.id.button_continue);

        if (registration != null)
        {
            // config.cp is a colour string read by Color.parseColor, such as "#1565C0".
            // Color.parseColor throws IllegalArgumentException on text it cannot parse.
            if (registration.config.cp != null && !registration.config.cp.isEmpty())
            {
                nameView.setTextColor(Color.parseColor(registration.config.cp));
                continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(registration.config.cp)));
            }
            else
            {
                int colorRes;
                // Falls back to a colour chosen by register type. For example, type 0 gives
                // global, 2 gives special, and any value outside 0 to 2, such as 5, gives
                // special_grupo.
                colorRes = switch (registration.type)
                {
                    case 0 ->
                        R.color.global;
                    case 1 ->
                        R.color.personal;
                    case 2 ->
                        R.color.special;
                    default ->
                        R.color.special_grupo;
                };
                nameView.setTextColor(ContextCompat.getColorStateList(this, colorRes));
                continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, colorRes));
            }
        }

        LinearLayout notItemsLayout = findViewById(R.id.not_my_list_lay);
        // This list is the one given to the adapter. Tasks and results modify it and then call
        // adapter.notifyDataSetChanged().
        equipmentItems = new ArrayList<>();
        // Coordinates are handed over as strings, so missing extras reach the adapter as "0.0".
        // The adapter also receives the empty-state layout, which it uses through showEmptyState.
        adapter = new EquipmentListAdapter(this, equipmentItems, registration, notItemsLayout, cedula,
            codeBar, String.valueOf(latitude), String.valueOf(longitude));
        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(linearLayoutManager);
        // setHasFixedSize tells RecyclerView that content changes do not resize the list view
        // itself, so notifyDataSetChanged does not trigger a relayout of the RecyclerView.
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);

        continueButton.show();
        continueButton.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                // Stops at the first selected item. Only the presence of a selection matters here,
                // and the dialog builds its own list of names.
                boolean selectedFound = false;
                for (Equipment obj : equipmentItems)
                {
                    if (obj.selected)
                    {
                        selectedFound = true;
                        break;
                    }
                }
                if (selectedFound)
                {
                    showConfirmDialog();
                }
                else
                {
                    AppUtils.showMessage(ListRecepcionActivity.this,
                        getString(R.string.select_equipo_recepcion));
                }
            }
        });
    }

    /**
     * Dialogo de advertencia al salir con los equipos seleccionados
     */
    private void showExitDialog()
    {
        // Each selected name is appended on its own line after a newline and a space. With
        // "Nevera" and "Cocina" selected, the text is the warning followed by "\n Nevera\n
        // Cocina".
        String message = getString(R.string.not_transmitidos_datos);
        for (Equipment obj : equipmentItems)
        {
            if (obj.selected)
            {
                message += "\n " + obj.name;
            }
        }
        String title = getString(R.string.alert);

        //Layout para establecer la imagen del dialogo
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogBox = inflater.inflate(R.layout.dialog_layout, null);
        //Texto con el titulo del dialogo
        TextView tv = (TextView) dialogBox.findViewById(R.id.textView_title);
        tv.setText(title);
        //Texto con el contenido del mensaje del dialogo
        TextView tvMessage = (TextView) dialogBox.findViewById(R.id.textView_message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        tvMessage.setText(message);
        //Icono de advertencia del dialogo
        ImageView questionImg = (ImageView) dialogBox.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        questionImg.setImageDrawable(icon);
        CheckBox chk = (CheckBox) dialogBox.findViewById(R.id.checkBox_show);
        chk.setVisibility(View.GONE);


        // INVISIBLE keeps the image area's space in the layout, while GONE would collapse it.
        dialogBox.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        dialogBox.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);

        //Construir el dialogo
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogBox);
        dialog.setCancelable(false);

        // The buttons are configured after show(). This still takes effect because they belong to
        // the same inflated dialogBox view the dialog displays.
        alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        TextView cancelTv = dialogBox.findViewById(R.id.textViewCancel);
        cancelTv.setText(getString(R.string.regresar));
        // With no cp colour this dialog falls back to the global colour for every register type,
        // unlike setupViews, which picks the colour by type.
        if (registration.config.cp == null || registration.config.cp.isEmpty())
        {
            dialogBox.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            tv.setTextColor(getResources().getColor(R.color.global));
        }
        else
        {
            dialogBox.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registration.config.cp));
            tv.setTextColor(Color.parseColor(registration.config.cp));
        }
        dialogBox.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                alertDialog.dismiss();
                // The accept button is labelled exit. It closes the screen without sending
                // anything, so the current selection is dropped.
                finish();
            }
        });
        TextView acceptTV = dialogBox.findViewById(R.id.textViewAccept);
        acceptTV.setText(getString(R.string.exit));
        dialogBox.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        dialogBox.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Dialogo informativo con los equipos entregados
     */
    private void showDeliveredDialog()
    {
        // A null personName prints as an empty name. A null cedula prints as "null" through string
        // concatenation.
        String message = "La persona " + WordUtils.capitalizeFully(personName == null ? "" : personName) + " (" + cedula + ") entregó los siguientes equipos:";
        for (Equipment obj : equipmentItems)
        {
            if (obj.selected)
            {
                message += "\n " + obj.name;
            }
        }
        String title = getString(R.string.information_sincolor);

        //Layout para establecer la imagen del dialogo
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogBox = inflater.inflate(R.layout.dialog_layout, null);
        //Texto con el titulo del dialogo
        TextView tv = (TextView) dialogBox.findViewById(R.id.textView_title);
        tv.setText(title);
        //Texto con el contenido del mensaje del dialogo
        TextView tvMessage = (TextView) dialogBox.findViewById(R.id.textView_message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        tvMessage.setText(message);
        //Icono de advertencia del dialogo
        ImageView questionImg = (ImageView) dialogBox.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        questionImg.setImageDrawable(icon);
        CheckBox chk = (CheckBox) dialogBox.findViewById(R.id.checkBox_show);
        chk.setVisibility(View.GONE);

        //Construir el dialogo
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogBox);
        dialog.setCancelable(false);

        // Kept apart from alertDialog so that onDestroy can dismiss it even when the confirm
        // dialog was stored last.
        informationDialog = dialog.create();
        informationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        informationDialog.show();
        TextView cancelTv = dialogBox.findViewById(R.id.textViewCancel);
        cancelTv.setText(getString(R.string.regresar));
        dialogBox.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        dialogBox.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);
        if (registration.config.cp == null || registration.config.cp.isEmpty())
        {
            dialogBox.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            tv.setTextColor(getResources().getColor(R.color.global));
        }
        else
        {
            dialogBox.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registration.config.cp));
            tv.setTextColor(Color.parseColor(registration.config.cp));
        }
        dialogBox.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                informationDialog.dismiss();
                finish();
            }
        });
        TextView acceptTV = dialogBox.findViewById(R.id.textViewAccept);
        acceptTV.setText(getString(R.string.continuar));
        // The cancel button is hidden and the dialog is not cancelable, so the accept button,
        // which finishes the activity, is the only way out.
        dialogBox.findViewById(R.id.button_cancel_t).setVisibility(View.GONE);
        dialogBox.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                informationDialog.dismiss();
            }
        });
    }

    /**
     * Dialogo de confirmacion antes de enviar los equipos a entregar
     */
    private void showConfirmDialog()
    {
        String message = "La persona " + WordUtils.capitalizeFully(personName == null ? "" : personName) + " (" + cedula + ") va a entregar los siguientes equipos:";
        for (Equipment obj : equipmentItems)
        {
            if (obj.selected)
            {
                message += "\n " + obj.name;
            }
        }
        String title = getString(R.string.alert);

        //Layout para establecer la imagen del dialogo
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogBox = inflater.inflate(R.layout.dialog_layout, null);
        //Texto con el titulo del dialogo
        TextView tv = (TextView) dialogBox.findViewById(R.id.textView_title);
        tv.setText(title);
        //Texto con el contenido del mensaje del dialogo
        TextView tvMessage = (TextView) dialogBox.findViewById(R.id.textView_message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        tvMessage.setText(message);
        //Icono de advertencia del dialogo
        ImageView questionImg = (ImageView) dialogBox.findViewById(R.id.imageView_img);
        IconDrawable icon = new IconDrawable(this);
        icon.setIcon(IconResources.Icon.ic_warning_lite);
        icon.setColor(ColorStateList.valueOf(getResources().getColor(R.color.textColor)).getDefaultColor());
        icon.setSizeDp(50);
        questionImg.setImageDrawable(icon);
        CheckBox chk = (CheckBox) dialogBox.findViewById(R.id.checkBox_show);
        chk.setVisibility(View.GONE);

        //Construir el dialogo
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogBox);
        dialog.setCancelable(false);

        alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        TextView cancelTv = dialogBox.findViewById(R.id.textViewCancel);
        cancelTv.setText(getString(R.string.regresar));
        dialogBox.findViewById(R.id.lay_text).setVisibility(View.VISIBLE);
        dialogBox.findViewById(R.id.lay_img).setVisibility(View.INVISIBLE);
        if (registration.config.cp == null || registration.config.cp.isEmpty())
        {
            dialogBox.findViewById(R.id.button_accept_t).setBackgroundColor(getResources().getColor(R.color.global));
            tv.setTextColor(getResources().getColor(R.color.global));
        }
        else
        {
            dialogBox.findViewById(R.id.button_accept_t).setBackgroundColor(Color.parseColor(registration.config.cp));
            tv.setTextColor(Color.parseColor(registration.config.cp));
        }
        dialogBox.findViewById(R.id.button_accept_t).setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                alertDialog.dismiss();
                // The progress dialog is not cancelable. DeliveryTask dismisses it on an empty
                // reply and when it moves on to the delivered dialog.
                progressDialog = ProgressDialog.show(ListRecepcionActivity.this, getString(R.string.load_data_prog_title),
                    getString(R.string.sending_data), true);
                progressDialog.setCancelable(false);
                // The request key joins "RecepcionEquipos" and the register id. The delivery
                // payload itself is built later, from equipmentItems, inside sendDeliveryRequest.
                RequestManager.getInstance().enqueue(new ServiceRequest(new DeliveryTask(),
                    "RecepcionEquipos" + registration.id, ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "patria/persona/equipos/registrar", cedula));
            }
        });
        TextView acceptTV = dialogBox.findViewById(R.id.textViewAccept);
        acceptTV.setText(getString(R.string.continuar));
        dialogBox.findViewById(R.id.button_cancel_t).setVisibility(View.VISIBLE);
        dialogBox.findViewById(R.id.button_cancel_t).setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Tarea que obtiene el nombre de la persona cuando no se paso en el intent
     */
    private class NameLookupTask extends ServiceTask
    {
        /**
         * Per-task flag, set only when the service answers with op 1. If it stays false,
         * personName ends as "" instead of null.
         */
        boolean nameRequested = false;

        @Override
        protected HttpResponse doInBackground(
            String... urlString)
        {
            return sendNameLookup(urlString[0], urlString[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse _result)
        {
            // finishTask is called first so the task is marked done whatever the reply is.
            super.finishTask();

            // Only a 200 reply is parsed. Any other status, a parse error or an op other than 1
            // leaves nameRequested false.
            if (_result.statusCode == 200)
            {
                try
                {
                    JSONObject jsonResponse = new JSONObject(_result.body);
                    int opResponse = jsonResponse.getInt("op");
                    if (opResponse == 1)
                    {
                        // The fetched name is cached as a NameRecord with the cedula and the
                        // current date, and then shown on screen.
                        personName = jsonResponse.getString("nombres");
                        nameRequested = true;
                        // insertar nombre de la persona al repositorio de nombres de personas
                        NameRecord nameModel = new NameRecord();
                        nameModel.cedula = cedula;
                        nameModel.name = personName;
                        nameModel.date = AppUtils.getCurrentDate();
                        DatabaseProvider.getInstance(ListRecepcionActivity.this).getDao().insertNameRecord(nameModel);

                        nameView.setText(WordUtils.capitalizeFully(personName));
                    }
                }
                catch (Exception e)
                {
                }
            }
            // Any outcome other than a successful op 1 reply leaves personName as "", so the
            // dialogs print an empty name.
            if (!nameRequested)
            {
                personName = "";
            }
        }
    }

    /**
     * Tarea que carga la lista de equipos de la persona
     */
    private class EquipmentListTask extends ServiceTask
    {
        @Override
        protected HttpResponse doInBackground(
            String... urlString)
        {
            return sendEquipmentListRequest(urlString[0], urlString[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse _result)
        {
            super.finishTask();

            // An empty body is turned into a message chosen by status: 426 asks for an app update,
            // and 408 or 400 asks for a faster network. Otherwise the message depends on whether
            // the network is available. The activity then finishes at the end of the method.
            if (_result.body.isEmpty())
            {
                if (_result.statusCode == 426)
                {
                    AppUtils.showUpdateRequired(ListRecepcionActivity.this);
                }
                else if (_result.statusCode == 408 || _result.statusCode == 400)
                {
                    AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.network_fast_required));
                }
                else if (AppUtils.isNetworkAvailable(ListRecepcionActivity.this))
                {
                    AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.connection_service_error));
                }
                else
                {
                    AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.network_connection_required));
                }
            }
            else
            {
                // With a body, 400 is handled like 200. A 401 returns at once, leaving the screen
                // open with the progress layout still showing.
                if (_result.statusCode == 200 || _result.statusCode == 400 || _result.statusCode == 401)
                {
                    if (_result.statusCode == 401)
                    {
                        return;
                    }
                    try
                    {
                        // The body is expected to be an array of objects with "e" (name), "id" and
                        // "c" (code). For example, [{"e":"Nevera","id":7,"c":3}] adds one item
                        // with id 7 and code 3. A missing key throws and falls through to the
                        // service error.
                        JSONArray equipmentArray = new JSONArray(_result.body);
                        for (int andx = 0; andx < equipmentArray.length(); andx++)
                        {
                            JSONObject equipmentJSONObject = equipmentArray.getJSONObject(andx);
                            Equipment obj = new Equipment();
                            obj.name = equipmentJSONObject.getString("e");
                            obj.id = equipmentJSONObject.getInt("id");
                            obj.code = equipmentJSONObject.getInt("c");
                            // Items are appended to the list the adapter already holds, without
                            // clearing it first.
                            equipmentItems.add(obj);
                        }
                        adapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);
                        // An empty array keeps the activity open, shows the adapter's empty state
                        // and hides the continue button, so nothing can be submitted.
                        if (equipmentItems.size() == 0)
                        {
                            adapter.showEmptyState();
                            continueButton.hide();
                        }
                        // A parsed list returns here. Only parse failures and other statuses reach
                        // the service error message and finish().
                        return;
                    }
                    catch (Exception e)
                    {
                    }
                }
                AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.service_error));
            }
            finish();
        }
    }

    /**
     * Tasks que se encarga de enviar el registro del equipo entregado al servidor para su reclamo
     */
    private class DeliveryTask extends ServiceTask
    {
        @Override
        protected HttpResponse doInBackground(
            String... urlString)
        {
            return sendDeliveryRequest(urlString[0], urlString[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse _result)
        {
            super.finishTask();

            // Shows the same status messages as the list task for an empty body, but the activity
            // stays open, so the user can try the delivery again.
            if (_result.body.isEmpty())
            {
                if (_result.statusCode == 426)
                {
                    AppUtils.showUpdateRequired(ListRecepcionActivity.this);
                }
                else if (_result.statusCode == 408 || _result.statusCode == 400)
                {
                    AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.network_fast_required));
                }
                else if (AppUtils.isNetworkAvailable(ListRecepcionActivity.this))
                {
                    AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.connection_service_error));
                }
                else
                {
                    AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.network_connection_required));
                }
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            else
            {
                // The content of the body is not read. Any non-empty 200 or 400 reply counts as
                // delivered and opens the delivered dialog. A 401 returns without further
                // handling.
                if (_result.statusCode == 200 || _result.statusCode == 400 || _result.statusCode == 401)
                {
                    if (_result.statusCode == 401)
                    {
                        return;
                    }
                    try
                    {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                        showDeliveredDialog();
                        return;
                    }
                    catch (Exception e)
                    {
                    }
                }
                AppUtils.showMessage(ListRecepcionActivity.this, getString(R.string.service_error));
                finish();
            }
        }
    }

    /**
     * Manda la informacion necesario del servidor para la obtencion del nombre si no se paso con
     * el intent
     */
    private HttpResponse sendNameLookup(String screenName, String token)
    {
        // The first argument is the address posted to, and token is sent as the cedula. screenname
        // and token identify the session user with a "P" prefix, and rid ties the lookup to the
        // register.
        HashMap params = new HashMap();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(ListRecepcionActivity.this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("cedula", token);
        params.put("carnet", "");
        params.put("rid", registration.id);
        return new HttpClient().post(screenName, params);
    }

    /**
     * Manda la informacion necesario del servidor para el reclamo
     */
    private HttpResponse sendDeliveryRequest(String screenName, String token)
    {
        HashMap params = new HashMap();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(ListRecepcionActivity.this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("ce", token);
        if (codeBar != null)
        {
            params.put("ca", codeBar);
        }
        if (latitude != 0.0 && longitude != 0.0)
        {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }
        params.put("id", registration.id);
        try
        {
            // datos is a JSON array with one object per selected item: "r" holds the item's
            // extraInfo parsed as an array, and "ide" holds its id. For example, selected item 7
            // with no extraInfo adds {"r":[],"ide":7}.
            JSONArray jarr = new JSONArray();
            for (Equipment obj : equipmentItems)
            {
                if (obj.selected)
                {
                    JSONObject jsobj = new JSONObject();
                    JSONArray arrayForm = null;
                    try
                    {
                        // extraInfo that is missing or is not a JSON array is replaced by an empty
                        // array, so one bad item does not stop the others from being sent.
                        arrayForm = new JSONArray(obj.extraInfo);
                    }
                    catch (Exception e)
                    {
                        arrayForm = new JSONArray();
                    }
                    jsobj.put("r", arrayForm);
                    jsobj.put("ide", obj.id);
                    jarr.put(jsobj);
                }
            }
            // If building the array throws, datos is left out and the request is still posted.
            params.put("datos", jarr.toString());
        }
        catch (Exception e)
        {
        }

        return new HttpClient().post(screenName, params);
    }

    /**
     * Manda la informacion necesario del servidor para la obtencion de la lista de equipos
     */
    private HttpResponse sendEquipmentListRequest(String screenName, String token)
    {
        // Sends the same identity, cedula, barcode, coordinate and register fields as the delivery
        // request, but without datos.
        HashMap params = new HashMap();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(ListRecepcionActivity.this, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("ce", token);
        if (codeBar != null)
        {
            params.put("ca", codeBar);
        }
        if (latitude != 0.0 && longitude != 0.0)
        {
            params.put("lat", String.valueOf(latitude));
            params.put("lon", String.valueOf(longitude));
        }
        params.put("id", registration.id);
        return new HttpClient().post(screenName, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 8924 with RESULT_OK. The item whose id equals "ide" receives
        // the returned extra info and is marked selected. The default of -1 matches no item unless
        // one has id -1.
        if (requestCode == 8924 && resultCode == RESULT_OK)
        {
            int ide = data.getIntExtra("ide", -1);
            String info = data.getStringExtra("extra_info");
            try
            {
                for (Equipment obj : equipmentItems)
                {
                    if (obj.id == ide)
                    {
                        obj.extraInfo = info;
                        obj.selected = true;
                        // Stops at the first item with that id, so if ids repeat, only the first
                        // matching item is updated.
                        break;
                    }
                }
            }
            catch (Exception e)
            {
            }
            // Refreshes the list so the newly selected state shows. The refresh runs even when no
            // item matched.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_OK);
        // The exit dialog appears whenever the list has items, selected or not. With an empty list
        // the back press closes the screen directly.
        if (equipmentItems.size() > 0)
        {
            showExitDialog();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadIntentExtras();
        // A missing register (for example an id that is no longer stored) ends the activity before
        // any view or request is created. The later code reads registration.id and
        // registration.config without a null check.
        if (registration == null)
        {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // setupViews must come before the fetch because EquipmentListTask writes into
        // equipmentItems and adapter, which setupViews creates.
        setupViews();
        fetchEquipmentList();
    }

    private void fetchEquipmentList()
    {
        RequestManager.getInstance().enqueue(new ServiceRequest(new EquipmentListTask(), "Electrodomesticos" + cedula,
            ServiceRequest.RequestPriority.MEDIUM, getResources().getString(R.string.service_url)
            + "patria/persona/equipos/list", cedula));
    }

    @Override
    protected void onDestroy()
    {
        // Showing dialogs are dismissed before the activity is destroyed so their windows do not
        // outlive it.
        if (informationDialog != null && informationDialog.isShowing())
        {
            informationDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Each touch or key press resets the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
