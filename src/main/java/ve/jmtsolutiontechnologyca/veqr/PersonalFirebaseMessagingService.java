package ve.jmtsolutiontechnologyca.veqr;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.a.ad;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.Activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.Activities.NotificationActivity;
import ve.jmtsolutiontechnologyca.veqr.executor.BadgeCounter;
import ve.jmtsolutiontechnologyca.veqr.executor.PrimaryStore;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;

public class PersonalFirebaseMessagingService extends FirebaseMessagingService {

    Bitmap bigImage = null;
    Bitmap mapImage = null;
    private void showNotification(NotificationItem rawItem) {
        Intent intent = null;
        if (rawItem.type == 0) {
            intent = new Intent(this, NotificationActivity.class);
        }
        else if (rawItem.type == 1) {
            intent = new Intent(this, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ad.d builder = new ad.d(this)
                .a(R.drawable.ic_static_notification)
                .a(rawItem.title)
                .b(stripHtml(rawItem.message))
                .a(true)
                .a(defaultSoundUri)
                .a(pendingIntent)
                .b(rawItem.question);
        if (rawItem.bigImageUrl != null && !rawItem.bigImageUrl.isEmpty()) {
            bigImage = downloadBitmap(rawItem.bigImageUrl);
            if (bigImage != null) {
                builder.a(bigImage);
            }
        }
        if (!rawItem.messageLong.isEmpty()) {
            builder.a(new ad.c().a(stripHtml(rawItem.messageLong)));
        }
        if (rawItem.gps != null && !rawItem.gps.isEmpty()) {
            try {
                JSONObject gps = new JSONObject(rawItem.gps);
                Double lat = gps.getDouble("lat");
                Double lon = gps.getDouble("long");
                int zoom = gps.getInt("zoom");
                rawItem.mapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lon + "&zoom=" + zoom + "&markers=" + lat + "," + lon + "&size=600x300";
            } catch (JSONException e) {
            }
        }
        if (rawItem.mapUrl != null && !rawItem.mapUrl.isEmpty()) {
            mapImage = downloadBitmap(rawItem.mapUrl);
            if (mapImage != null) {
                rawItem.mapImageData = encodeBitmap(mapImage);
                ad.b notifyStyle = new ad.b();
                notifyStyle.a(mapImage);
                builder.a(notifyStyle);
            }
        }
        if (rawItem.videoUrl != null && !rawItem.videoUrl.isEmpty()) {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawItem.videoUrl));
            builder.a(android.R.drawable.ic_media_play, "Ver", PendingIntent.getActivity(this, 0, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (bigImage != null) {
                rawItem.mapImageData = encodeBitmap(bigImage);
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(rawItem.id /* ID of notification */, builder.a());

        if (PrimaryStore.getInstance(this).getStore() != null) {
            PrimaryStore.getInstance(this).getStore().insertNotification(rawItem);
            try {
                BadgeCounter.getInstance().increment(this, rawItem.type);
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
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String messageLong = remoteMessage.getData().get("message_long");
            String image = remoteMessage.getData().get("image");
            String bigImage = remoteMessage.getData().get("big_image");
            String timestamp = remoteMessage.getData().get("timestamp");
            String typeString = remoteMessage.getData().get("type");
            int type = 0;
            if (typeString != null && !typeString.isEmpty()) {
                type = Integer.valueOf(typeString);
            }
            String priorityString = remoteMessage.getData().get("priority");
            int priority = 0;
            if (priorityString != null) {
                priority = Integer.valueOf(priorityString);
            }
            String video = remoteMessage.getData().get("video");
            int id = Integer.valueOf(remoteMessage.getData().get("id"));
            String gps = remoteMessage.getData().get("gps");
            String question = remoteMessage.getData().get("question");

            NotificationItem rawItem = new NotificationItem(id, title, message,
                    messageLong, image, bigImage, timestamp, type, priority, video, gps, question);
            if (PrimaryStore.getInstance(this).getStore().findNotification(id) == null) {
                showNotification(rawItem);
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
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }
}
