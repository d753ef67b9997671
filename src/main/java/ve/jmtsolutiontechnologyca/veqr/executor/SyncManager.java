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
import ve.jmtsolutiontechnologyca.veqr.model.Account;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;

/**
 * Downloads the register list and stores the entries in PrimaryStore.
 */
public class SyncManager {

    private static SyncManager instance = null;

    Context context;
    QrHelper storage = new QrHelper();
    ActionCallback callback;

    Report user;

    private SyncManager() {
    }

    /**
     * Needs user loaded by start. "f" is always sent as 2.
     */
    private Contact fetchSync(String endpoint) {
        FormClient rest = new FormClient();

        HashMap<String, String> postData = new HashMap<String, String>();

        postData.put("screenname", "P" + user.url);
        postData.put("token", storage.buildSignature(context, user.url, "P"));
        postData.put("current_timestamp", storage.getLastTimestamp());
        postData.put("f", String.valueOf(2));
        Contact response = rest.post(endpoint, postData);

        return response;
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }

        return instance;
    }

    /**
     * Each call replaces the context and callback that a still-pending SyncTask will use. It also
     * reloads the user.
     */
    public void start(Context context, ActionCallback callback) {
        this.context = context;
        this.callback = callback;

        user = storage.parseCitizen(QrHelper.base64Decode(storage.getPrefString(context, "tkf")));

        RequestQueue queue = RequestQueue.getInstance();
        queue.enqueue(new QueuedRequest(new SyncTask(),
                "SyncData",
                QueuedRequest.Priority.MEDIUM,
                context.getString(R.string.service_url) + "persona/registro/list"));
    }

    private class SyncTask extends LoadTask {
        @Override
        protected Contact load(String... endpoint) {
            Contact contact = fetchSync(endpoint[0]);

            return contact;
        }

        @Override
        protected void onResult(Contact contact) {
            // The listener is notified first so the queue advances whatever happens below.
            super.notifyListener();

            // Parsing happens only on a 200 status.
            if (!contact.label.isEmpty() || storage.isNetworkAvailable(context)) {
                if (contact.rank == HttpsURLConnection.HTTP_OK) {
                    try {
                        JSONArray array = new JSONArray(contact.label);
                        List<Account> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            Account model = new Account();
                            JSONObject object = array.getJSONObject(i);

                            // A missing required key throws and drops the whole batch. "d" and "o"
                            // are optional and keep their defaults when absent.
                            model.name = object.getString("id");
                            model.email = object.getString("titulo");
                            model.token = object.getString("descripcion");

                            model.level = object.getInt("tipo");
                            model.preferences.quick = object.getInt("rapido");
                            model.preferences.vValue = object.getInt("v");
                            model.preferences.lValue = object.getInt("l");
                            model.preferences.max = object.getInt("max");
                            model.preferences.mdValue = object.getInt("md" );
                            model.preferences.gps = object.getInt("gps");
                            model.preferences.rc = object.getString("rc");
                            if (object.has("d")) {
                                model.preferences.dValue = object.getInt("d");
                            }

                            if (object.has("o")) {
                                model.preferences.oValue = object.getInt("o");
                            }

                            model.summary = object.getString("preguntas");

                            // Skip entries whose stored items already reach the maximum
                            if (model.preferences.oValue == 1) {
                                long pendingItems = PrimaryStore.getInstance(context).getStore().countPendingRegisterItems(model.name);
                                long registerItems = PrimaryStore.getInstance(context).getStore().countRegisterItems(model.name);

                                // Example: max 5 with 3 pending and 2 stored items totals 5, which
                                // is not less than max, so the entry is left out.
                                if (model.preferences.max > (pendingItems + registerItems)) {
                                    list.add(model);
                                }
                            }
                            else {
                                list.add(model);
                            }
                        }

                        // Nothing is inserted until every entry parses. The callback fires only
                        // after both store calls return.
                        PrimaryStore.getInstance(context).getStore().insertRegisters(list);

                        PrimaryStore.getInstance(context).getStore().resetRegisters("0,2");

                        PrimaryStore.getInstance(context).getStore().notifyCallback(callback);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return load((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((Contact) o);
        }
    }
}
