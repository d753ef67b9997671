/*
 * Drives the PIN screen the way a user reaches it: created from MainActivity, asked for on each
 * start once set, changed or switched off from SettingsActivity, and passed by the shortcut icons
 * of the verify screen. Before each test, signedIn resets the singletons, starts a BackendServer
 * on port 18080 with one user and saves a session for that user. stopServer closes the server
 * after each test, so the port is free for the next one. storePin seeds a PIN directly, type taps
 * keys and then OK, open builds the PinActivity from a started intent, and restartToPin relaunches
 * the app and expects the PIN request.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import backend.BackendServer;
import crypto.text.CipherType;
import crypto.text.TextCipher;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MsgListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrFragmentContainerActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.SettingsActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.QrListActivity;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Index i holds the id of key i, so type finds a character's key with c - '0'; the order must
     * stay 0 through 9.
     */
    private static final int[] KEYS = {R.id.tvNum0, R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4,
            R.id.tvNum5, R.id.tvNum6, R.id.tvNum7, R.id.tvNum8, R.id.tvNum9};
    /**
     * Replaced in each signedIn and stopped in stopServer, so every test talks to its own server.
     */
    private BackendServer server;

    @Before
    public void signedIn() throws Exception {
        // Runs before anything else is set up, so the session written below starts from the same
        // state in every test.
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // An id the stand-in knows: MainActivity's requests then don't end in a 401 (sign-out).
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        // Persisted so that the app's launches in each test read back a signed-in person; the
        // tests expect the launch to reach MainActivity.
        AppSession.getInstance().save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A PIN kept the way PinActivity keeps it. */
    static void storePin(String pin) {
        // Keeps the PIN as three values: pinHash holds the PIN encrypted with AES under the app's
        // secret key, pin_active is the string "true", and cant_pin is the digit count, for
        // example 4 for "2580".
        Context ctx = RuntimeEnvironment.getApplication();
        AppSession.getInstance().user.pinHash = new TextCipher(CipherType.AES).encrypt(pin, veQrApp.getSecretKey());
        AppSession.getInstance().save();
        AppUtils.setPreference(ctx, "pin_active", "true");
        AppUtils.saveInt(ctx, "cant_pin", pin.length());
    }

    static void type(Activity pin, String digits) {
        // Each character must be '0' to '9': '5' - '0' is 5 and picks KEYS[5], while a letter
        // gives an index past the array's end and throws.
        for (char c : digits.toCharArray()) {
            pin.findViewById(KEYS[c - '0']).performClick();
        }
        pin.findViewById(R.id.tvOk).performClick();
    }

    static PinActivity open(ShadowActivity.IntentForResult started) {
        // Fails here if the started screen is not PinActivity, rather than later on a view that is
        // not there.
        assertEquals(PinActivity.class.getName(), started.intent.getComponent().getClassName());
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, started.intent).setup().visible().get();
        // Clears the queued start intents, so the test's next getNextStartedActivity returns what
        // the PIN screen starts and not something left by the screen that opened it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return pin;
    }

    /** Restarts the app (with the launch's extras); with a PIN set the start asks for it (o=3). */
    static PinActivity restartToPin(Intent extras) throws Exception {
        // Cleared first, so the intent read next is the one this launch started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowActivity.IntentForResult started = shadowOf(Launcher.launch(extras).get()).getNextStartedActivityForResult();
        // The PIN requests in these tests carry 3 when asked for at start, 1 to create, 2 to
        // change and 0 to remove.
        assertEquals(3, started.intent.getIntExtra("o", -1));
        return open(started);
    }

    @Test
    public void createPinFromMainThenRestartRefusesWrongAndRightOpensMain() throws Exception {
        // No PIN is stored yet, so the launch goes straight on to MainActivity.
        Intent toMain = shadowOf(Launcher.launch(null).get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        main.findViewById(R.id.btnPin).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.intent.getIntExtra("o", -1));
        // The create request must come back to MainActivity under request code 321.
        assertEquals(321, started.requestCode);
        PinActivity create = open(started);
        type(create, "1234");
        // A confirmation that differs from the first entry is refused. The pair "2580", "2580"
        // then completes the PIN and finishes with RESULT_OK.
        type(create, "4321");
        assertFalse("a confirmation that differs starts over", create.isFinishing());
        type(create, "2580");
        type(create, "2580");
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // firebase_msg rides through the PIN check and must reach MainActivity after the right
        // PIN.
        PinActivity verify = restartToPin(new Intent().putExtra("firebase_msg", true));
        // A wrong PIN shows pinIncorrecto, starts nothing and leaves the screen open for another
        // try.
        type(verify, "1111");
        assertEquals(verify.getString(R.string.pinIncorrecto), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertFalse(verify.isFinishing());
        type(verify, "2580");
        Intent toMainAfterPin = shadowOf(verify).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMainAfterPin.getComponent().getClassName());
        assertTrue("the push flag goes on to MainActivity", toMainAfterPin.getBooleanExtra("firebase_msg", false));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void fiveWrongPinsEvenAcrossARestartWipeThePersonAndShowTheWelcome() throws Exception {
        storePin("2580");
        PinActivity first = restartToPin(null);
        type(first, "0000");
        type(first, "0000");
        // Closes after two failures without a right PIN; the count must carry into the next launch
        // for the fifth failure below to be reached.
        first.finish();

        Activity intro = Launcher.launch(null).get();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        PinActivity pin = open(started);
        type(pin, "0000");
        type(pin, "0000");
        // Four failures in all, across both launches, still leave the screen open.
        assertFalse(pin.isFinishing());
        type(pin, "0000");
        assertTrue(pin.isFinishing());
        // The fifth failure finishes with result code 6666 and empties the session's user id.
        assertEquals(6666, shadowOf(pin).getResultCode());
        assertTrue(AppSession.getInstance().user.id.isEmpty());

        // Handing 6666 back to the launch screen makes it show the scan-card button. A fresh
        // launch then starts no screen and offers button_user_pass.
        shadowOf(intro).receiveResult(started.intent, 6666, null);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.button_scan_carnet).getVisibility());
        Activity again = Launcher.launch(null).get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNotNull(again.findViewById(R.id.button_user_pass));
    }

    @Test
    public void changePinFromSettingsAsksTheOldOneThenTakesASixDigitOne() throws Exception {
        storePin("2580");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvPinChange).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("o", -1));
        PinActivity change = open(started);
        // The old PIN comes first. tvPinChange on the PIN screen then takes a new one, here six
        // digits typed twice.
        type(change, "2580");
        change.findViewById(R.id.tvPinChange).performClick();
        type(change, "135790");
        type(change, "135790");
        assertTrue(change.isFinishing());

        PinActivity verify = restartToPin(null);
        // The stored length is now 6, so the verify screen shows the sixth dot, imgPing6.
        assertEquals(View.VISIBLE, verify.findViewById(R.id.imgPing6).getVisibility());
        // The old PIN with two digits added is refused, and nothing starts.
        type(verify, "258025");
        assertNull(shadowOf(verify).getNextStartedActivity());
        type(verify, "135790");
        assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingThePinOffInSettingsRemovesItAfterTheRightPin() throws Exception {
        storePin("2580");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With a PIN active, the switch asks for it in removal mode 0.
        settings.findViewById(R.id.switchPin).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(0, started.intent.getIntExtra("o", -1));
        PinActivity remove = open(started);
        type(remove, "2580");
        assertTrue(remove.isFinishing());
        // The PIN screen's own result code goes back to settings, which then hides the change
        // option.
        shadowOf(settings).receiveResult(started.intent, shadowOf(remove).getResultCode(), null);
        assertEquals(View.GONE, settings.findViewById(R.id.tvPinChange).getVisibility());

        // With the PIN off, the next launch goes straight to MainActivity instead of asking.
        Intent next = shadowOf(Launcher.launch(null).get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void verifyScreenShortcutsOpenTheirScreensWithoutThePin() throws Exception {
        // A card value is in the session when the QR icon is tapped; the tap shows a dialog
        // instead of a screen.
        AppSession.getInstance().user.carnet = "https://carnetdelapatria.gob.ve/qr/c/0001/V12345678";
        storePin("2580");
        PinActivity pin = restartToPin(null);
        pin.findViewById(R.id.imgQr).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // icons[i] opens screens[i]. Each screen is also built from the intent to show that it
        // starts, and the PIN screen stays open throughout.
        int[] icons = {R.id.imgMyQrs, R.id.imgMsg, R.id.imgScanner};
        Class<?>[] screens = {QrListActivity.class, MsgListActivity.class, QrFragmentContainerActivity.class};
        for (int i = 0; i < icons.length; i++) {
            pin.findViewById(icons[i]).performClick();
            Intent next = shadowOf(pin).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertNotNull(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get());
        }
        assertFalse(pin.isFinishing());
    }

    @Test
    public void aPinStoredAsAHashIsCheckedInTheBackgroundAndStoredEncrypted() throws Exception {
        storePin("2580");
        // Replaces the stored value with the SHA-256 of "2580" in lowercase hex: %02x turns each
        // of the 32 bytes into two characters, 64 in all.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("2580".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        AppSession.getInstance().user.pinHash = hex.toString();
        AppSession.getInstance().save();
        PinActivity pin = restartToPin(null);
        type(pin, "1111");
        // Checking against a hash finishes in the background, so the toast is awaited instead of
        // read at once.
        Launcher.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pin.getString(R.string.pinIncorrecto), ShadowToast.getTextOfLatestToast());
        type(pin, "2580");
        Launcher.await(pin::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        // A right PIN leaves pinHash in the AES form that storePin writes, and it decrypts back to
        // "2580".
        assertEquals("2580", new TextCipher(CipherType.AES).decrypt(AppSession.getInstance().user.pinHash, veQrApp.getSecretKey()));
    }
}
