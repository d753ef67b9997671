/*
 * Drives the Christmas, toy and Niño Jesús bonus flows under Robolectric against a BackendServer
 * on port 18080. Setup seeds two users and the s_bono register, signs in the first user with id
 * and name, grants the camera permission and routes camera frames from inFrontOfCamera. Some tests
 * start at the launcher and follow the register card. Others build a single screen after filling
 * the Session fields it reads. start resolves implicit intents through the manifest by action, and
 * upload runs the upload service by hand.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.demo.CameraSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad.BonoNavidadBank;
import ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad.BonoNavidadConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad.BonoNavidadQR;
import ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad.BonoNavidadRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.Session;

/** The bonuses from their register cards: Christmas (carnet, bank account, phone, SMS code), toy, Niño Jesús. */
@RunWith(RobolectricTestRunner.class)
public class BonusTest {
    private static final String CARD = "https://carnetdelapatria.gob.ve/qr/c/0001/V7654321";
    private static final String ACCOUNT = "01340000001234567890";

    private BackendServer server;
    private Application app;
    /**
     * The scanner's camera sees this bitmap on each frame; null shows nothing.
     */
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        server.addUser("7654321", "", "Ana Rojas", "", "04161234567");
        server.addRegister("s_bono", "Bono Navideño", "Bono de fin de año", 2, "[]");
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraSource.setFrameSource(() -> inFrontOfCamera);
        // The device plays the intro's bell sound (R.raw.bell).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopServer() {
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void christmasBonusFromTheRegisterCardToTheServer() throws Exception {
        Activity intro = Launcher.launch(null).get();
        // The launcher's first screen starts MainActivity, which is built from that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity())
                .setup().visible().get();
        Launcher.awaitRequests();
        // Tapping lay_register fetches the registers; the wait ends once s_bono is in the local
        // database.
        main.findViewById(R.id.lay_register).performClick();
        Launcher.await(() -> DatabaseProvider.getInstance(app).getDao().getRegisterModel("s_bono") != null);
        Launcher.awaitRequests();
        RecyclerView cards = main.findViewById(R.id.rv);
        // The tap goes to the card's container view, which takes it.
        cards.getChildAt(0).findViewById(R.id.main_item_container).performClick();

        // The intro is started through the veqr.BonoNavidad action, not an explicit class.
        Activity info = start(main, "veqr.BonoNavidad");
        info.findViewById(R.id.button_continue).performClick();
        BonoNavidadQR scanner = (BonoNavidadQR) start(info, null);
        Launcher.cameraReady(scanner);
        // The card is shown only after the preview is ready, and removed once the scan has started
        // the bank screen.
        inFrontOfCamera = Launcher.qr(CARD);
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;

        BonoNavidadBank bank = (BonoNavidadBank) start(scanner, null);
        // The bank screen shows the scanned cedula.
        assertTrue(texts(bank.getWindow().getDecorView()).contains("V7654321"));
        fillAccount(bank, ACCOUNT);
        bank.findViewById(R.id.button_continue).performClick();
        // Continue starts the phone screen only after the account passes, so the test waits for
        // it.
        Launcher.await(() -> shadowOf(bank).peekNextStartedActivity() != null);

        BonoNavidadRegisterPhone phone = (BonoNavidadRegisterPhone) start(bank, null);
        ((EditText) phone.findViewById(R.id.editText_phone)).setText("4161234567");
        // The phone is typed without its leading 0, yet the server holds the code under
        // 04161234567.
        phone.findViewById(R.id.button_continue).performClick();
        Launcher.await(() -> shadowOf(phone).peekNextStartedActivity() != null);

        BonoNavidadConfirm confirm = (BonoNavidadConfirm) start(phone, null);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161234567"));
        confirm.findViewById(R.id.button_continue).performClick();
        // Both the stored bonus and a dialog are awaited; the dialog's second visible text must be
        // register_item_add.
        Launcher.await(() -> server.navidadBono("7654321") != null && confirm.getString(R.string.register_item_add)
                .equals(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1)));

        Map<String, String> sent = server.navidadBono("7654321");
        assertEquals("s_bono", sent.get("id"));
        // datos holds the phone under telf and the account as a nested JSON string whose numero is
        // the typed number.
        JSONObject datos = new JSONObject(sent.get("datos"));
        assertEquals("04161234567", datos.getString("telf"));
        assertEquals(ACCOUNT, new JSONObject(datos.getString("cuenta")).getString("numero"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept).performClick();
        // Accepting the success dialog leaves the confirm screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }

    @Test
    public void anAccountOfAnotherBankAndAWrongCodeAreRefused() throws Exception {
        // Built directly, the bank screen reads the person's cedula from Session.
        Session.getInstance().user.cedula = "V7654321";
        BonoNavidadBank bank = Robolectric.buildActivity(BonoNavidadBank.class, new Intent(app, BonoNavidadBank.class)).setup().visible().get();
        // A number of another bank than the one picked is refused on the device: a toast appears
        // and no validation request is sent.
        fillAccount(bank, "01020000001234567890");
        bank.findViewById(R.id.button_continue).performClick();
        assertEquals(bank.getString(R.string.validate_bank_number), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("registro/especial/validar/cuenta").isEmpty());

        Session.getInstance().user.phone = "04161234567";
        BonoNavidadConfirm confirm = Robolectric.buildActivity(BonoNavidadConfirm.class, new Intent(app, BonoNavidadConfirm.class)).setup().visible().get();
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText("000000");
        confirm.findViewById(R.id.button_continue).performClick();
        // Code checking is awaited through its toast; no bonus is stored for the person.
        Launcher.await(() -> confirm.getString(R.string.validate_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(confirm.getString(R.string.validate_code), ShadowToast.getTextOfLatestToast());
        assertNull(server.navidadBono("7654321"));
    }

    @Test
    public void withoutTheSmsAfterAMinuteTheInverseCodeScreenRegisters() throws Exception {
        // These Session fields stand where the earlier screens would have put them.
        Session.getInstance().user.cedula = "V7654321";
        Session.getInstance().user.phone = "04161234567";
        Session.getInstance().user.verificationCode = "482913";
        Session.getInstance().user.bankAccount.number = ACCOUNT;
        BonoNavidadConfirm confirm = Robolectric.buildActivity(BonoNavidadConfirm.class, new Intent(app, BonoNavidadConfirm.class)).setup().visible().get();
        // Advancing the main looper past a minute lets continue open the inverse-code screen.
        shadowOf(confirm.getMainLooper()).idleFor(Duration.ofSeconds(61));
        confirm.findViewById(R.id.button_continue).performClick();

        Activity inverse = start(confirm, null);
        // That screen shows the session's code and phone.
        assertTrue(texts(inverse.getWindow().getDecorView()).containsAll(Arrays.asList("482913", "04161234567")));
        inverse.findViewById(R.id.button_continue).performClick();
        // Its continue registers the bonus, which carries the session's account number.
        Launcher.await(() -> server.navidadBono("7654321") != null);
        assertTrue(server.navidadBono("7654321").get("datos").contains(ACCOUNT));
    }

    @Test
    public void toyBonusRegistersAChildFromTheRegisterCard() throws Exception {
        server.addRegister("s_juguete", "Bono Juguete", "Juguetes de fin de a\u00f1o", 2, "[]");
        Activity scanner = scanFromTheCard("s_juguete", "Bono Juguete");
        // The scan stores a local register item for the person; upload then sends it.
        Launcher.await(() -> DatabaseProvider.getInstance(app).getDao().findRegisterItem("s_juguete", "V7654321") != null);
        inFrontOfCamera = null;
        upload();
        // The upload's first request names the register and the scanned cedula.
        assertEquals("s_juguete", server.received("registrar/persona/new").get(0).get("id"));
        assertEquals("V7654321", server.received("registrar/persona/new").get(0).get("cedula"));

        // The list button starts a screen that shows the registered person.
        scanner.findViewById(R.id.floatingListButton).performClick();
        Activity list = start(scanner, null);
        Launcher.awaitRequests();
        assertTrue(texts(list.getWindow().getDecorView()).contains("Ana Rojas"));
    }

    @Test
    public void ninoJesusBonusIsRegisteredOnceFromTheRegisterCard() throws Exception {
        server.addRegister("s_nino_jesus", "Bono Ni\u00f1o Jes\u00fas", "Bono de diciembre", 2, "[]");
        Activity scanner = scanFromTheCard("s_nino_jesus", "Bono Ni\u00f1o Jes\u00fas");
        // The card stays in front of the camera: the next reading finds the bonus already given.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null);
        inFrontOfCamera = null;
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1)
                .endsWith(scanner.getString(R.string.bono_n_jesus_given)));
        // However often the card is read, only one pending item is kept for the register.
        assertEquals(1, DatabaseProvider.getInstance(app).getDao().countPendingRegisterItems("s_nino_jesus"));
        upload();
        // The upload sends that single pending item.
        assertEquals("V7654321", server.received("registrar/persona/new").get(0).get("cedula"));

        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept).performClick();
        scanner.findViewById(R.id.floatingListButton).performClick();
        Activity list = start(scanner, null);
        Launcher.awaitRequests();
        assertTrue(texts(list.getWindow().getDecorView()).contains("Ana Rojas"));
    }

    @Test
    public void aPersonWhoGotTheNinoJesusBonusOnAnotherDeviceIsRefused() throws Exception {
        server.addRegister("s_nino_jesus", "Bono Ni\u00f1o Jes\u00fas", "Bono de diciembre", 2, "[]");
        // The server already lists this person as having the bonus.
        server.addBonusReceived("s_nino_jesus", "V7654321");
        Activity scanner = scanFromTheCard("s_nino_jesus", "Bono Ni\u00f1o Jes\u00fas");
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null);
        inFrontOfCamera = null;
        // Exactly one bonus verification request was made.
        assertEquals(1, server.received("registro/especial/verificar/bono").size());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1)
                .endsWith(scanner.getString(R.string.bono_n_jesus_given)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept).performClick();
        // After refusal nothing is stored locally.
        assertNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("s_nino_jesus", "V7654321"));
    }

    /** Picks Banesco (0134) in the bank list, types the number and marks a checking account. */
    private static void fillAccount(Activity bank, String number) {
        // The bank field opens a list dialog.
        bank.findViewById(R.id.editText_bank).performClick();
        AlertDialog banks = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 7 is the entry picked for the bank.
        banks.getListView().performItemClick(null, 7, 7);
        ((EditText) bank.findViewById(R.id.editText_bank_number)).setText(number);
        bank.findViewById(R.id.radioButton_checking).performClick();
    }

    /** From the launcher: the register card, its intro's continue button, the card before the camera. */
    private Activity scanFromTheCard(String registerId, String title) throws Exception {
        // Goes from launcher to register card, then to the intro built from the card's intent.
        Intent first = Launcher.tapRegisterCard(Launcher.launch(null).get(), registerId, title);
        Activity intro = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName())
                .asSubclass(Activity.class), first).setup().visible().get();
        intro.findViewById(R.id.button_continue).performClick();
        Activity scanner = start(intro, null);
        // The card is shown only after the preview is up, and stays until the caller clears it.
        Launcher.cameraReady(scanner);
        inFrontOfCamera = Launcher.qr(CARD);
        return scanner;
    }

    /** Runs the upload service that the scanner started, as the host does. */
    private void upload() throws Exception {
        Intent service;
        // Every started service is drained; only uploadService is run, and the others are dropped.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (uploadService.class.getName().equals(service.getComponent().getClassName())) {
                // The IntentService is created and given one start command (flags 0, start id 1),
                // as the host would do.
                Robolectric.buildIntentService(uploadService.class, service).create().startCommand(0, 1);
            }
        }
        // Returns once the server has received at least one person registration.
        Launcher.await(() -> !server.received("registrar/persona/new").isEmpty());
    }

    /** The screen the caller started (an implicit action resolved through the manifest), built and shown. */
    private static Activity start(Activity caller, String action) throws Exception {
        Intent next = shadowOf(caller).getNextStartedActivity();
        // An implicit intent has no component, so its action is checked and the manifest's
        // activity is set as its class.
        if (action != null) {
            assertEquals(action, next.getAction());
            next.setClassName(caller, caller.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Visible texts come back in Launcher's walk order; tests read some by position, such as
        // index 1.
        Launcher.visibleTexts(view, texts);
        return texts;
    }
}
