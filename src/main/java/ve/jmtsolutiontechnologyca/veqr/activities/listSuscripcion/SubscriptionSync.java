/*
 * Syncs the topic list through the shared request queue. sync() sets a running flag and queues a
 * SyncTask. The task posts the signed-in user's screen name, token and timestamp on the background
 * thread. When the reply arrives it clears the flag, rebuilds the topic rows from the "tematicas"
 * array and stores the date. The single instance keeps only the application context, so it can
 * outlive any screen that calls it.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.DataChangeListener;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.model.Subscription;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Brings the topic list and the user's topic subscriptions from the server
 * (persona/suscripcion/list) into the database, then records the day in the pref
 * "syncListaSuscripcion" that MySubcriptionListActivity checks, and tells the listener.
 * clear() forgets that day, so the list syncs on its next visit (RegisterActivityConfirm calls it
 * at sign-in).
 */
public class SubscriptionSync {

    /**
     * clear() writes 0 here, and a successful sync writes the current date parsed as an int.
     */
    public static final String SYNC_PREF = "syncListaSuscripcion";

    private static SubscriptionSync instance = null;

    /**
     * Always the application context (see getInstance), so the singleton holds no activity.
     */
    private final Context context;
    /** True while a request is queued or running; further sync calls are ignored until it ends. */
    private boolean running = false;

    private SubscriptionSync(Context context) {
        this.context = context;
    }

    public static synchronized SubscriptionSync getInstance(Context context) {
        if (instance == null) {
            // The first caller's context creates the instance; later callers get the same
            // instance, and their contexts are never used.
            instance = new SubscriptionSync(context.getApplicationContext());
        }
        return instance;
    }

    public void clear() {
        AppUtils.saveInt(context, SYNC_PREF, 0);
    }

    public void sync(DataChangeListener listener) {
        // The flag is set here and cleared in onPostExecute, so a call made while a request is
        // pending is dropped and its listener is never told.
        if (running) {
            return;
        }
        running = true;
        RequestManager.getInstance().enqueue(new ServiceRequest(new SyncTask(listener), "SubscriptionSync",
                ServiceRequest.RequestPriority.MEDIUM,
                context.getResources().getString(R.string.service_url) + "persona/suscripcion/list"));
    }

    private class SyncTask extends ServiceTask {
        private final DataChangeListener listener;

        SyncTask(DataChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected HttpResponse doInBackground(String... urls) {
            ScannedPerson user = AppSession.getInstance().user;
            HashMap<String, String> params = new HashMap<>();
            // The screen name is the user id with a "P" prefix, e.g. id "123" becomes "P123"; the
            // token is built from the same id and prefix.
            params.put("screenname", "P" + user.id);
            params.put("token", AppUtils.generateToken(context, user.id, "P"));
            params.put("current_timestamp", AppUtils.getCurrentTimestamp());
            return new HttpClient().post(urls[0], params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();
            // Cleared before the reply is checked, so a failed or malformed reply still lets the
            // next sync() run.
            running = false;
            // Any other answer leaves the stored lists and the sync day as they were, so the next
            // visit tries again.
            if (response.statusCode != 200 || response.body.isEmpty()) {
                return;
            }
            try {
                // A missing "tematicas" key, or an item without "id" or "nombre", throws before
                // anything is stored, so the old topics stay.
                JSONArray list = new JSONObject(response.body).getJSONArray("tematicas");
                List<Subscription> topics = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Subscription topic = new Subscription();
                    topic.id = item.getInt("id");
                    topic.name = item.getString("nombre");
                    // A topic without "s" counts as 0, and this one value fills selected,
                    // subscribed and enabled: {"id":3,"nombre":"A"} gives a topic with all three
                    // at 0.
                    int subscribed = item.optInt("s", 0);
                    topic.selected = subscribed;
                    topic.subscribed = subscribed;
                    topic.enabled = subscribed;
                    topics.add(topic);
                }
                // The whole list is replaced, so topics the server no longer sends disappear. This
                // runs before the date is parsed, so a NumberFormatException keeps the new topics
                // but saves no date and skips the listener.
                DatabaseProvider.getInstance(context).getDao().replaceTopics(topics);
                AppUtils.saveInt(context, SYNC_PREF, Integer.parseInt(AppUtils.getCurrentDate()));
                if (listener != null) {
                    listener.onDataChanged();
                }
            } catch (JSONException | NumberFormatException ignored) {
            }
        }
    }
}
