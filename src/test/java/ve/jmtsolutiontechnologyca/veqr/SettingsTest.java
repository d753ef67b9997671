/*
 * Checks that choices made on the settings screen are stored and obeyed elsewhere: scanner beep
 * and vibration, SMS delete days, auto logout minutes and fingerprint sign-in. Setup resets
 * singletons, starts a server with one user and signs that user in. Each test opens
 * SettingsActivity fresh, then either reopens it or drives MainActivity or the PIN screen to see
 * the effect. MainActivity controllers opened to scan are kept and torn down before the frame
 * source is cleared and the server stopped.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.mlkit.vision.demo.CameraSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.SettingsActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BackendServer server;
    /**
     * Every MainActivity opened by scanInMain is kept here so stopServer can pause, stop and
     * destroy it.
     */
    private final List<ActivityController<MainActivity>> scanners = new ArrayList<>();

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // An id the stand-in knows: MainActivity's requests then don't end in a 401 (sign-out).
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
    }

    @After
    public void stopServer() {
        // Destroys the scan screens before the frame source is cleared and the server stopped.
        for (ActivityController<MainActivity> c : scanners) c.pause().stop().destroy();
        CameraSource.setFrameSource(null);
        server.stop();
    }

    /** Opens Settings as MainActivity's drawer button does. */
    private static SettingsActivity openSettings() throws Exception {
        // Resets singletons first, so the screen starts from stored preferences and not from
        // objects left in memory by an earlier screen.
        Launcher.resetSingletons();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
    }

    /** Opens the number picker of a row, turns it to value and accepts. */
    private static void pick(SettingsActivity settings, int row, int value) {
        settings.findViewById(row).performClick();
        // The row click opens the picker dialog, which is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPiker)).setValue(value);
        dialog.findViewById(R.id.button_accept).performClick();
    }

    @Test
    public void scannerBeepAndSmsDeleteDaysPersist() throws Exception {
        SettingsActivity settings = openSettings();
        // One click turns the beep on from its default off state, and the vibrator stays off, as
        // the reopened screen shows.
        settings.findViewById(R.id.switch_bip_sound).performClick();
        pick(settings, R.id.content_lay_number, 7);
        settings.finish();

        SettingsActivity again = openSettings();
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_bip_sound)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_vibrator)).isChecked());
        // Seven days as chosen in the picker, shown with its unit.
        assertEquals("7 días", ((TextView) again.findViewById(R.id.tvNumberDelete)).getText().toString());
    }

    /** From the launcher, the main screen's scan section reads a code held before the camera. */
    private void scanInMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Bitmap code = Launcher.qr("Hola");
        CameraSource.setFrameSource(() -> code);
        // The launcher starts MainActivity; its Intent builds the scan screen's host.
        Intent next = shadowOf(Launcher.launch(null).get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        scanners.add(main);
        // Opens the scan section; idling the main looper lets it come up before the preview is
        // handed to the camera.
        main.get().findViewById(R.id.lay_qr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.cameraReady(main.get());
        TextView result = main.get().findViewById(R.id.textView_qr_result);
        // The result text becomes visible only once the code has been read, and the beep and
        // vibration are checked after that.
        Launcher.await(result::isShown);
    }

    @Test
    public void aReadCodeBeepsAndVibratesAsTheScannerSettingsSay() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.switch_bip_sound).performClick();
        settings.finish();
        scanInMain();
        // Beep on and vibrate off: a beep tone plays and the vibrator records 0 ms.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // The two clicks turn the beep off and the vibrator on. Played tones accumulate across
        // scans, so the count staying at 1 means the second read made no sound.
        settings = openSettings();
        settings.findViewById(R.id.switch_bip_sound).performClick();
        settings.findViewById(R.id.switch_vibrator).performClick();
        settings.finish();
        scanInMain();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
    }

    @Test
    public void autoLogoutMinutesLockMainWithThePinAfterThatIdleTime() throws Exception {
        // With a PIN stored, the logout row is shown and starts at 2 minutes.
        PinTest.storePin("2580");
        SettingsActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.content_lay_logout).getVisibility());
        assertEquals("2 minutos", ((TextView) settings.findViewById(R.id.tvNumberLoguot)).getText().toString());
        pick(settings, R.id.content_lay_logout, 1);
        // One minute is shown in the singular.
        assertEquals("1 minuto", ((TextView) settings.findViewById(R.id.tvNumberLoguot)).getText().toString());

        Launcher.resetSingletons();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(settings, MainActivity.class)).setup().visible().get();
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier starts, so the only Intent counted is the one the idle timer starts.
        shadowOf(app).clearNextStartedActivities();
        // At 50 idle seconds nothing has started; by 60 seconds, the 1-minute limit, MainActivity
        // has started PinActivity with extra "o" set to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(3, lock.getIntExtra("o", -1));
        // The chosen minutes are stored as the string "1".
        assertEquals("1", AppUtils.getPreference(main, "logout"));
    }

    @Test
    public void fingerprintTurnedOnInSettingsSignsInAtTheNextStart() throws Exception {
        PinTest.storePin("2580");
        Application app = RuntimeEnvironment.getApplication();
        // Permission, detected hardware, one enrolled finger and a secure keyguard together
        // precede the check that the fingerprint row is visible.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        SettingsActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fingerPrint_lay).getVisibility());
        CompoundButton fingerprint = settings.findViewById(R.id.switch_fingerPrint);
        fingerprint.performClick();
        // A failed match leaves the switch off; only a successful one, once the main looper runs,
        // turns it on and stores login_fingerPrint.
        reader.authenticationFails();
        assertFalse("a finger not recognised leaves it off", fingerprint.isChecked());
        fingerprint.performClick();
        reader.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fingerprint.isChecked());
        assertTrue(AppUtils.getBoolean(settings, "login_fingerPrint"));

        // On the next start the PIN screen shows the fingerprint dialog; a successful match then
        // opens MainActivity and finishes the PIN screen.
        PinActivity pin = PinTest.restartToPin(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        reader.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pin.isFinishing());
    }
}
