package ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.informacion;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.lang3.text.WordUtils;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.ItemAdapter;
import ve.jmtsolutiontechnologyca.veqr.model.Equipment;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * Actividad de informacion especial
 * <p>
 * Actividad muestra informacion de electrodomesticos para la cedula referida.
 */
public class ListElectrodomesticosActivity extends AppCompatActivity {

    //Registro activo
    private RegisterModel register;

    //Cedula a consultar
    private String cedula;

    //Nombre recibido por intent
    private String name;

    //Codigo de barras recibido por intent
    private String codebar;

    //Posicion recibida
    private double latitude;
    /**
     * Both default to 0 when absent. buildEquipmentRequest sends lat/lon only if both are
     * non-zero, so a position with either coordinate exactly 0 is not sent.
     */
    private double longitude;

    //Layouts
    private TextView nameView;
    /**
     * The adapter holds this same list instance. EquipmentListTask appends to it and then
     * notifies, so replacing the list would leave the adapter showing the old one.
     */
    private List<Equipment> items;
    private ItemAdapter adapter;
    private LinearLayout progressLayout;

    /**
     * Ejecucion de task de informacion de nombre
     */
    private class NameLookupTask extends ServiceTask {

        //Indicador de resultado
        boolean hasResult = false;

        @Override
        protected HttpResponse doInBackground(String... strings) {

            // Expects the service URL, then the cedula, in the order they are enqueued in
            // setupViews.
            return buildNameRequest(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            // Only a 200 whose JSON has op == 1 updates the name. Other codes and parse errors
            // leave nameView unchanged.
            if (response.statusCode == 200) {

                try {

                    //Obtenemos response
                    JSONObject json = new JSONObject(response.body);

                    //Opcion de validacion
                    if (json.getInt("op") == 1) {

                        // The name is cached locally with the cedula and the current date.
                        name = json.getString("nombres");

                        //Guardar nombre en db locales
                        NameRecord nameRecord = new NameRecord();
                        nameRecord.cedula = cedula;
                        nameRecord.name = name;
                        nameRecord.date = AppUtils.getCurrentDate();

                        DatabaseProvider.getInstance(ListElectrodomesticosActivity.this).getDao().insertNameRecord(nameRecord);

                        nameView.setText(WordUtils.capitalizeFully(name));

                        hasResult = true;
                    }

                } catch (Exception e) {
                }
            }

            //Validamos que haya informacion
            if (!hasResult) {

                //Dejamos vacia la informacion en caso de no regresar nada
                name = "";
            }
        }
    }

    /**
     * Obtencion de información de los electoromesticos mediante requerimiento al servicio
     */
    private class EquipmentListTask extends ServiceTask {

        @Override
        protected HttpResponse doInBackground(String... params) {

            return buildEquipmentRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            // An empty body means no usable reply. 426 forces an app update. 408 and 400 ask for a
            // faster network. Otherwise connectivity decides between a service error and a
            // no-connection message. Every branch closes the screen.
            if (response.body.isEmpty()) {

                //Verificar ultima version de aplicativo
                if (response.statusCode == 426) {

                    //Forzar actualizacion de la app
                    AppUtils.showUpdateRequired(ListElectrodomesticosActivity.this);

                } else {

                    int message;

                    //TimeOut o Bad Request
                    if (response.statusCode == 408 || response.statusCode == 400) {

                        message = R.string.network_fast_required;

                        /* Estado de red de conexion se imprimen los mensajes de online */
                    } else if (AppUtils.isNetworkAvailable(ListElectrodomesticosActivity.this)) {

                        //Mensaje error servicio
                        message = R.string.connection_service_error;

                    } else {

                        message = R.string.network_connection_required;
                    }

                    //Mostramos mensaje
                    AppUtils.showMessage(
                            ListElectrodomesticosActivity.this,
                            getString(message));
                }

                finish();

            } else {

                // A non-empty 400 body is parsed like a 200. A 401 returns without a message or
                // finish, leaving the progress layout visible.
                if (response.statusCode == 200 ||
                        response.statusCode == 400 ||
                        response.statusCode == 401) {

                    if (response.statusCode == 401) {

                        //Sesion caducada
                        return;
                    }

                    try {

                        //Obtenemos response
                        JSONArray json = new JSONArray(response.body);

                        // Each object needs "e" as a string and "id" and "c" as ints, or
                        // JSONException jumps to the service_error path. Items added before the
                        // failure stay in the list. Example: three objects, the third missing "c":
                        // two are added, then the message shows and the screen closes.
                        for (int i = 0; i < json.length(); i++) {

                            JSONObject jsonEquipment = json.getJSONObject(i);

                            Equipment equipment = new Equipment();
                            equipment.name = jsonEquipment.getString("e");
                            equipment.id = jsonEquipment.getInt("id");
                            equipment.code = jsonEquipment.getInt("c");

                            items.add(equipment);
                        }

                        // Notified once, after the whole array is added.
                        adapter.notifyDataSetChanged();

                        progressLayout.setVisibility(View.GONE);

                        //No existen items
                        if (items.size() == 0) {

                            // An empty array shows the adapter's empty view instead of a blank
                            // list.
                            adapter.showEmptyState();
                        }

                        // Skips the error message reached by parse failures and other status
                        // codes.
                        return;

                    } catch (Exception e) {
                    }
                }

                AppUtils.showMessage(
                        ListElectrodomesticosActivity.this,
                        getString(R.string.service_error));

                finish();
            }
        }
    }

    /**
     * Consulta nombre asociado a cedula mediante requerimiento al servicio
     *
     * @param serviceUrl url de servicio
     * @param cedula     cedula a consultar
     * @return Resultado de peticion
     */
    private HttpResponse buildNameRequest(String serviceUrl, String cedula) {

        // screenname and token are both built from the same user id with the "P" prefix. This
        // request uses the keys "cedula" and "rid"; the equipment request uses "ce" and "id".
        HashMap<String, String> params = new HashMap<>();

        //Parametros obligatorios servicios REST

        //Screenname - token de sesion
        params.put("screenname", ("P") + AppSession.getInstance().user.id);

        //Token de sesion
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, ("P")));

        //Timestamp
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());

        //Cedula
        params.put("cedula", cedula);

        //Carnet vacio
        params.put("carnet", "");

        //Id registro activo
        params.put("rid", register.id);

        return new HttpClient().post(serviceUrl, params);
    }

    /**
     * Obtencion de información de los electoromesticos.
     *
     * @param serviceUrl url de servicio
     * @param cedula     cedula a consultar
     * @return Resultado de peticion
     */
    private HttpResponse buildEquipmentRequest(String serviceUrl, String cedula) {

        // codebar is optional: when null, "ca" is left out. Coordinates are sent only as a pair.
        HashMap<String, String> params = new HashMap<>();

        //Parametros obligatorios servicios REST

        //Screenname - token de sesion
        params.put("screenname", ("P") + AppSession.getInstance().user.id);

        //Token de sesion
        params.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, ("P")));

        //Timestamp
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());

        //Cedula
        params.put("ce", cedula);

        //Codigo de barras si existe
        if (codebar != null) {

            //Codigo de barras
            params.put("ca", codebar);
        }

        //Coordenadas
        if (latitude != 0 &&
                longitude != 0) {

            //Latitud
            params.put("lat", String.valueOf(latitude));

            //Longitud
            params.put("lon", String.valueOf(longitude));
        }

        //Id registro activo
        params.put("id", register.id);

        return new HttpClient().post(serviceUrl, params);
    }

    /**
     * Información recibida
     */
    private void loadIntentData() {

        //Id registro
        register = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));

        //Cedula
        cedula = getIntent().getStringExtra("cedula");

        //Name
        name = getIntent().getStringExtra("name");

        //Codebar
        codebar = getIntent().getStringExtra("codebar");

        //Posicion - latitud
        latitude = getIntent().getDoubleExtra("lat", 0);

        //Posicion - longitud
        longitude = getIntent().getDoubleExtra("lon", 0);
    }

    /**
     * Creacion y configuracion de views
     */
    private void setupViews() {

        setContentView(R.layout.electrodomesticos_list_info);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setTitle("");

        ImageView imageViewBack = findViewById(R.id.toolbar_back);

        imageViewBack.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {

                setResult(RESULT_OK);

                finish();
            }
        });

        TextView tvCedula = findViewById(R.id.tvCedula);
        // Assigned before the name lookup is enqueued, because NameLookupTask writes to it.
        nameView = findViewById(R.id.tvName);

        //Datos personales
        if (name != null) {

            //Imprimir nombre
            nameView.setText(WordUtils.capitalizeFully(name));

        } else {

            //Consultariamos servicio
            RequestManager.getInstance().enqueue(
                    new ServiceRequest(
                            new NameLookupTask(),
                            ("obtenerName" + cedula),
                            ServiceRequest.RequestPriority.MEDIUM,
                            getResources().getString(R.string.service_url) + "registro/especial/obtener/nombres",
                            cedula));
        }

        if (cedula != null) {

            tvCedula.setText(cedula);
        }

        if (register != null) {

            //Si el registro no posee color personalizado
            if (register.config.cp == null || register.config.cp.isEmpty()) {

                // The same type-to-color mapping as the info screen. A null or empty cp falls back
                // to the type color.
                switch (register.type) {

                    //Registro tipo global
                    case 0:

                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.global));
                        break;

                    //Registro tipo personal
                    case 1:

                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.personal));
                        break;

                    //Registro tipo especial
                    case 2:

                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.special));
                        break;

                    //Registro tipo especial de grupo
                    default:

                        nameView.setTextColor(ContextCompat.getColorStateList(this, R.color.special_grupo));
                        break;
                }

            } else {

                // cp must be parseable by Color.parseColor, or it throws.
                nameView.setTextColor(Color.parseColor(register.config.cp));
            }
        }

        //layout si no se encontraron resultados
        LinearLayout llNotMyList = findViewById(R.id.not_my_list_lay);

        //Layout a mostrar mientras carga informacion del servicio
        progressLayout = findViewById(R.id.progress_list_lay);

        //Inicializando tipo de datos que manejará el adaptador
        items = new ArrayList<>();

        // llNotMyList goes to the adapter, which uses it for the empty result.
        adapter = new ItemAdapter(this, items, register, llNotMyList);

        RecyclerView recyclerView = findViewById(R.id.rv);

        //Define orientación del RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Asigna un tamaño fijo a los elementos
        recyclerView.setHasFixedSize(true);

        //Inicializa el adaptador y sus valores iniciales
        recyclerView.setAdapter(adapter);
    }

    /**
     * Obtener informacion de equipos
     */
    private void fetchEquipments() {

        //Ejecutar request final de servicio
        RequestManager.getInstance().enqueue(
                new ServiceRequest(
                        new ListElectrodomesticosActivity.EquipmentListTask(),
                        ("Electrodomesticos" + cedula),
                        ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url) + "patria/persona/equipos/list",
                        cedula));
    }

    @Override
    public void onBackPressed() {

        // Like the toolbar back arrow, this finishes with RESULT_OK without calling super.
        setResult(RESULT_OK);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Cargar informacion entrante por intent
        loadIntentData();

        //Registro activo fue modificado o removido
        if (register == null) {

            Toast.makeText(this,
                    getString(R.string.register_expired),
                    Toast.LENGTH_SHORT).show();

            finish();
            // Returning here also keeps fetchEquipments from running. setupViews must precede it,
            // because the task writes items, adapter and progressLayout.
            return;
        }

        //Creacion y configuracion de views
        setupViews();

        //Obtener informacion de equipos
        fetchEquipments();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restarts the inactivity countdown.
        super.onUserInteraction();

        //Reiniciamos timer de inactividad de usuario
        InactivityTimer.getInstance().reset();
    }
}
