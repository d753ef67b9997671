package ve.jmtsolutiontechnologyca.veqr.executor;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;

/**
 * Registers the push token and syncs topic subscriptions through the shared RequestQueue. Each
 * request is signed with the user stored under "tkf".
 */
public class TokenRegistrar {

    private static TokenRegistrar instance = null;

    /**
     * Every getInstance call replaces this, so tasks use the most recent caller's context.
     */
    static Context appContext;

    QrHelper storage = new QrHelper();
    Report user;

    private TokenRegistrar() {
        // Reads appContext, so getInstance must assign it before constructing.
        user = storage.parseCitizen(QrHelper.base64Decode(storage.getPrefString(appContext, "tkf")));
    }

    public static TokenRegistrar getInstance(Context context) {
        appContext = context;

        if (instance == null) {
            instance = new TokenRegistrar();
        }
        return instance;
    }

    public Contact sendRequest(String endpoint) {
        FormClient rest = new FormClient();

        HashMap<String, String> postData = new HashMap<String, String>();

        // Reloads the user when the cached url is empty, e.g. if the user signed in after this
        // instance was created.
        if (user.url.isEmpty()) {
            user = storage.parseCitizen(QrHelper.base64Decode(storage.getPrefString(appContext, "tkf")));
        }

        // With an empty url this sends just "P", and a 400 reply then resets the session in
        // FormClient.
        postData.put("screenname", "P" + user.url);
        postData.put("token", storage.buildSignature(appContext, user.url, "P"));
        postData.put("dispositivo", storage.getAndroidDeviceId(appContext) + ":" + storage.getInstallId(appContext));
        postData.put("current_timestamp", storage.getLastTimestamp());

        Contact response = rest.post(endpoint, postData);

        return response;
    }

    public Contact sendTokenRequest(String endpoint, String oldToken, String newToken) {
        FormClient rest = new FormClient();

        HashMap<String, String> postData = new HashMap<String, String>();

        // Without a stored url the request goes out as "A" with the fixed id "99999999".
        if (user.url.isEmpty()) {
            postData.put("screenname", "A" + "99999999");
            postData.put("token", storage.buildSignature(appContext, "99999999", "A"));
        } else {
            postData.put("screenname", "P" + user.url);
            postData.put("token", storage.buildSignature(appContext, user.url, "P"));
        }

        postData.put("current_timestamp", storage.getLastTimestamp());
        postData.put("token_fire", newToken);
        postData.put("token_old", oldToken);
        postData.put("dispositivo", storage.getAndroidDeviceId(appContext) + ":" + storage.getInstallId(appContext));

        Contact response = rest.post(endpoint, postData);

        return response;
    }

    public void registerToken() {
        RequestQueue queue = RequestQueue.getInstance();
            // MEDIUM priority, so the request is appended to the back of the queue.
            queue.enqueue(new QueuedRequest(new TokenTask(),
                "RegisterToken",
                QueuedRequest.Priority.MEDIUM,
                appContext.getResources().getString(R.string.service_url) + "registro/dispositivo/token"));
    }

    public void subscribeTopics() {
        RequestQueue queue = RequestQueue.getInstance();
        queue.enqueue(new QueuedRequest(new TopicsTask(),
                "subscribeToTopic",
                QueuedRequest.Priority.MEDIUM,
                appContext.getResources().getString(R.string.service_url) + "persona/grupos/list"));
    }

    /**
     * Fetches the user's groups and aligns the messaging topic subscriptions with them.
     */
    private class TopicsTask extends LoadTask {
        @Override
        protected Contact load(String... endpoint) {
            Contact contact = sendRequest(endpoint[0]);

            return contact;
        }

        @Override
        protected void onResult(Contact contact) {
            // The listener is notified first so the queue advances even when parsing fails.
            super.notifyListener();

            if (contact != null) {
                if (contact.rank == HttpsURLConnection.HTTP_OK && !contact.label.isEmpty()) {
                    boolean readFail = false;
                    List<String> topics = new ArrayList<>();

                    try {
                        // Expects an array of objects, each with a "grupo" string.
                        JSONArray array = new JSONArray(contact.label);

                        for (int i = 0; i < array.length(); i++) {
                            topics.add(array.getJSONObject(i).getString("grupo"));
                        }
                    } catch (JSONException e) {
                        String m = e.getMessage();

                        // Any parse error leaves both the subscriptions and the stored topic set
                        // untouched.
                        readFail = true;
                    }

                    if (!readFail) {
                        List<String> shouldSubscribe = new ArrayList<>();
                        List<String> shouldUnsubscribe = new ArrayList<>();
                        Set<String> oldTopics = storage.getPrefStringSet(appContext, "topics");
                        List<String> tmp = new ArrayList<>(oldTopics);

                        // Example: stored {a, b} and received [b, c] subscribes to c and
                        // unsubscribes from a.
                        for (int i = 0; i < topics.size(); i++) {
                            if (!tmp.contains(topics.get(i))) {
                                shouldSubscribe.add(topics.get(i));
                            }
                        }

                        for (int i = 0; i < tmp.size(); i++) {
                            if (!topics.contains(tmp.get(i))) {
                                shouldUnsubscribe.add(tmp.get(i));
                            }
                        }

                        for (int i = 0; i < shouldUnsubscribe.size(); i++) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(shouldUnsubscribe.get(i));
                        }

                        for (int i = 0; i < shouldSubscribe.size(); i++) {
                            FirebaseMessaging.getInstance().subscribeToTopic(shouldSubscribe.get(i));
                        }

                        // The stored set becomes exactly the received list for the next
                        // comparison.
                        storage.putPrefStringSet(appContext, "topics", new HashSet<>(topics));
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

    /**
     * Sends the current token only when it differs from the one saved after the last confirmed
     * send.
     */
    public class TokenTask extends LoadTask {
        String token;
        /**
         * Read once when the task is created, not when it runs.
         */
        String savedToken = storage.getPrefString(appContext, "token");

        public TokenTask() {
            token = null;
        }

        @Override
        protected Contact load(String... endpoint) {
            // Retries up to 1000 times, back to back, while no token is available.
            for (int i = 0; i < 1000 && token == null; i++) {
                token = FirebaseInstanceId.getInstance().getToken();
            }

            if (token != null) {
                if (!token.contentEquals(savedToken)) {
                    Contact contact = sendTokenRequest(endpoint[0], savedToken, token);

                    return contact;
                }
            }

            // Returns null when there is no token or it is unchanged; onResult then only notifies
            // the queue.
            return null;
        }

        @Override
        protected void onResult(Contact contact) {
            super.notifyListener();

            if (contact != null) {
                // The token is saved only on a body of exactly "1". Otherwise the next
                // registerToken sends it again.
                if (contact.rank == HttpsURLConnection.HTTP_OK && contact.label.contentEquals("1")) {
                    if (token != null) {
                        storage.putPrefString(appContext, "token", token);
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
