package ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Brings a family register's readings down from the server (2qr/persona/lecturas): the members
 * read for the register since its last sync, each under its family head. The family lists start
 * it when nothing is waiting to be uploaded, so the rows it writes never cover local changes;
 * the nested family screen starts it for its own head on every resume. An empty head cedula asks
 * for every family of the register.
 */
public class CcqSyncTask {
    private final Context context;
    private final RegisterModel register;
    private final String headCedula;

    private CcqSyncTask(Context context, RegisterModel register, String headCedula) {
        this.context = context.getApplicationContext();
        this.register = register;
        this.headCedula = headCedula;
    }

    /** The readings of every family of the register. */
    public static CcqSyncTask create(Context context, RegisterModel register) {
        return new CcqSyncTask(context, register, "");
    }

    /** The readings of one head's family. */
    public static CcqSyncTask create(Context context, RegisterModel register, String headCedula) {
        return new CcqSyncTask(context, register, headCedula);
    }

    /** Queues the request; the answer is stored when it arrives. */
    public void start() {
        if (register == null) {
            return;
        }
        RequestManager.getInstance().enqueue(new ServiceRequest(new ReadingsTask(),
                "CcqSyncTask" + register.id + headCedula, ServiceRequest.RequestPriority.MEDIUM,
                context.getResources().getString(R.string.service_url) + "2qr/persona/lecturas"));
    }

    private HttpResponse sendRequest(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(context, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", register.id);
        params.put("cedula", headCedula);
        String since = DatabaseProvider.getInstance(context).getDao().getRegisterSyncDate(register.id);
        params.put("timestamp", since.isEmpty() ? "1" : since);
        return new HttpClient().post(url, params);
    }

    /**
     * The answer is {"fecha": seconds, "data": [{"c": head cedula, "ce": member cedula,
     * "n": member name, "nj": head name, "f": date, "op": 1 read / 0 removed}]}.
     */
    private class ReadingsTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return sendRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            if (result == null || result.statusCode != 200 || result.body.isEmpty()) {
                return;
            }
            try {
                JSONObject answer = new JSONObject(result.body);
                JSONArray data = answer.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    FamilyMember member = new FamilyMember();
                    member.registerId = register.id;
                    member.parentId = register.config.id_padre;
                    member.headCedula = row.getString("c");
                    member.cedula = row.getString("ce");
                    member.name = row.optString("n", "");
                    member.headName = row.optString("nj", "");
                    member.date = row.optString("f", "");
                    member.registerType = register.type;
                    // Rows from the server are already sent.
                    member.status = 1;
                    if (row.optInt("op", 1) == 0) {
                        DatabaseProvider.getInstance(context).getDao()
                                .removeFamilyMember(register.id, member.headCedula, member.cedula);
                    } else if (DatabaseProvider.getInstance(context).getDao()
                            .findFamilyMember(register.id, member.headCedula, member.cedula) == null) {
                        // A member already kept here keeps its own data (answers, location).
                        DatabaseProvider.getInstance(context).getDao().insertFamilyMember(member);
                    }
                }
                String fecha = answer.optString("fecha", "");
                if (!fecha.isEmpty() && headCedula.isEmpty()) {
                    DatabaseProvider.getInstance(context).getDao().updateRegisterSyncDate(register.id, fecha);
                }
            } catch (JSONException e) {
                // A malformed answer changes nothing.
            }
        }
    }
}
