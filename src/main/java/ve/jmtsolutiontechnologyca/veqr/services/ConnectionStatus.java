/*
 * Keeps the device's push registration and topic subscriptions in step with the server.
 * getInstance must be called first, because it sets the static context that both queued tasks and
 * the request builders read. start queues TokenTask, which fetches the push token on the worker
 * thread, posts it together with the last saved one only when the two differ, and saves it after a
 * reply of "1". update queues TopicsTask, which fetches the user's groups, diffs them against the
 * "topics" set in preferences, unsubscribes and subscribes, and then stores the new set. Both
 * tasks call finishTask first, so RequestManager learns that each request ended.
 */
package ve.jmtsolutiontechnologyca.veqr.services;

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
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;

/**
 * Registers the push token (start) and syncs topic subscriptions (update) through the shared
 * RequestManager. Each request is signed with the signed-in user of AppSession.
 */
public class ConnectionStatus {

    private static ConnectionStatus instance = null;

    /**
     * Replaced on every getInstance call, so the tasks and request builders use the context that
     * was passed most recently.
     */
    static Context appContext;

    /**
     * Supplies the signature, device ids and timestamp, and holds the "token" and "topics"
     * preferences.
     */
    QrHelper storage = new QrHelper();

    private ConnectionStatus() {
    }

    public static ConnectionStatus getInstance(Context context) {
        appContext = context;

        if (instance == null) {
            instance = new ConnectionStatus();
        }
        return instance;
    }

    /**
     * Called from TopicsTask.doInBackground, so the post runs off the main thread; the reply is
     * returned unchanged for onPostExecute to judge.
     */
    public HttpResponse sendRequest(String endpoint) {
        HttpClient rest = new HttpClient();

        HashMap<String, String> postData = new HashMap<String, String>();

        // The user is read from the session on every request, so a sign-in after this instance
        // was created is seen.
        String userId = AppSession.getInstance().user.id;

        postData.put("screenname", "P" + userId);
        postData.put("token", storage.buildSignature(appContext, userId, "P"));
        // The device field joins the Android device id and the install id with a colon.
        postData.put("dispositivo", storage.getAndroidDeviceId(appContext) + ":" + storage.getInstallId(appContext));
        postData.put("current_timestamp", storage.getLastTimestamp());

        HttpResponse response = rest.post(endpoint, postData);

        return response;
    }

    /**
     * Sends the last saved token as token_old and the fresh one as token_fire; oldToken is
     * whatever was in preferences when the task was built.
     */
    public HttpResponse sendTokenRequest(String endpoint, String oldToken, String newToken) {
        HttpClient rest = new HttpClient();

        HashMap<String, String> postData = new HashMap<String, String>();

        String userId = AppSession.getInstance().user.id;

        // Without a signed-in user the request goes out as "A" with the fixed id "99999999".
        if (userId.isEmpty()) {
            postData.put("screenname", "A" + "99999999");
            postData.put("token", storage.buildSignature(appContext, "99999999", "A"));
        } else {
            postData.put("screenname", "P" + userId);
            postData.put("token", storage.buildSignature(appContext, userId, "P"));
        }

        postData.put("current_timestamp", storage.getLastTimestamp());
        postData.put("token_fire", newToken);
        postData.put("token_old", oldToken);
        postData.put("dispositivo", storage.getAndroidDeviceId(appContext) + ":" + storage.getInstallId(appContext));

        HttpResponse response = rest.post(endpoint, postData);

        return response;
    }

    /**
     * Sends the push token at session start.
     */
    public void start() {
        RequestManager queue = RequestManager.getInstance();
            // TokenTask reads the saved token when it is constructed here, so a save made after
            // this call is not seen by this run.
            queue.enqueue(new ServiceRequest(new TokenTask(),
                "RegisterToken",
                ServiceRequest.RequestPriority.MEDIUM,
                appContext.getResources().getString(R.string.service_url) + "registro/dispositivo/token"));
    }

    /**
     * Brings the topic subscriptions in line with the user's groups.
     */
    public void update() {
        RequestManager queue = RequestManager.getInstance();
        queue.enqueue(new ServiceRequest(new TopicsTask(),
                "subscribeToTopic",
                ServiceRequest.RequestPriority.MEDIUM,
                appContext.getResources().getString(R.string.service_url) + "persona/grupos/list"));
    }

    private class TopicsTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... endpoint) {
            HttpResponse contact = sendRequest(endpoint[0]);

            return contact;
        }

        @Override
        protected void onPostExecute(HttpResponse contact) {
            super.finishTask();

            if (contact != null) {
                // Any other status, or an empty body, leaves subscriptions and the stored set
                // untouched and shows no message to the user.
                if (contact.statusCode == HttpsURLConnection.HTTP_OK && !contact.body.isEmpty()) {
                    boolean readFail = false;
                    List<String> topics = new ArrayList<>();

                    try {
                        JSONArray array = new JSONArray(contact.body);

                        for (int i = 0; i < array.length(); i++) {
                            topics.add(array.getJSONObject(i).getString("grupo"));
                        }
                    } catch (JSONException e) {
                        String m = e.getMessage();

                        // A body that is not an array of objects, each with a "grupo" string,
                        // stops the sync here, so a partly read list never causes unsubscribes.
                        readFail = true;
                    }

                    if (!readFail) {
                        List<String> shouldSubscribe = new ArrayList<>();
                        List<String> shouldUnsubscribe = new ArrayList<>();
                        Set<String> oldTopics = storage.getPrefStringSet(appContext, "topics");
                        List<String> tmp = new ArrayList<>(oldTopics);

                        // Example: stored {a, b} and server [b, c] give subscribe [c] and
                        // unsubscribe [a], and {b, c} is stored; b is left alone.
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

                        // Unsubscribes are started before subscribes; neither call's result is
                        // checked here.
                        for (int i = 0; i < shouldUnsubscribe.size(); i++) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(shouldUnsubscribe.get(i));
                        }

                        for (int i = 0; i < shouldSubscribe.size(); i++) {
                            FirebaseMessaging.getInstance().subscribeToTopic(shouldSubscribe.get(i));
                        }

                        // Stored as a set, so a group the server lists twice is kept once.
                        storage.putPrefStringSet(appContext, "topics", new HashSet<>(topics));
                    }
                }
            }
        }
    }

    public class TokenTask extends ServiceTask {
        String token;
        /**
         * Read on the calling thread when the task is built, from the "token" preference.
         */
        String savedToken = storage.getPrefString(appContext, "token");

        public TokenTask() {
            // Starting at null lets the retry loop run at least once.
            token = null;
        }

        @Override
        protected HttpResponse doInBackground(String... endpoint) {
            // Retries up to 1000 times, back to back, while no token is available. Without a
            // configured push service there is no token and nothing is sent.
            for (int i = 0; i < 1000 && token == null; i++) {
                token = FirebaseInstanceId.getInstance().getToken();
            }

            if (token != null) {
                if (!token.contentEquals(savedToken)) {
                    HttpResponse contact = sendTokenRequest(endpoint[0], savedToken, token);

                    return contact;
                }
            }

            // Returns null when there is no token or it is unchanged; onPostExecute then only notifies
            // the queue.
            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse contact) {
            super.finishTask();

            if (contact != null) {
                // The token is saved only on a body of exactly "1". Otherwise the next
                // start sends it again.
                if (contact.statusCode == HttpsURLConnection.HTTP_OK && contact.body.contentEquals("1")) {
                    if (token != null) {
                        storage.putPrefString(appContext, "token", token);
                    }
                }
            }
        }
    }
}
