package ve.jmtsolutiontechnologyca.veqr.Activities.Special.Salud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.executor.RequestQueue;
import ve.jmtsolutiontechnologyca.veqr.executor.SecondaryStore;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;

/**
 * Gestiona la carga de medicamentos al cache secundario.
 */
public class SaludDrugCache {

    Context context;
    QrHelper prefs;
    Report session;
    private static SaludDrugCache instance;

    private SaludDrugCache(Context context) {
        this.context = context;
        prefs = new QrHelper();
        // The session is read once, when the single instance is built. Later changes to the stored
        // "tkf" value are not seen until the process restarts.
        session = prefs.parseCitizen(QrHelper.base64Decode(prefs.getPrefString(context, "tkf")));
    }

    /**
     * Only the first caller's context is stored. Later calls return the same instance and ignore
     * their argument.
     */
    public static SaludDrugCache getInstance(Context context) {
        if (instance == null) {
            instance = new SaludDrugCache(context);
        }
        return instance;
    }

    public Contact buildRequest(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("screenname", "P" + session.url);
        params.put("token", prefs.buildSignature(context, session.url, "P"));
        params.put("current_timestamp", prefs.getLastTimestamp());
        String timestamp = prefs.getPrefString(context, "timestamp_update_drug");
        // An empty stored timestamp is sent as "0". A stored value is sent unchanged.
        params.put("timestamp", timestamp.isEmpty() ? "0" : timestamp);
        return new FormClient().post(url, params);
    }

    public void updateDrugData() {
        RequestQueue.getInstance().enqueue(new QueuedRequest(new DrugUpdateTask(), "updateDrugData",
                QueuedRequest.Priority.MEDIUM, context.getResources().getString(R.string.service_url) + "salud/get/cambios"));
    }

    private class DrugUpdateTask extends LoadTask {
        @Override
        protected Contact load(String... urls) {
            return buildRequest(urls[0]);
        }

        @Override
        protected void onResult(Contact response) {
            // The listener is notified before the body is handled, whatever the status code.
            super.notifyListener();
            // Only 200 and 400 bodies are parsed. A 401 and every other status change nothing, and
            // the stored timestamp is not advanced.
            if (response.statusCode == 200 || response.statusCode == 400 || response.statusCode == 401) {
                if (response.statusCode != 401) {
                    try {
                        JSONObject resp = new JSONObject(response.body);
                        JSONArray drugList = resp.getJSONArray("data");
                        for (int i = 0; i < drugList.length(); i++) {
                            JSONObject drugListElement = drugList.getJSONObject(i);
                            // op 0 deletes, 1 inserts and 2 updates. With "c" present the element
                            // targets a name under (e_id, c_id), otherwise the whole entry or
                            // drug. Any other op value is skipped.
                            switch (drugListElement.getInt("op")) {
                                case 0:
                                    if (drugListElement.has("c")) {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        String name = drugListElement.getString("c");
                                        SecondaryStore.getInstance(context).getStore().deleteName(eid, cid, name);
                                    } else {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        SecondaryStore.getInstance(context).getStore().deleteEntry(eid, cid);
                                    }
                                    break;
                                case 1:
                                    if (drugListElement.has("c")) {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        String name = drugListElement.getString("c");
                                        SecondaryStore.getInstance(context).getStore().insertName(eid, cid, name);
                                    } else {
                                        Drug drug = new Drug();
                                        drug.flag = 1;
                                        drug.text = drugListElement.getString("t");
                                        drug.eId = drugListElement.getInt("e_id");
                                        drug.cId = drugListElement.getInt("c_id");
                                        drug.eName = drugListElement.getString("e_n");
                                        drug.cName = drugListElement.getString("c_n");
                                        SecondaryStore.getInstance(context).getStore().insertDrug(drug);
                                    }
                                    break;
                                case 2:
                                    if (drugListElement.has("c")) {
                                        int eid = drugListElement.getInt("e_id");
                                        int cid = drugListElement.getInt("c_id");
                                        String name = drugListElement.getString("c");
                                        // For name updates, the old e_id, c_id and name are passed
                                        // alongside the new ones.
                                        int old_e = drugListElement.getInt("e_old");
                                        int old_c = drugListElement.getInt("cid_old");
                                        String old_name = drugListElement.getString("c_old");
                                        SecondaryStore.getInstance(context).getStore().updateName(eid, cid, name, old_e, old_c, old_name);
                                    } else {
                                        Drug drug = new Drug();
                                        drug.flag = 1;
                                        drug.text = drugListElement.getString("t");
                                        drug.eId = drugListElement.getInt("e_id");
                                        drug.cId = drugListElement.getInt("c_id");
                                        drug.eName = drugListElement.getString("e_n");
                                        drug.cName = drugListElement.getString("c_n");
                                        SecondaryStore.getInstance(context).getStore().updateDrug(drug);
                                    }
                                    break;
                            }
                        }
                        // This runs only after every element has been applied. If any element
                        // fails to parse, the changes applied before it stay in the store, but the
                        // old timestamp is kept and sent again on the next request.
                        String timestamp = resp.getString("fecha");
                        prefs.putPrefString(context, "timestamp_update_drug", timestamp);
                        // If the current timestamp is not an integer, "timestamp_update_drug" has
                        // already been saved at this point, but "drug_data_update" is left
                        // unchanged.
                        prefs.putPrefInt(
                                context,
                                "drug_data_update",
                                Integer.valueOf(prefs.getCurrentTimestamp())
                        );
                    } catch (Exception e) {
                        // Ignorar
                    }
                }
            }
        }
    }
}
