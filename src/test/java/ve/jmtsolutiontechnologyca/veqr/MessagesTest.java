/*
 * Robolectric tests of push messages from arrival to answer. Each test hands a RemoteMessage
 * straight to PersonalFirebaseMessagingService through push. It then checks the posted
 * notification, the rows in the local database, the badge count and the screens that open the
 * message. A backend on port 18080 with one registered user receives the follow-up requests
 * (static map pictures, the message list, questionnaire answers), and before every test the
 * session is saved as that user. Questionnaire tests open NotificationQuestionActivity, look up
 * each input by its question's id used as the view id, and read the stored answer back from the
 * DAO.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.mlkit.vision.demo.CameraSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.ImageViewActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MsgListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.NotificationActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.NotificationQuestionActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.MessageBadgeManager;

/** Push messages: received and stored, listed and opened, and their questionnaires answered. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private BackendServer server;
    private Application app;
    private MsgListActivity screen;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        app = RuntimeEnvironment.getApplication();
        // The session id is the same id registered on the backend and later used by
        // server.addMessage, so the app and the server agree on whose messages these are.
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * No real delivery takes place: the service is created through Robolectric, and
     * onMessageReceived is called directly with the map as the message data.
     */
    private static void push(Map<String, String> data) {
        Robolectric.setupService(PersonalFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());
    }

    /**
     * Builds the smallest message used here. The id is also the notification id and the key the
     * DAO looks responses up by, type "1" is the kind counted by the badge for 1, and the
     * timestamp is fixed so every call yields the same data.
     */
    private static Map<String, String> message(String id, String title, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("type", "1");
        data.put("title", title);
        data.put("message", text);
        data.put("timestamp", "1700000000");
        return data;
    }

    /**
     * Gathers the texts found under the decor view through Launcher.visibleTexts, so the asserts
     * see what the screen shows.
     */
    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        Launcher.visibleTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** Opens the messages screen (as PinActivity does), laid out so its rows exist. */
    private RecyclerView openMessageList() {
        screen = Robolectric.buildActivity(MsgListActivity.class, new Intent(app, MsgListActivity.class))
                .setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.rv);
        list.measure(0, 0);
        // Laid out within 1080 by 1920 so the first row is bound, letting getChildAt(0) and
        // findViewHolderForAdapterPosition(0) find it.
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void pushIsStoredNotifiedAndListed() throws Exception {
        push(message("7", "Jornada de vacunas", "Sábado en la plaza"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the message id, 7 here, and the badge for type 1 counts
        // this one stored message.
        Notification posted = shadowOf(nm).getNotification(7);
        assertEquals("Jornada de vacunas", shadowOf(posted).getContentTitle().toString());
        assertEquals(1, MessageBadgeManager.getInstance().getCount(app, 1));

        // The notification's PendingIntent is unwrapped to the Intent it holds, which must target
        // MainActivity; that Intent then starts the screen as a tap would.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().visible().get();
        // MainActivity requests mensajes/list when it starts; waiting for that request keeps the
        // row count below from being read too early.
        Launcher.await(() -> !server.received("mensajes/list").isEmpty());
        RecyclerView list = main.findViewById(R.id.rv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(main).contains("Jornada de vacunas"));
        assertTrue(texts(main).contains("Sábado en la plaza"));
        // textView_msg_cont shows the message count as text, "1" for the single pushed message.
        assertEquals("1", ((TextView) main.findViewById(R.id.textView_msg_cont)).getText().toString());
    }

    @Test
    public void pushWithoutTextAndWithAnEmptyPriorityIsStillNotifiedAndListed() {
        // The text key is removed and priority is present but empty; neither may stop the
        // notification or the list row.
        Map<String, String> data = message("11", "Corte de agua", "");
        data.remove("message");
        data.put("priority", "");
        push(data);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(11));
        openMessageList();
        assertTrue(texts(screen).contains("Corte de agua"));
    }

    @Test
    public void mapMessageFetchesItsPictureAndOpensTheMap() throws Exception {
        Map<String, String> data = message("8", "Punto de entrega", "");
        data.put("gps", "{\"lat\":10.5,\"long\":-66.9,\"zoom\":15}");
        push(data);
        // The gps field's lat and long become the center parameter of a static-map request made
        // while the push is handled, before any screen opens.
        assertEquals("10.5,-66.9", server.received("maps/api/staticmap").get(0).get("center"));

        RecyclerView list = openMessageList();
        // A gps message's picture must be visible and, when clicked, start a geo: intent built
        // from lat, long and zoom: 10.5, -66.9 and 15 give geo:10.5,-66.9?q=10.5,-66.9&z=15.
        View picture = list.getChildAt(0).findViewById(R.id.imageView_big_img);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        Intent geo = shadowOf(screen).getNextStartedActivity();
        assertEquals("geo:10.5,-66.9?q=10.5,-66.9&z=15", geo.getDataString());

        // The same kind of message from the message list the main screen fetches at the start (not notified).
        data.put("id", "9");
        data.put("title", "Punto de reparto");
        data.put("gps", "{\"lat\":8.1,\"long\":-63.5,\"zoom\":12}");
        // Registered on the backend for the signed-in id, so this message arrives only through the
        // list request, not through push.
        server.addMessage("12345678", data);
        // Launching with no intent makes the intro screen start MainActivity; that captured intent
        // is used to build it.
        Activity intro = Launcher.launch(null).get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().visible().get();
        // Waits for the second static-map request, made for this message's coordinates, and then
        // for the outstanding requests, so the row's picture is in place before it is checked.
        Launcher.await(() -> server.received("maps/api/staticmap").size() == 2);
        Launcher.awaitRequests();
        assertEquals("8.1,-63.5", server.received("maps/api/staticmap").get(1).get("center"));
        ArrayList<View> rows = new ArrayList<>();
        main.findViewById(R.id.rv).findViewsWithText(rows, "Punto de reparto", View.FIND_VIEWS_WITH_TEXT);
        // The list now holds both messages, so the row is found by title: the loop climbs from the
        // matching text view to the first ancestor that contains the picture view.
        View row = rows.get(0);
        while (row.findViewById(R.id.imageView_big_img) == null) row = (View) row.getParent();
        picture = row.findViewById(R.id.imageView_big_img);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        assertEquals("geo:8.1,-63.5?q=8.1,-63.5&z=12", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void questionnaireRefusesAnEmptyRequiredAnswerAndSendsTheAnswer() throws Exception {
        Map<String, String> data = message("9", "Censo", "Responda la pregunta");
        // A single question with id 31 that the test expects to be required; its input is looked
        // up as view id 31.
        data.put("question", "[{\"id\":31,\"p\":\"Personas en su casa\",\"t\":2,\"te\":1,\"o\":1}]");
        push(data);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        RecyclerView list = openMessageList();
        list.getChildAt(0).performClick();
        Intent toForm = shadowOf(screen).getNextStartedActivity();
        assertEquals(NotificationQuestionActivity.class.getName(), toForm.getComponent().getClassName());
        NotificationQuestionActivity form = Robolectric.buildActivity(NotificationQuestionActivity.class, toForm)
                .setup().visible().get();
        DatabaseHelper dao = DatabaseProvider.getInstance(app).getDao();

        // Accepting with the input empty must set the required_field error on it, keep the form
        // open and save nothing for message 9.
        form.findViewById(R.id.toolbar_accept).performClick();
        EditText answer = form.findViewById(31);
        assertEquals(form.getString(R.string.required_field), answer.getError().toString());
        assertFalse(form.isFinishing());
        assertNull(dao.getNotificationResponse(9));

        answer.setText("4");
        // With an answer in place, the floating button closes the form and starts uploadService;
        // the test runs that service itself and waits until the DAO has no pending responses.
        form.findViewById(R.id.floatingAddButton).performClick();
        assertTrue(form.isFinishing());
        Intent upload = shadowOf(form).getNextStartedService();
        assertEquals(uploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(uploadService.class, upload).create().startCommand(0, 1);
        Launcher.await(() -> dao.getPendingNotificationResponses().isEmpty());
        // The backend receives the message id and the answers as a JSON array of id and valor,
        // with the typed value as a string.
        Map<String, String> sent = server.received("mensajes/respuesta/new").get(0);
        assertEquals("9", sent.get("id"));
        assertEquals("[{\"id\":31,\"valor\":\"4\"}]", sent.get("datos"));

        // Reopening the form with the same intent must show the saved answer again in its field.
        NotificationQuestionActivity again = Robolectric.buildActivity(NotificationQuestionActivity.class, toForm)
                .setup().get();
        assertEquals("4", ((EditText) again.findViewById(31)).getText().toString());
    }

    @Test
    public void repeatedPushIsNotStoredOrCountedTwice() {
        push(message("7", "Jornada de vacunas", "Sábado en la plaza"));
        // The same id pushed twice must leave one stored row and a badge count of 1.
        push(message("7", "Jornada de vacunas", "Sábado en la plaza"));
        assertEquals(1, MessageBadgeManager.getInstance().getCount(app, 1));
        assertEquals(1, DatabaseProvider.getInstance(app).getDao().getNotifications(1).size());
    }

    @Test
    public void notificationOfTypeZeroOpensTheNotificationList() {
        Map<String, String> data = message("5", "Aviso general", "Corte de agua");
        // Type "0" sends the tap to NotificationActivity instead of MainActivity. There the notice
        // is listed, while the badge for type 0 stays at zero and nothing is stored among type 1
        // messages.
        data.put("type", "0");
        push(data);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        NotificationActivity notices = Robolectric.buildActivity(NotificationActivity.class, open).setup().visible().get();
        assertTrue(texts(notices).contains("Aviso general"));
        assertEquals(0, MessageBadgeManager.getInstance().getCount(app, 0));
        assertTrue(DatabaseProvider.getInstance(app).getDao().getNotifications(1).isEmpty());
    }

    @Test
    public void swipedMessageIsDeletedOnlyAfterConfirmation() throws Exception {
        push(message("7", "Jornada de vacunas", "Sábado en la plaza"));
        RecyclerView list = openMessageList();
        // ItemTouchHelper keeps its callback in the non-public field mCallback and sits as the
        // list's first item decoration, so reflection on that decoration reaches the swipe
        // callback the screen installed.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));

        // A left swipe opens a confirmation dialog whose negative button must keep the message;
        // the main looper is idled so any posted deletion has run before the rows are counted.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseProvider.getInstance(app).getDao().getNotifications(1).size());

        // The positive button must remove the message from both the database and the adapter.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DatabaseProvider.getInstance(app).getDao().getNotifications(1).isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void imageMessageFetchesItsPictureAndLinksItsVideo() {
        Map<String, String> data = message("6", "Video del acto", "");
        // big_image points at the backend's static-map endpoint, so handling the push can fetch a
        // real image and set it as the notification's large icon.
        data.put("big_image", server.baseUrl() + "maps/api/staticmap?size=320x180");
        data.put("video", "https://video.example/acto");
        push(data);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6);
        assertNotNull(posted.getLargeIcon());

        RecyclerView list = openMessageList();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageView_big_img).getVisibility());
        // The play button must start an intent whose data is the video URL.
        list.getChildAt(0).findViewById(R.id.imageView_play).performClick();
        assertEquals("https://video.example/acto", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void imageViewerShowsTheStoredPicture() {
        Map<String, String> data = message("8", "Punto de entrega", "Plaza Bolívar");
        data.put("gps", "{\"lat\":10.5,\"long\":-66.9,\"zoom\":15}");
        push(data);
        // The viewer is reached through the implicit action veqr.ImageViewActivity, limited to
        // this package; resolving it checks that the manifest maps the action to
        // ImageViewActivity, and notification_id 8 selects the stored message.
        Intent open = new Intent("veqr.ImageViewActivity").setPackage(app.getPackageName()).putExtra("notification_id", 8);
        ActivityInfo target = app.getPackageManager().resolveActivity(open, 0).activityInfo;
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class, open).setup().visible().get();
        assertEquals(ImageViewActivity.class.getName(), target.name);
        // The picture stored for message 8 is loaded into the touch image view; its drawable must
        // be 600 wide.
        assertEquals(600, ((ImageView) viewer.findViewById(R.id.touchImageView)).getDrawable().getIntrinsicWidth());
        viewer.findViewById(R.id.imageView_share).performClick();
        // Sharing starts a chooser that wraps the send intent in EXTRA_INTENT; its text is the
        // title, a newline and the message.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Punto de entrega\nPlaza Bolívar", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Pushes a questionnaire with the given id and questions, grants location permissions and
     * opens the form directly by notification_id, without going through the list.
     */
    private NotificationQuestionActivity openForm(String id, String questions) {
        Map<String, String> data = message(id, "Censo", "Responda");
        data.put("question", questions);
        push(data);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent open = new Intent(app, NotificationQuestionActivity.class).putExtra("notification_id", Integer.parseInt(id));
        return Robolectric.buildActivity(NotificationQuestionActivity.class, open).setup().visible().get();
    }

    @Test
    public void requiredQuestionHiddenByItsParentsChoiceDoesNotBlockTheAnswer() {
        // Question 1 offers options 11 and 12; question 2 is nested under it with "oc":11, and
        // choosing option 12 must hide it.
        NotificationQuestionActivity form = openForm("9", "[{\"id\":1,\"p\":\"Tiene hijos\",\"t\":0,\"o\":1,"
                + "\"os\":[{\"id\":11,\"tx\":\"Si\",\"pl\":0},{\"id\":12,\"tx\":\"No\",\"pl\":1}],"
                + "\"ps\":[{\"id\":2,\"p\":\"Cuantos\",\"t\":2,\"o\":1,\"oc\":11}]}]");
        ((RadioButton) form.findViewById(12)).performClick();
        assertEquals(View.GONE, form.findViewById(2).getVisibility());
        // Accepting succeeds even though the hidden child is empty, and the stored answer records
        // the parent's choice as the numeric option id 12.
        form.findViewById(R.id.toolbar_accept).performClick();
        assertTrue(form.isFinishing());
        String saved = DatabaseProvider.getInstance(app).getDao().getNotificationResponse(9).text;
        assertTrue(saved, saved.contains("{\"id\":1,\"valor\":12}"));
    }

    @Test
    public void qrFieldTakesTheCodeReadByTheScanner() throws Exception {
        // A type 4 question whose "v" holds, as a JSON string, a pattern whose named group data
        // captures the trailing digits.
        JSONObject question = new JSONObject().put("id", 6).put("p", "Carnet").put("t", 4).put("o", 1)
                .put("v", new JSONArray().put(new JSONObject().put("exp", "(?<data>[0-9]+)$").put("des", 0)).toString());
        NotificationQuestionActivity form = openForm("10", new JSONArray().put(question).toString());
        // The QR button starts the scanner for a result; the request is kept so the scanner's
        // result can be delivered back to the form later.
        form.findViewById(R.id.imageView_qr).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera permission is granted first, and the camera then reads frames from a generated QR
        // bitmap holding C12345.
        Bitmap code = Launcher.qr("C12345");
        CameraSource.setFrameSource(() -> code);
        ActivityController<QrScannerExtraInfoActivity> camera =
                Robolectric.buildActivity(QrScannerExtraInfoActivity.class, request.intent).setup().visible();
        try {
            // Once the camera is ready, the scanner reads the code and finishes; its result code
            // and intent are delivered to the form as the system would deliver them.
            Launcher.cameraReady(camera.get());
            Launcher.await(() -> camera.get().isFinishing());
            shadowOf(form).receiveResult(request.intent, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        } finally {
            // Destroying the scanner and clearing the frame source happen even when an assert
            // fails, so the static frame source does not carry over into other tests.
            camera.destroy();
            CameraSource.setFrameSource(null);
        }
        // The field shows only the data group's match, 12345 from C12345, while the saved answer
        // keeps the whole scanned text C12345.
        assertEquals("12345", ((EditText) form.findViewById(6)).getText().toString());
        form.findViewById(R.id.toolbar_accept).performClick();
        assertEquals("[{\"id\":6,\"valor\":\"C12345\"}]", DatabaseProvider.getInstance(app).getDao().getNotificationResponse(10).text);
    }
}
