/*
 * Fetches the rubro catalogue once per start() call. start() queues a SyncTask on the shared
 * request queue. The task's background step posts the signed-in user's screen name, token and
 * timestamp. Its completion step parses the reply into Rubro rows and replaces the table.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.Rubro;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Brings the market report's rubro catalogue from the server (mercado/rubros/list) into the rubro
 * table, then records the time in the pref "syncRubros" that ReporteMercadoListActivity checks.
 * Any other answer leaves the stored rubros and the time as they were, so the next visit tries
 * again.
 */
public class RubrosSync {

    public static final String SYNC_PREF = "syncRubros";

    private final Context context;

    private RubrosSync(Context context) {
        // Only the application context is kept, so a queued task holds no activity.
        this.context = context.getApplicationContext();
    }

    public static RubrosSync from(Context context) {
        // Each call builds a new instance with no shared state, and each start() hands a new task
        // to the queue under the same tag.
        return new RubrosSync(context);
    }

    public void start() {
        RequestManager.getInstance().enqueue(new ServiceRequest(new SyncTask(), "RubrosSync",
                ServiceRequest.RequestPriority.MEDIUM,
                context.getString(R.string.service_url) + "mercado/rubros/list"));
    }

    private class SyncTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            ScannedPerson user = AppSession.getInstance().user;
            HashMap<String, String> params = new HashMap<>();
            // The screen name is the user id with a "P" prefix, e.g. "123" becomes "P123".
            params.put("screenname", "P" + user.id);
            params.put("token", AppUtils.generateToken(context, user.id, "P"));
            params.put("current_timestamp", AppUtils.getCurrentTimestamp());
            return new HttpClient().post(urls[0], params);
        }

        /** Reply: {"rubros":[{"id":1,"nombre":"Arroz","grupo":"Cereales","peso":"kilogramos"}, ...]}. */
        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            if (response.statusCode != 200 || response.body.isEmpty()) {
                return;
            }
            try {
                // A missing "rubros" key, or an item without "id" or "nombre", throws before
                // replaceRubros runs, so nothing changes.
                JSONArray list = new JSONObject(response.body).getJSONArray("rubros");
                List<Rubro> rubros = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Rubro rubro = new Rubro();
                    rubro.id = item.getInt("id");
                    rubro.name = item.getString("nombre");
                    // The "grupo" and "peso" keys are optional: {"id":2,"nombre":"Sal"} stores
                    // both group and weight type as "".
                    rubro.group = item.optString("grupo", "");
                    rubro.weightType = item.optString("peso", "");
                    rubros.add(rubro);
                }
                // Rows are replaced before the date is parsed, so a NumberFormatException from the
                // date keeps the new rubros but leaves the pref at its old value.
                DatabaseProvider.getInstance(context).getDao().replaceRubros(rubros);
                AppUtils.saveInt(context, SYNC_PREF, Integer.parseInt(AppUtils.getCurrentDate()));
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
    }
}
