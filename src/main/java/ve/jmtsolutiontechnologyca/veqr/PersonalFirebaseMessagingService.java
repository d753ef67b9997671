package ve.jmtsolutiontechnologyca.veqr;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.NotificationActivity;
import ve.jmtsolutiontechnologyca.veqr.fragments.MessageListFragment;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.MessageBadgeManager;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Receives push messages: each new one (by its server id) is stored, counted on the badge and
 * posted as a notification. MainActivity also creates it with new and calls initialize and
 * syncMessages to fetch the messages the server holds for the user.
 */
public class PersonalFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "veqr_mensajes";

    Bitmap bigImage = null;
    Bitmap mapImage = null;
    private void showNotification(NotificationItem rawItem) {
        // Type 0 opens the notification list; messages (type 1) and any other type open the main
        // screen, which shows the messages section.
        Intent intent;
        if (rawItem.type == 0) {
            intent = new Intent(this, NotificationActivity.class);
        }
        else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is created once and then
        // reused by its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                AppUtils.createChannel(this, notificationManager, CHANNEL_ID, getString(R.string.message_channel_name), getString(R.string.message_channel_description));
            }
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The content text is the message. (The question was also set as the content text,
        // replacing the message; it is kept with the stored message instead.)
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_static_notification)
                .setContentTitle(rawItem.title)
                .setContentText(stripHtml(rawItem.message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        bigImage = null;
        if (rawItem.bigImage != null && !rawItem.bigImage.isEmpty()) {
            bigImage = downloadBitmap(rawItem.bigImage);
            if (bigImage != null) {
                builder.setLargeIcon(bigImage);
            }
        }
        if (rawItem.messageLong != null && !rawItem.messageLong.isEmpty()) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(stripHtml(rawItem.messageLong)));
        }
        // handleMessage fetched the map picture of a message with gps.
        if (mapImage != null) {
            NotificationCompat.BigPictureStyle notifyStyle = new NotificationCompat.BigPictureStyle();
            notifyStyle.bigPicture(mapImage);
            builder.setStyle(notifyStyle);
        }
        if (rawItem.video != null && !rawItem.video.isEmpty()) {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawItem.video));
            builder.addAction(android.R.drawable.ic_media_play, "Ver", PendingIntent.getActivity(this, 0, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (bigImage != null) {
                rawItem.bigImageData = encodeBitmap(bigImage);
            }
        }

        if (notificationManager != null)
            notificationManager.notify(rawItem.serverId /* ID of notification */, builder.build());

        storeMessage(rawItem);
    }

    /**
     * Stores the message and adds one to its type's badge.
     */
    private void storeMessage(NotificationItem rawItem) {
        if (DatabaseProvider.getInstance(this).getDao() != null) {
            DatabaseProvider.getInstance(this).getDao().insertNotification(rawItem);
            try {
                MessageBadgeManager.getInstance().increment(this, rawItem.type);
            } catch (Exception e) {

            }
        }
    }

    private String stripHtml(String html) {
        return html.replaceAll("<(.*?)\\>", " ")//Removes all items in brackets
                .replaceAll("<(.*?)\\\n", " ")
                .replaceFirst("(.*?)\\>", " ")
                .replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", " ");
    }

    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return encoded;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            handleMessage(remoteMessage.getData(), true);
        }
    }

    /**
     * Reads one message from its data keys. A message whose server id is not stored yet is posted
     * as a notification (notify) or only stored.
     */
    private void handleMessage(Map<String, String> data, boolean notify) {
        String title = data.get("title");
        String message = data.get("message");
        String messageLong = data.get("message_long");
        String image = data.get("image");
        String bigImage = data.get("big_image");
        String timestamp = data.get("timestamp");
        String typeString = data.get("type");
        int type = 0;
        if (typeString != null && !typeString.isEmpty()) {
            type = Integer.valueOf(typeString);
        }
        String priorityString = data.get("priority");
        int priority = 0;
        if (priorityString != null && !priorityString.isEmpty()) {
            priority = Integer.valueOf(priorityString);
        }
        String video = data.get("video");
        // A message without an id is kept under id 0.
        String idString = data.get("id");
        int id = idString != null && !idString.isEmpty() ? Integer.valueOf(idString) : 0;
        String gps = data.get("gps");
        String question = data.get("question");
        // "share_mode" 1 lets the user share the message from the list.
        String shareString = data.get("share_mode");

        NotificationItem rawItem = new NotificationItem();
        rawItem.serverId = id;
        rawItem.title = title;
        rawItem.message = message != null ? message : "";
        // A message without a long text keeps it empty: the lists test it with isEmpty.
        rawItem.messageLong = messageLong != null ? messageLong : "";
        rawItem.image = image;
        rawItem.bigImage = bigImage;
        rawItem.date = timestamp;
        rawItem.type = type;
        rawItem.video = video;
        rawItem.gps = gps;
        rawItem.question = question;
        rawItem.shareMode = shareString != null && !shareString.isEmpty() ? Integer.valueOf(shareString) : 0;
        if (DatabaseProvider.getInstance(this).getDao().getNotificationByServerId(id) == null) {
            // A message with gps is stored with its map picture, whether or not it is notified.
            fetchMap(rawItem);
            if (notify)
                showNotification(rawItem);
            else
                storeMessage(rawItem);
        }
    }

    /** Downloads the map picture of a message with gps into mapImage and the message's bigImageData. */
    private void fetchMap(NotificationItem rawItem) {
        String mapUrl = null;
        if (rawItem.gps != null && !rawItem.gps.isEmpty()) {
            try {
                JSONObject gps = new JSONObject(rawItem.gps);
                Double lat = gps.getDouble("lat");
                Double lon = gps.getDouble("long");
                int zoom = gps.getInt("zoom");
                mapUrl = getString(R.string.static_map_url) + "?center=" + lat + "," + lon + "&zoom=" + zoom + "&markers=" + lat + "," + lon + "&size=600x300";
            } catch (JSONException e) {
            }
        }
        mapImage = null;
        if (mapUrl != null && !mapUrl.isEmpty()) {
            mapImage = downloadBitmap(mapUrl);
            if (mapImage != null) {
                rawItem.bigImageData = encodeBitmap(mapImage);
            }
        }
    }

    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap;
        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Gives an instance made with new (not started by the system) the application context, so it
     * can reach resources, the database and the notification manager.
     */
    public void initialize() {
        if (getBaseContext() == null)
            attachBaseContext(veQrApp.getAppContext());
    }

    /**
     * Fetches the messages the server holds for the signed-in user (mensajes/list) and handles
     * each like a push: a new one is stored and counted on the badge, and posted as a notification
     * when notify is set. The given list is then refreshed. initialize must have run.
     */
    public void syncMessages(MessageListFragment fragment, boolean notify) {
        RequestManager.getInstance().enqueue(new ServiceRequest(
                new SyncMessagesTask(fragment, notify),
                "SyncMessages",
                ServiceRequest.RequestPriority.MEDIUM,
                getString(R.string.service_url) + "mensajes/list"));
    }

    private HttpResponse buildSyncRequest(String url) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("screenname", "P" + AppSession.getInstance().user.id);
        postParams.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        postParams.put("current_timestamp", AppUtils.getCurrentTimestamp());

        return new HttpClient().post(url, postParams);
    }

    /**
     * The reply is read and the messages stored on the worker thread (a notification may download
     * images); the list is refreshed on the main thread.
     */
    private class SyncMessagesTask extends ServiceTask {
        private final MessageListFragment fragment;
        private final boolean notify;

        SyncMessagesTask(MessageListFragment fragment, boolean notify) {
            this.fragment = fragment;
            this.notify = notify;
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            HttpResponse result = PersonalFirebaseMessagingService.this.buildSyncRequest(params[0]);

            // A 200 body is a JSON array of messages with the push data keys. Anything else
            // leaves the stored messages as they are.
            if (result != null && result.statusCode == 200 && result.body != null && !result.body.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(result.body);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Map<String, String> data = new HashMap<String, String>();
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            data.put(key, object.isNull(key) ? null : object.getString(key));
                        }
                        handleMessage(data, notify);
                    }
                } catch (JSONException | NumberFormatException ignored) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();

            if (fragment != null)
                fragment.refresh();
        }
    }
}
