/*
 * Keeps the local drug catalogue in step with the server through incremental change sets.
 * updateDrugData queues a DrugUpdateTask, whose background step calls buildRequest to POST the
 * user's credentials and the last stored sync timestamp. The post-execute step applies each
 * returned change to the DAO as a barcode or mapping delete, insert or update, then stores the
 * server's new timestamp so that the next request asks only for later changes.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.managers.DataProvider;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Gestiona la carga de medicamentos al cache secundario.
 */
public class SaludDrugCache {

    /**
     * Context captured by the first getInstance call; it serves preferences, resources, token
     * generation and DAO access for the life of the singleton.
     */
    Context context;
    private static SaludDrugCache instance;

    private SaludDrugCache(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static SaludDrugCache getInstance(Context context) {
        if (instance == null) {
            instance = new SaludDrugCache(context);
        }
        return instance;
    }

    /**
     * Reads the current session user. For user id 42 the screenname is "P42", and the token is
     * generated from the same id and "P".
     */
    public HttpResponse buildRequest(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(context, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        String timestamp = AppUtils.getPreference(context, "timestamp_update_drug");
        // When no sync has been stored yet (empty preference), "0" is sent, so the server is asked
        // for changes from the start.
        params.put("timestamp", timestamp.isEmpty() ? "0" : timestamp);
        return new HttpClient().post(url, params);
    }

    public void updateDrugData() {
        // The change endpoint URL is built from the service_url resource and passed along with the
        // task, which later receives it as urls[0].
        RequestManager.getInstance().enqueue(new ServiceRequest(new DrugUpdateTask(), "updateDrugData",
                ServiceRequest.RequestPriority.MEDIUM, context.getResources().getString(R.string.service_url) + "salud/get/cambios"));
    }

    /**
     * Inner class so that it can call buildRequest and read the outer context.
     */
    private class DrugUpdateTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // Called before any status check or parsing, so the task is finished even when the
            // response is ignored or parsing fails.
            super.finishTask();
            // A 400 body is parsed like a 200 body. A 401 and any other status change nothing, not
            // even the stored timestamp.
            if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode != 401) {
                    try {
                        JSONObject resp = new JSONObject(response.body);
                        JSONArray drugList = resp.getJSONArray("data");
                        for (int i = 0; i < drugList.length(); i++) {
                            JSONObject drugListElement = drugList.getJSONObject(i);
                            // "op" picks the action: 0 delete, 1 insert, 2 update. Any other value
                            // is skipped silently. Within each action, a "c" key marks a barcode
                            // row, and its absence marks an essential/commercial mapping.
                            switch (drugListElement.getInt("op")) {
                                case 0:
                                    if (drugListElement.has("c")) {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        String name = drugListElement.getString("c");
                                        DataProvider.getInstance(context).getDao().deleteBarcode(eid, cid, name);
                                    } else {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        DataProvider.getInstance(context).getDao().deleteMapping(eid, cid);
                                    }
                                    break;
                                case 1:
                                    if (drugListElement.has("c")) {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        String name = drugListElement.getString("c");
                                        DataProvider.getInstance(context).getDao().insertBarcode(eid, cid, name);
                                    } else {
                                        // Rows coming from the server are always stored as active
                                        // (activo = 1).
                                        Drug drug = new Drug();
                                        drug.activo = 1;
                                        drug.textoBusqueda = drugListElement.getString("t");
                                        drug.esencialId = drugListElement.getInt("e_id");
                                        drug.comercialId = drugListElement.getInt("c_id");
                                        drug.esencialNombre = drugListElement.getString("e_n");
                                        drug.comercialNombre = drugListElement.getString("c_n");
                                        DataProvider.getInstance(context).getDao().insertMapping(drug);
                                    }
                                    break;
                                case 2:
                                    if (drugListElement.has("c")) {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        String name = drugListElement.getString("c");
                                        int old_e = drugListElement.getInt("e_old");
                                        int old_c = drugListElement.getInt("cid_old");
                                        String old_name = drugListElement.getString("c_old");
                                        // The old essential id, commercial id and barcode are
                                        // passed so the existing row can be located before it
                                        // takes the new values.
                                        DataProvider.getInstance(context).getDao().updateBarcode(eid, cid, name, old_e, old_c, old_name);
                                    } else {
                                        Drug drug = new Drug();
                                        drug.activo = 1;
                                        drug.textoBusqueda = drugListElement.getString("t");
                                        drug.esencialId = drugListElement.getInt("e_id");
                                        drug.comercialId = drugListElement.getInt("c_id");
                                        drug.esencialNombre = drugListElement.getString("e_n");
                                        drug.comercialNombre = drugListElement.getString("c_n");
                                        DataProvider.getInstance(context).getDao().updateMapping(drug);
                                    }
                                    break;
                            }
                        }
                        // The timestamp is saved only after every element has been applied. If
                        // parsing fails earlier, the changes applied so far remain, and the next
                        // request resends the old timestamp.
                        String timestamp = resp.getString("fecha");
                        AppUtils.setPreference(context, "timestamp_update_drug", timestamp);
                        // The current date is parsed as an int. A failed parse lands in the catch
                        // after the new timestamp has already been stored.
                        AppUtils.saveInt(
                                context,
                                "drug_data_update",
                                Integer.valueOf(AppUtils.getCurrentDate())
                        );
                    } catch (Exception e) {
                        // Ignorar
                    }
                }
            }
        }
    }
}
