/*
 * Runs the ID-card sign-in under Robolectric against a local BackendServer, from the welcome
 * screen through the scanner, phone screen and SMS confirmation to MainActivity, and checks the
 * refusals along the way. The camera is driven by a supplier that returns whatever bitmap the test
 * puts in inFrontOfCamera, so assigning a QR bitmap is what makes the scanner read it. Each test
 * gets reset singletons and a fresh server holding one user, and the teardown stops the frames,
 * the scanner activity and the server. Launcher.await waits for each step before the test reads
 * the started intents, toasts or views.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.mlkit.vision.demo.CameraSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.AccessActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.RegisterActivityConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.RegisterActivityPhone;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.Session;

/** Sign-in by scanning the ID card's QR code: card, phone, SMS code, main screen. */
@RunWith(RobolectricTestRunner.class)
public class CardSignInTest {
    /** An ID card's QR code as QrHelper reads it: the cedula is the 7th part of the address. */
    private static final String CARD = "https://carnetdelapatria.gob.ve/qr/c/0001/V12345678";
    /**
     * The confirm screen's six code boxes in reading order; their joined text is compared with the
     * code the server sent.
     */
    private static final int[] DIGITS = {R.id.textView_c1, R.id.textView_c2, R.id.textView_c3,
            R.id.textView_c4, R.id.textView_c5, R.id.textView_c6};

    private BackendServer server;
    private Application app;
    private ActivityController<AccessActivity> accessController;
    /**
     * Volatile so that a bitmap set by the test is visible to whatever thread CameraSource calls
     * the supplier from.
     */
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void startServer() throws Exception {
        // Clears the session singletons so that a user signed in by an earlier test does not carry
        // over.
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        // This user has an empty password and an empty phone, so scanning their card goes on to
        // the phone screen.
        server.addUser("12345678", "", "Jose Rivas", "jose@example.com", "");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The lambda reads the field on every call, so each later assignment changes the frames
        // the scanner sees.
        CameraSource.setFrameSource(() -> inFrontOfCamera);
    }

    @After
    public void stopServer() {
        // Frames stop before the activity is torn down, and the supplier is removed so the next
        // test starts without one.
        inFrontOfCamera = null;
        CameraSource.setFrameSource(null);
        // Only openScanner sets the controller, so the phone-only test leaves it null.
        if (accessController != null) {
            accessController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void signInByCardFromWelcomeToMain() throws Exception {
        AccessActivity access = openScanner();
        inFrontOfCamera = Launcher.qr(CARD);
        // The peek leaves the intent queued, so the getNextStartedActivity call that follows still
        // returns it.
        Launcher.await(() -> shadowOf(access).peekNextStartedActivity() != null);
        Intent toPhone = shadowOf(access).getNextStartedActivity();
        assertEquals(RegisterActivityPhone.class.getName(), toPhone.getComponent().getClassName());

        // Built from the scanner's own intent so that the phone screen receives whatever extras
        // the scanner passed on.
        RegisterActivityPhone phone = Robolectric.buildActivity(RegisterActivityPhone.class, toPhone).setup().visible().get();
        ((EditText) phone.findViewById(R.id.editText_phone)).setText("4141234567");
        phone.findViewById(R.id.button_continue).performClick();
        Launcher.await(() -> shadowOf(phone).peekNextStartedActivity() != null);
        Intent toConfirm = shadowOf(phone).getNextStartedActivity();
        assertEquals(RegisterActivityConfirm.class.getName(), toConfirm.getComponent().getClassName());

        // The SMS host: the stand-in's message reaches the app as the SMS_RECEIVED broadcast, and
        // the receiver's start of the single-top confirm screen on top pauses it, hands it the
        // new intent and resumes it.
        ActivityController<RegisterActivityConfirm> confirmController =
                Robolectric.buildActivity(RegisterActivityConfirm.class, toConfirm).setup().visible();
        RegisterActivityConfirm confirm = confirmController.get();
        deliverSms(server.lastSms("04141234567"));
        // The receiver starts the screen from the application, so its intent is queued on the
        // application's shadow.
        Intent fromReceiver = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivityConfirm.class.getName(), fromReceiver.getComponent().getClassName());
        confirmController.pause().newIntent(fromReceiver).resume();
        StringBuilder shown = new StringBuilder();
        for (int id : DIGITS) {
            shown.append(((EditText) confirm.findViewById(id)).getText());
        }
        // The boxes must hold exactly the code the server generated for that phone.
        assertEquals(server.lastCode("04141234567"), shown.toString());

        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Jose Rivas", AppSession.getInstance().user.name);
        // The card read at sign-in stays with the user: the drawer and profile draw it as the own QR.
        assertEquals(CARD, AppSession.getInstance().user.carnet);
        // The first sign-in request carried the phone number in its 0-prefixed form.
        assertEquals("04141234567", server.received("autenticar/persona/carnet").get(0).get("telefono"));
        // The confirm screen closes with OK, which the phone screen passes up and the scanner takes.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(confirm.isFinishing());
        // Hands the phone screen's OK result to the scanner, and the scanner must finish on it.
        shadowOf(access).receiveResult(toPhone, Activity.RESULT_OK, null);
        assertTrue(access.isFinishing());
    }

    @Test
    public void aQrThatIsNoIdCardIsRefused() throws Exception {
        AccessActivity access = openScanner();
        // A QR that is not a card's address; the scanner shows the error panel.
        inFrontOfCamera = Launcher.qr("https://example.org/menu/12345678");
        View panel = access.findViewById(R.id.not_valid_lay);
        Launcher.await(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(access.getString(R.string.qr_data_error),
                ((TextView) access.findViewById(R.id.textView_not_valid)).getText().toString());
        // No validation request reached the server, so the refusal happens before any network
        // call.
        assertTrue(server.received("persona/validar/carnet").isEmpty());
    }

    @Test
    public void unknownCardIsRejectedAndACardWithPasswordAsksForIt() throws Exception {
        AccessActivity access = openScanner();
        TextView message = access.findViewById(R.id.textView_not_valid);
        // No user exists yet with this cedula, so the server rejects the card.
        inFrontOfCamera = Launcher.qr("https://carnetdelapatria.gob.ve/qr/c/0001/V7654321");
        Launcher.await(() -> message.getText().length() > 0);
        assertEquals(access.getString(R.string.carnet_data_error), message.getText().toString());

        // The user is added with a password while the same QR is still in front of the camera, so
        // a later read finds them and opens the manual form instead.
        server.addUser("7654321", "clave123", "Ana Rojas", "ana@example.com", "04161234567");
        View form = access.findViewById(R.id.rlManualAcces);
        Launcher.await(() -> form.getVisibility() == View.VISIBLE);
        // Frames stop once the form is up so that no further scan changes the screen before the
        // assertions.
        inFrontOfCamera = null;
        // The form is prefilled with the letter and cedula taken from the card.
        assertEquals("V7654321", ((EditText) access.findViewById(R.id.edtCedula)).getText().toString());
        assertEquals(View.GONE, access.findViewById(R.id.barcode_scanner_content).getVisibility());
    }

    @Test
    public void phoneTakenOrOtherThanTheRegisteredOneIsRefused() throws Exception {
        // Another person already owns 04241234567.
        server.addUser("9876543", "", "Luis Diaz", "", "04241234567");
        // The card is placed directly in the session because this test opens the phone screen
        // without a scan.
        Session.getInstance().user.carnet = CARD;
        RegisterActivityPhone phone = Robolectric.buildActivity(RegisterActivityPhone.class,
                new Intent(app, RegisterActivityPhone.class)).setup().visible().get();
        EditText field = phone.findViewById(R.id.editText_phone);
        field.setText("04241234567");
        phone.findViewById(R.id.button_continue).performClick();
        Launcher.await(() -> phone.getString(R.string.PHONE_ALREADY_EXISTS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(phone.getString(R.string.PHONE_ALREADY_EXISTS), ShadowToast.getTextOfLatestToast());

        // The session card now belongs to the user registered with a different phone, so any other
        // number is refused.
        Session.getInstance().user.carnet = "https://carnetdelapatria.gob.ve/qr/c/0001/V9876543";
        field.setText("04141234567");
        // The toolbar's accept submits the same way as the continue button.
        phone.findViewById(R.id.toolbar_accept).performClick();
        Launcher.await(() -> phone.getString(R.string.USER_ALREADY_EXISTS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(phone.getString(R.string.USER_ALREADY_EXISTS), ShadowToast.getTextOfLatestToast());
        // Neither refusal started a screen.
        assertNull(shadowOf(phone).peekNextStartedActivity());
    }

    /** The welcome screen's "scan the card" entry, with the camera's preview surface made ready. */
    private AccessActivity openScanner() throws Exception {
        Activity intro = Launcher.launch(null).get();
        intro.findViewById(R.id.button_scan_carnet).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The default is true, so this fails both when the extra is missing and when it is true.
        assertFalse(next.getBooleanExtra("patria", true));
        accessController = Robolectric.buildActivity(AccessActivity.class, next).setup().visible();
        AccessActivity access = accessController.get();
        // Makes the preview surface ready; without it the scanner would not receive frames.
        Launcher.cameraReady(access);
        return access;
    }

    /** A GSM SMS-DELIVER PDU (UCS-2 text) sent as the system sends an incoming SMS. */
    private void deliverSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The UCS-2 body is UTF-16BE, two bytes per character, and its byte count goes into one
        // byte below, so texts must stay under 128 characters; for example, 127 characters give
        // 254 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x62, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        // The receiver takes SMS broadcasts only from a sender holding BROADCAST_SMS, as the system does.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(sms);
        // Runs the receiver on the main looper so that the activity it starts is recorded before
        // the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
