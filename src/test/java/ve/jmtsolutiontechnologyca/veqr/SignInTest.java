/*
 * Drives the sign-in flow in Robolectric against a local BackendServer on port 18080 that holds
 * one user. Before each test the app's singletons are reset and the server is started, and after
 * each test it is stopped. openPasswordForm opens the password form from the intro screen, and
 * submit fills in the id number and password and presses accept. The tests then wait with
 * Launcher.await for the next started screen or a view change, because the outcome of a submit is
 * not there right after the click. The last test checks that a saved session skips the forms.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.AccessActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.RegisterActivityConfirm;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before the server starts so each test begins from fresh singleton state; the last
        // test shows that a saved session changes where the intro screen goes.
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        // These are the only valid credentials; the wrong-password test relies on "otra" not
        // matching them.
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private AccessActivity openPasswordForm() throws Exception {
        Activity intro = Launcher.launch(null).get();
        intro.findViewById(R.id.button_user_pass).performClick();
        // Robolectric records started intents instead of opening the screens, so the intent is
        // taken from the shadow and the activity is built by hand.
        Intent next = Shadows.shadowOf(intro).getNextStartedActivity();
        // setup runs create, start and resume; visible attaches the window so that clicks and
        // visibility checks behave as on a device.
        return Robolectric.buildActivity(AccessActivity.class, next).setup().visible().get();
    }

    private void submit(AccessActivity access, String cedula, String password) {
        ((EditText) access.findViewById(R.id.edtCedula)).setText(cedula);
        ((EditText) access.findViewById(R.id.edtPass)).setText(password);
        access.findViewById(R.id.toolbar_accept).performClick();
    }

    @Test
    public void signInWithIdNumberAndPasswordReachesMain() throws Exception {
        AccessActivity access = openPasswordForm();
        submit(access, "12345678", "clave123");
        // The form starts the next screen only after the server has answered.
        Launcher.await(() -> Shadows.shadowOf(access).peekNextStartedActivity() != null);
        Intent toConfirm = Shadows.shadowOf(access).getNextStartedActivity();
        assertEquals(RegisterActivityConfirm.class.getName(), toConfirm.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is absent, so this proves the form set isUser
        // to 1.
        assertEquals(1, toConfirm.getIntExtra("isUser", 0));

        RegisterActivityConfirm confirm = Robolectric.buildActivity(RegisterActivityConfirm.class, toConfirm)
                .setup().visible().get();
        // The server records the code it sent for the id number. Spaces are removed so that each
        // of the six characters fills one digit field, for example "123 456" becomes "123456".
        String code = server.lastCode("12345678").replace(" ", "");
        int[] digits = {R.id.textView_c1, R.id.textView_c2, R.id.textView_c3, R.id.textView_c4, R.id.textView_c5, R.id.textView_c6};
        for (int i = 0; i < 6; i++) {
            ((EditText) confirm.findViewById(digits[i])).setText(code.substring(i, i + 1));
        }
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(() -> Shadows.shadowOf(confirm).peekNextStartedActivity() != null);
        Intent toMain = Shadows.shadowOf(confirm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The session is filled from the server's user record once the code has been confirmed.
        assertEquals("Maria Perez", AppSession.getInstance().user.name);
        assertEquals("maria@example.com", AppSession.getInstance().user.email);
        assertFalse(AppSession.getInstance().user.id.isEmpty());
        // MainActivity must build with this intent and the session that is now in place.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, toMain).setup().get());
    }

    @Test
    public void wrongPasswordShowsItsMessageAndLink() throws Exception {
        AccessActivity access = openPasswordForm();
        submit(access, "12345678", "otra");
        View link = access.findViewById(R.id.textview_restorePass);
        // The restore-password link appears only once the refusal has arrived, so it is the signal
        // the test waits for.
        Launcher.await(() -> link.getVisibility() == View.VISIBLE);
        TextView message = access.findViewById(R.id.textView_not_valid);
        assertEquals(access.getString(R.string.user_pass_incorrectos), message.getText().toString());
        assertEquals(View.VISIBLE, link.getVisibility());
        // A failed sign-in leaves the session's user id empty.
        assertTrue(AppSession.getInstance().user.id.isEmpty());
    }

    @Test
    public void emptyIdNumberIsRefusedByTheForm() throws Exception {
        AccessActivity access = openPasswordForm();
        submit(access, "", "clave123");
        // Nothing visible changes here that could be awaited, so the test sleeps to give any
        // request time to happen and then drains the main looper.
        Thread.sleep(300);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // If no call reached the username validation endpoint, the form refused the empty id
        // before sending anything.
        assertTrue(server.received("persona/validar/username").isEmpty());
    }

    @Test
    public void restartWithSavedUserGoesStraightToMain() throws Exception {
        // Saves a session before launching, the way an earlier sign-in would.
        AppSession.getInstance().user.id = "u-1";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        Activity intro = Launcher.launch(null).get();
        Intent next = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After forwarding, the intro screen finishes itself.
        assertTrue(intro.isFinishing());
    }
}
