/*
 * sync records the caller's context, callback and type plus the session user, then queues a
 * SyncTask on RequestManager. The task copies those values when it is built, so a later sync call
 * cannot change a task already in the queue. In the background the task posts a signed form to the
 * register-list endpoint through HttpClient. When it finishes, it parses the JSON array into
 * RegisterModel objects, drops those already at their item limit, writes the rest through the DAO,
 * resets the registers of the synced types and runs the callback through the DAO.
 */
package ve.jmtsolutiontechnologyca.veqr.executor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.ActionCallback;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegexScannerManualModel;
import com.google.gson.Gson;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;

/**
 * Downloads the register list of one type and stores the entries in the local database
 * (DatabaseProvider). The register list screens and the Register section all sync through here.
 */
public class SyncManager {

    /**
     * Created on the first getInstance call; its fields always hold the arguments of the most
     * recent sync call.
     */
    private static SyncManager instance = null;

    Context context;
    /**
     * Supplies the request signature, the last stored timestamp and the network check used below.
     */
    QrHelper storage = new QrHelper();
    ActionCallback callback;
    /** The register type asked for, sent as "f": "2" brings the global and special registers. */
    String type;

    ScannedPerson user;

    private SyncManager() {
    }

    /**
     * Needs user and type loaded by sync.
     */
    private HttpResponse fetchSync(String endpoint) {
        // Reads the singleton's fields at call time, so a sync call made in between changes what
        // this sends, unlike SyncTask's copies.
        return fetchSync(endpoint, context, user, type);
    }

    /**
     * screenname is "P" followed by the user id, and token is QrHelper's signature for that same
     * id and "P" prefix; with id "123" the screenname is "P123". HttpClient adds the app version
     * under "v" before sending.
     */
    private HttpResponse fetchSync(String endpoint, Context context, ScannedPerson user, String type) {
        HttpClient rest = new HttpClient();

        HashMap<String, String> postData = new HashMap<String, String>();

        postData.put("screenname", "P" + user.id);
        postData.put("token", storage.buildSignature(context, user.id, "P"));
        postData.put("current_timestamp", storage.getLastTimestamp());
        postData.put("f", type);
        HttpResponse response = rest.post(endpoint, postData);

        return response;
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }

        return instance;
    }

    /**
     * Each call stores the context, callback and type; a queued SyncTask keeps those of its own call.
     * It also takes the signed-in user from AppSession again.
     */
    public void sync(Context context, ActionCallback callback, String type) {
        // These assignments must come before new SyncTask() below, because the task's field
        // initializers copy them when it is constructed.
        this.context = context;
        this.callback = callback;
        this.type = type;

        // Read again on every call, so each sync signs its request with whoever is signed in at
        // that moment.
        user = AppSession.getInstance().user;

        RequestManager queue = RequestManager.getInstance();
        // MEDIUM priority appends the request behind everything already queued, unlike IMMEDIATE.
        // The URL travels as the request's urls and reaches doInBackground as endpoint[0].
        queue.enqueue(new ServiceRequest(new SyncTask(),
                "SyncData",
                ServiceRequest.RequestPriority.MEDIUM,
                context.getString(R.string.service_url) + "persona/registro/list"));
    }

    /**
     * Its final fields snapshot the outer fields at construction, which is why each queued task
     * keeps the values of its own sync call.
     */
    private class SyncTask extends ServiceTask {
        private final Context context = SyncManager.this.context;
        private final ActionCallback callback = SyncManager.this.callback;
        private final String type = SyncManager.this.type;
        private final ScannedPerson user = SyncManager.this.user;

        @Override
        protected HttpResponse doInBackground(String... endpoint) {
            HttpResponse contact = fetchSync(endpoint[0], context, user, type);

            return contact;
        }

        @Override
        protected void onPostExecute(HttpResponse contact) {
            // Called before any checks or parsing, so it runs even when the response is skipped or
            // parsing fails.
            super.finishTask();

            // A response goes on if it has a body or the device reports a network. After that only
            // HTTP 200 is parsed; any other status leaves the database and callback untouched.
            if (!contact.body.isEmpty() || storage.isNetworkAvailable(context)) {
                if (contact.statusCode == HttpsURLConnection.HTTP_OK) {
                    try {
                        // getString and getInt throw JSONException for a missing or mistyped key.
                        // That ends the whole batch before insertRegisters, so nothing is stored
                        // and the callback does not run.
                        JSONArray array = new JSONArray(contact.body);
                        List<RegisterModel> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            RegisterModel model = new RegisterModel();
                            JSONObject object = array.getJSONObject(i);

                            model.id = object.getString("id");
                            model.title = object.getString("titulo");
                            model.description = object.getString("descripcion");

                            model.type = object.getInt("tipo");
                            // The flat server keys fill the register config that insertRegisters
                            // stores as JSON: rapido→traffic, v→check, l→list, max→cont_limit,
                            // md→cont_wanted, rc→cont_reset, d→export_list, o→hide_at_limit.
                            model.config.traffic = object.getInt("rapido");
                            model.config.check = object.getInt("v");
                            model.config.list = object.getInt("l");
                            model.config.cont_limit = object.getInt("max");
                            model.config.cont_wanted = object.getInt("md" );
                            model.config.gps = object.getInt("gps");
                            model.config.cont_reset = object.getString("rc");
                            // "d" and "o" are optional; when absent, the config keeps whatever
                            // value it already had.
                            if (object.has("d")) {
                                model.config.export_list = object.getInt("d");
                            }

                            if (object.has("o")) {
                                model.config.hide_at_limit = object.getInt("o");
                            }

                            // The opt* reads give 0 or an empty string for an absent key instead
                            // of throwing.
                            model.config.ccq = object.optInt("ccq");
                            model.config.id_padre = object.optString("idp");
                            model.config.gurl = object.optString("gurl");
                            model.config.qts = object.optInt("qts");
                            model.config.qs = object.optInt("qs");
                            model.config.qtsp = object.optInt("qtsp");
                            model.config.ce = object.optInt("ce");
                            model.config.pm = object.optInt("pm");
                            // When the key is absent, optJSONObject gives null, String.valueOf
                            // turns it into "null", and Gson returns null for that, so the model
                            // stays null.
                            model.config.regexManualModel = new Gson().fromJson(String.valueOf(object.optJSONObject("regexManualModel")), RegexScannerManualModel.class);
                            model.config.regexModel = new Gson().fromJson(String.valueOf(object.optJSONObject("regexModel")), ve.jmtsolutiontechnologyca.veqr.model.ValidateQrRegexModel.class);
                            model.config.e = object.optString("e");
                            model.questions = object.getString("preguntas");

                            // Skip entries whose stored items already reach the maximum
                            if (model.config.hide_at_limit == 1) {
                                // Both counts together give the items this register already holds,
                                // whether pending or stored.
                                long pendingItems = DatabaseProvider.getInstance(context).getDao().countPendingRegisterItems(model.id);
                                long registerItems = DatabaseProvider.getInstance(context).getDao().countRegisterItems(model.id);

                                // With cont_limit 10, 3 pending and 7 stored, 10 > 10 is false and
                                // the entry is dropped; with 6 stored, 10 > 9 keeps it.
                                if (model.config.cont_limit > (pendingItems + registerItems)) {
                                    list.add(model);
                                }
                            }
                            else {
                                list.add(model);
                            }
                        }

                        DatabaseProvider.getInstance(context).getDao().insertRegisters(list);

                        // The registers of the synced types are replaced: "2" brings types 0
                        // and 2, any other type only itself.
                        DatabaseProvider.getInstance(context).getDao().resetRegisters("2".equals(type) ? "0,2" : type);

                        // Runs only after both writes, so the callback sees the updated registers.
                        DatabaseProvider.getInstance(context).getDao().runCallback(callback);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }
}
