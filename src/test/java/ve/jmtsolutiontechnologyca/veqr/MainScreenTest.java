/*
 * Checks the main screen against a BackendServer on port 18080 and the app's database. It covers
 * each section's contents, drawer entries, sign-out, a change of user, update offers, push token
 * and group registration, and the idle PIN lock. Each test resets the singletons, then seeds the
 * server with user 12345678 and one message, and saves a session for that user. startMain goes
 * through the launcher, which forwards a saved session to MainActivity, and waits for the request
 * queue to drain. Assertions read only visible texts, so a hidden view's text never counts.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.ProfileActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.SettingsActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.UpgradeActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.MySubcriptionListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.MisQRDetailActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.fragments.MessageListFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.ProfileFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.QrFragment;
import ve.jmtsolutiontechnologyca.veqr.fragments.ReporteFragment;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.SharedState;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private BackendServer server;
    /**
     * Server id of the seeded message, checked later in the share request the app sends.
     */
    private int messageId;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        messageId = server.addMessage("12345678", Map.of("title", "Hola Maria", "message", "Bienvenida", "message_long", "", "type", "1", "share_mode", "1"));
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        // A carnet value is saved with the session; the profile section is expected to draw a QR
        // image.
        AppSession.getInstance().user.carnet = "https://carnetdelapatria.gob.ve/qr/c/0001/V12345678";
        AppSession.getInstance().save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app from its launcher, as the host does, and returns the main screen it opens. */
    private ActivityController<MainActivity> startMain(Intent extras) throws Exception {
        // The extras reach MainActivity only if the launcher passes them on; the reminder and push
        // test relies on this.
        Activity intro = Launcher.launch(extras).get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        // Waits for the start-up requests (messages, profile and others) to finish before any
        // assertion reads the screen.
        Launcher.awaitRequests();
        return main;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(view, texts);
        return texts;
    }

    private static void open(Activity main, int item) {
        main.findViewById(item).performClick();
        // Runs the main looper so the fragment switch started by the click has taken place before
        // the caller looks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachSectionShowsWhatTheServerAndDatabaseHold() throws Exception {
        server.addRegister("r1", "Bono Especial", "Un registro especial", 2, "[]");
        DatabaseHelper dao = DatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).getDao();
        server.addReport("m1", "Mercado Municipal", "Precios de la semana", "#2E7D32", "", "[]", 0, 0);
        QrRecord record = new QrRecord();
        record.id = "7";
        record.title = "Mi enlace";
        record.timestamp = "1700000000";
        record.status = 1;
        // Inserted straight into the local database, because "Mi enlace" is expected in the QR
        // list without any server call.
        dao.insertQrRecord(record);

        MainActivity main = startMain(null).get();
        View container = main.findViewById(R.id.container);
        assertTrue(SharedState.getInstance().currentFragment instanceof MessageListFragment);
        assertTrue(texts(container).contains("Hola Maria"));
        // The unread counter shows "1" for the single seeded message.
        assertEquals("1", ((TextView) main.findViewById(R.id.textView_msg_cont)).getText().toString());
        // The server's "share_mode" 1 is kept with the message: its row shares it and tells the server.
        View share = container.findViewById(R.id.imageView_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share starts a chooser whose wrapped Intent carries the title and message joined by
        // a newline.
        assertEquals("Hola Maria\nBienvenida", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Launcher.await(() -> !server.received("mensajes/registro/compartir").isEmpty());
        // The share report is sent asynchronously, so the test waits for it before checking that
        // it names the seeded message's id.
        assertEquals(String.valueOf(messageId), server.received("mensajes/registro/compartir").get(0).get("id"));

        open(main, R.id.lay_register);
        Launcher.awaitRequests();
        // The register section must show the server's register and the texts "Global" and
        // "Personal" together.
        assertTrue(texts(container).containsAll(Arrays.asList("Bono Especial", "Global", "Personal")));

        open(main, R.id.lay_reporte);
        Launcher.awaitRequests();
        assertTrue(SharedState.getInstance().currentFragment instanceof ReporteFragment);
        assertTrue(texts(container).containsAll(Arrays.asList("Mercado Municipal", "Precios de la semana")));

        open(main, R.id.lay_qr);
        assertTrue(SharedState.getInstance().currentFragment instanceof QrFragment);
        // Opening the QR section makes the ML Kit scanner content visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mlkit_scanner_content).getVisibility());

        open(main, R.id.lay_misqr);
        assertTrue(texts(container).contains("Mi enlace"));
        RecyclerView qrList = main.findViewById(R.id.rvMisQr);
        qrList.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MisQRDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the first row passes the record's id "7" to the detail screen as "misqr".
        assertEquals("7", detail.getStringExtra("misqr"));

        open(main, R.id.imageView_profile);
        assertTrue(SharedState.getInstance().currentFragment instanceof ProfileFragment);
        assertNotNull(((ImageView) container.findViewById(R.id.imageView_qr)).getDrawable());

        open(main, R.id.lay_msg);
        assertTrue(SharedState.getInstance().currentFragment instanceof MessageListFragment);
        // After the messages section is visited again, the unread counter is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.textView_msg_cont).getVisibility());
    }

    @Test
    public void aBirthDateWithATimeInTheProfileReplyLeavesTheMainScreenOpen() throws Exception {
        // The stand-in only stores birth dates it has validated, so the reply's is set directly.
        Field users = BackendServer.class.getDeclaredField("users");
        users.setAccessible(true);
        Object maria = ((Map<?, ?>) users.get(server)).get("12345678");
        Field birth = maria.getClass().getDeclaredField("fechaNac");
        birth.setAccessible(true);
        birth.set(maria, "1990-05-01 00:00:00");

        MainActivity main = startMain(null).get();
        // The full profile is requested once. The main screen must stay open and show the
        // service_error toast instead of closing.
        assertEquals(1, server.received("persona/get/perfil/completo").size());
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.service_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportReminderOpensReportsAndPushOpensMessages() throws Exception {
        ActivityController<MainActivity> main = startMain(new Intent().putExtra("reporte", 1));
        assertTrue(SharedState.getInstance().currentFragment instanceof ReporteFragment);

        // pause, newIntent, resume is the order in which a running activity receives a new Intent.
        // The "firebase_msg" extra must switch it to messages.
        main.pause().newIntent(new Intent(main.get(), MainActivity.class).putExtra("firebase_msg", true)).resume();
        ShadowLooper.idleMainLooper();
        assertTrue(SharedState.getInstance().currentFragment instanceof MessageListFragment);
    }

    @Test
    public void drawerOpensItsScreensAndSignOutReturnsToWelcome() throws Exception {
        MainActivity main = startMain(null).get();
        int[] entries = {R.id.fabEditPerfil, R.id.button_setting, R.id.btnListSMS, R.id.btnPin};
        Class<?>[] screens = {ProfileActivity.class, SettingsActivity.class, MySubcriptionListActivity.class, PinActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // Each drawer entry starts its own screen; entries and screens are paired by index.
            open(main, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // No PIN is active in this test, so the lock and exit row stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.llBloqSalir).getVisibility());

        open(main, R.id.my_qr);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertNotNull(((ImageView) qr.findViewById(R.id.imageView_qr_big)).getDrawable());
        // While the large QR dialog is showing, the window brightness is raised to the full value
        // 1.
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0f);
        qr.dismiss();

        PinTest.storePin("2580");
        open(main, R.id.close_session);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t).performClick();
        assertTrue(main.isFinishing());
        // Sign-out keeps the signed-out user's id under "last_uu".
        assertEquals("12345678", AppUtils.getPreference(main, "last_uu"));

        Activity next = Launcher.launch(null).get();
        // After sign-out the launcher starts nothing and stays on the welcome screen.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertTrue(texts(next.getWindow().getDecorView()).contains(next.getString(R.string.welcome_scan_carnet)));
        // The PIN went with the session: the next user to sign in goes straight to the main screen.
        AppSession.getInstance().user.id = "87654321";
        AppSession.getInstance().save();
        // With a saved session and no PIN left, the launcher goes directly to MainActivity.
        Intent after = shadowOf(Launcher.launch(null).get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), after.getComponent().getClassName());
    }

    @Test
    public void anotherUsersSignInClearsThePreviousUsersData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes a notification row straight into SQLite, as if left by an earlier user.
        DatabaseProvider.getInstance(context).getDao().database.execSQL(
                "INSERT INTO notification (title, message, message_long, type, server_id, date) VALUES ('De antes', 'x', '', 1, 99, '1')");
        AppUtils.setPreference(context, "last_uu", "87654321");

        MainActivity main = startMain(null).get();
        assertFalse(texts(main.findViewById(R.id.container)).contains("De antes"));
        assertTrue(texts(main.findViewById(R.id.container)).contains("Hola Maria"));
        // Because "last_uu" names a different user, the previous rows are dropped and "last_uu" is
        // reset to the empty string.
        assertEquals("", AppUtils.getPreference(main, "last_uu"));
    }

    @Test
    public void updateEntryShowsOnlyForANewerVersionAndDownloadsFromTheServer() throws Exception {
        MainActivity current = startMain(null).get();
        // With no newer version on the server, the update entry stays hidden.
        assertEquals(View.GONE, current.findViewById(R.id.llActualizar).getVisibility());

        // Reporting version 2 makes a second start offer the update.
        server.setVersion(2);
        server.setUpdateFile(new byte[]{'P', 'K', 3, 4});
        MainActivity main = startMain(null).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llActualizar).getVisibility());

        open(main, R.id.btnActualizar);
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        screen.findViewById(R.id.button_update).performClick();
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        // The download request's URL is the app's url_update_file resource followed by "veqr.apk".
        assertEquals(screen.getString(R.string.url_update_file) + "veqr.apk", url);
    }

    @Test
    @Config(shadows = {PushServiceStandIn.InstanceId.class, PushServiceStandIn.Messaging.class},
            instrumentedPackages = {"com.google.firebase"})
    public void startRegistersThePushTokenAndSubscribesTheUsersGroups() throws Exception {
        // The token "tok-1" is returned by the PushServiceStandIn shadows named in @Config.
        PushServiceStandIn.reset("tok-1");
        server.addGroup("12345678", "zulia");
        server.addGroup("12345678", "salud");
        MainActivity main = startMain(null).get();
        String device = server.received("registro/dispositivo/token").get(0).get("dispositivo");
        // The registration sends a device id, and the server must hold "tok-1" under that id.
        assertEquals("tok-1", server.pushToken(device));
        // Topics are expected in the order the groups were added.
        assertEquals(Arrays.asList("zulia", "salud"), new ArrayList<>(PushServiceStandIn.topics));
    }

    @Test
    public void startWithGroupsRunsOnTheShippedPushSettingsWithoutTheStandIn() throws Exception {
        server.addGroup("12345678", "zulia");
        server.addGroup("12345678", "salud");
        MainActivity main = startMain(null).get();
        assertEquals(1, server.received("persona/grupos/list").size());
        // Without the shadows, the groups are still fetched once and kept as a set under "topics".
        Set<String> kept = main.getSharedPreferences("topics", Context.MODE_PRIVATE).getStringSet("topics", null);
        assertEquals(Set.of("zulia", "salud"), kept);
        // No token without Play services on this host, so none is sent.
        assertTrue(server.received("registro/dispositivo/token").isEmpty());
    }

    @Test
    public void idleTimeLocksBehindThePinAndEachInteractionRestartsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the PIN active and "time_logout" at 1, the screen opened from the PIN shows the
        // lock and exit row.
        AppUtils.setPreference(context, "pin_active", "true");
        AppUtils.saveInt(context, "time_logout", 1);
        Intent fromPin = new Intent(context, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromPin).setup().visible().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llBloqSalir).getVisibility());

        // Idle at 50 s, an interaction restarts the timer, and at 100 s nothing has started. By
        // 115 s, 65 s after the interaction, the lock starts, so the limit falls between 50 and 65
        // s of idle time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        main.onUserInteraction();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), lock.getComponent().getClassName());
        // The lock opens PinActivity with "o" set to 3, and the "logout" preference is set to "1".
        assertEquals(3, lock.getIntExtra("o", 0));
        assertEquals("1", AppUtils.getPreference(context, "logout"));
    }
}
