/*
 * Tests subscriptions to places and topics. Before each test the server gets a user and two
 * topics, and a saved session makes the intro screen forward to the main screen. The subscriptions
 * list is opened from there, and the test waits until the topics reach the local database. The
 * helpers follow each started intent to the screen it opens, find a view by its exact trimmed
 * text, and click that view or its nearest clickable parent. Place picks go from state to
 * municipality to parish; after sending, the list is paused and resumed and its visible texts are
 * compared. The last test checks that a topic pick survives a later sync.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.MySubcriptionListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.listSuscripcion.SubscriptionSync;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private BackendServer server;
    /**
     * Kept as a controller rather than an activity so tests can pause and resume the list and make
     * it reload.
     */
    private ActivityController<MySubcriptionListActivity> list;

    @Before
    public void openList() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        server.addTopic(1, "Salud");
        server.addTopic(2, "Deportes");
        // A saved user id makes the intro screen forward to MainActivity, whose intent is built on
        // the next lines.
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        Activity intro = Launcher.launch(null).get();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                Shadows.shadowOf(intro).getNextStartedActivity()).setup().visible().get();
        main.findViewById(R.id.btnListSMS).performClick();
        list = Robolectric.buildActivity(MySubcriptionListActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().visible();
        // Waits until the topic sync has filled the database, so the topic screen has "Salud" and
        // "Deportes" to show.
        Launcher.await(() -> !DatabaseProvider.getInstance(main).getDao().getTopics().isEmpty());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the next screen that the activity started. */
    private static Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        try {
            // Builds whichever screen the intent names, so callers need not know its class; a
            // class that cannot be found turns into an assertion failure.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rows(Activity activity) {
        // Drains pending main-thread work so the adapters have drawn their rows before the texts
        // are collected.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Searches depth-first and returns the first TextView whose trimmed text equals the given text
     * exactly, or null. Because matching is exact, "Libertador" does not match a row reading
     * "Distrito Capital / Libertador".
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row that shows the text. */
    private static void tap(Activity activity, String text) {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View target = withText(activity.getWindow().getDecorView(), text);
        // A row may put its click listener on a parent of the text, so the loop climbs the tree
        // until it reaches a clickable view.
        while (!target.isClickable()) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** Picks the parishes from the drawer's list: state, municipality, then the parish screen. */
    private Activity parishes() {
        list.get().findViewById(R.id.btnGeografica).performClick();
        Activity states = next(list.get());
        tap(states, "Distrito Capital");
        Activity municipalities = next(states);
        tap(municipalities, "Libertador");
        return next(municipalities);
    }

    @Test
    public void subscribeToAParishAndATopicAndSeeThemListed() throws Exception {
        Activity parishes = parishes();
        tap(parishes, "Catedral");
        // Clears the services recorded so far, so the service checked below is the one started by
        // the send.
        Shadows.shadowOf(parishes).clearStartedServices();
        parishes.findViewById(R.id.floatingSend).performClick();
        assertTrue(parishes.isFinishing());
        assertEquals(uploadService.class.getName(),
                Shadows.shadowOf(parishes).getNextStartedService().getComponent().getClassName());

        list.get().findViewById(R.id.btnTematica).performClick();
        Activity topics = next(list.get());
        tap(topics, "Salud");
        topics.findViewById(R.id.floatingSend).performClick();
        assertTrue(topics.isFinishing());

        // Pausing and resuming makes the list read the saved subscriptions again; a parish is
        // shown as "state / municipality / parish".
        list.pause().resume();
        List<String> shown = rows(list.get());
        assertTrue(shown.toString(), shown.contains("Distrito Capital / Libertador / Catedral"));
        assertTrue(shown.contains("Salud"));
        // The topic that was not picked stays off the list.
        assertFalse(shown.contains("Deportes"));
    }

    @Test
    public void untickingASubscribedParishRemovesIt() throws Exception {
        Activity parishes = parishes();
        tap(parishes, "Catedral");
        parishes.findViewById(R.id.floatingSend).performClick();
        // Runs two seconds of delayed main-thread work so the first send has finished before the
        // parish screen is opened again.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Activity again = parishes();
        // The parish now comes up ticked, so this tap unticks it, and sending removes the
        // subscription.
        tap(again, "Catedral");
        again.findViewById(R.id.floatingSend).performClick();
        assertTrue(again.isFinishing());
        list.pause().resume();
        assertFalse(rows(list.get()).contains("Distrito Capital / Libertador / Catedral"));
    }

    @Test
    public void selectAllSubscribesTheWholeMunicipalityAsOneEntry() throws Exception {
        Activity parishes = parishes();
        // Select-all is stored as one entry, "state / municipality", with no separate entries for
        // the parishes.
        parishes.findViewById(R.id.chbSelectAll).performClick();
        parishes.findViewById(R.id.floatingSend).performClick();
        list.pause().resume();
        List<String> shown = rows(list.get());
        assertTrue(shown.toString(), shown.contains("Distrito Capital / Libertador"));
        assertFalse(shown.contains("Distrito Capital / Libertador / Catedral"));
    }

    @Test
    public void searchFiltersTheStatesFromThreeLetters() throws Exception {
        list.get().findViewById(R.id.btnGeografica).performClick();
        Activity states = next(list.get());
        states.findViewById(R.id.imageView_search).performClick();
        EditText search = states.findViewById(R.id.edt_searView);
        // Two letters still show "Bolívar". The three letters "ara" keep "Aragua" and drop
        // "Bolívar", whose name does not contain that sequence.
        search.setText("ar");
        assertTrue(rows(states).contains("Bolívar"));
        search.setText("ara");
        assertTrue(rows(states).contains("Aragua"));
        assertFalse(rows(states).contains("Bolívar"));
    }

    @Test
    public void aTopicPickedButNotSentOutlivesTheNextSync() throws Exception {
        list.get().findViewById(R.id.btnTematica).performClick();
        Activity topics = next(list.get());
        tap(topics, "Salud");
        topics.findViewById(R.id.floatingSend).performClick();

        // Resetting the sync preference to 0 makes the list sync when it resumes; the wait ends
        // once the sync has stored a nonzero value.
        AppUtils.saveInt(list.get(), SubscriptionSync.SYNC_PREF, 0);
        list.pause().resume();
        Launcher.await(() -> AppUtils.getInt(list.get(), SubscriptionSync.SYNC_PREF) != 0);
        // Exactly two requests reached the subscription list endpoint over the whole test.
        assertEquals(2, server.received("persona/suscripcion/list").size());
        // The locally picked topic is still shown after the server's list has been applied.
        assertTrue(rows(list.get()).contains("Salud"));
    }
}
