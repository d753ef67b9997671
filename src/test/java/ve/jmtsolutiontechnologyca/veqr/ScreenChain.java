package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.mlkit.vision.demo.CameraSource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.RegisterItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.RegisterListActivity;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;

import java.util.ArrayList;
import java.util.List;

/** Starts screens as the app chains them (the Intent each caller sends) and closes them after a test. */
final class ScreenChain {
    private final List<ActivityController<?>> open = new ArrayList<>();

    /**
     * A fresh stand-in server that knows Maria Perez (12345678, signed in) and Jose Rojas
     * (20111222, phone 04161112233), and the QR code of card in front of the camera.
     */
    static BackendServer signIn(Application app, String card) throws Exception {
        Launcher.resetSingletons();
        BackendServer server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        server.addUser("20111222", "x", "Jose Rojas", "", "04161112233");
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Bitmap code = Launcher.qr(card);
        CameraSource.setFrameSource(() -> code);
        return server;
    }

    Activity start(Intent i) throws Exception {
        return keep(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i));
    }

    Activity keep(ActivityController<? extends Activity> controller) {
        open.add(controller.setup().visible());
        return controller.get();
    }

    /** The screen that from starts next, once it has started it. */
    Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Launcher.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(next);
    }

    /** Starts the scan screen and hands its preview surface to the camera stand-in. */
    Activity startScanner(Intent i) throws Exception {
        Activity scan = start(i);
        Launcher.cameraReady(scan);
        return scan;
    }

    /** From the launcher: the register's card, its row in the register list, and the item list, which opens the scan screen. */
    Intent scanScreenFromTheStart(String id, String title) throws Exception {
        Intent card = Launcher.tapRegisterCard(Launcher.launch(null).get(), id, title);
        Activity list = keep(Robolectric.buildActivity(RegisterListActivity.class, card));
        Launcher.awaitRequests();
        clickText(list.findViewById(R.id.rv), title);
        Activity items = keep(Robolectric.buildActivity(RegisterItemListActivity.class, shadowOf(list).getNextStartedActivity()));
        return shadowOf(items).getNextStartedActivity();
    }

    /** Clicks the row of the list that shows the text (its nearest clickable parent). */
    private static void clickText(View list, String text) {
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            while (v != list && !v.hasOnClickListeners()) v = (View) v.getParent();
            if (v != list) {
                v.performClick();
                return;
            }
        }
    }

    /** The first text field in view's tree (a form's first answer); null when there is none. */
    static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The screen goes behind the screens it opened and comes back in front once they close. */
    void backInFront(Activity screen) {
        for (ActivityController<?> c : open) if (c.get() == screen) c.pause().resume();
    }

    void closeAll() {
        for (ActivityController<?> c : open) c.pause().stop().destroy();
    }
}
