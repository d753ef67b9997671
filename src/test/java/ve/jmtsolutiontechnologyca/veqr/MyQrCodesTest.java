/*
 * Robolectric tests of the Mis QR section: scanning a QR image, typing one in by hand, deleting
 * one, editing its answers and scanning from the PIN screen's shortcut. Before each test a local
 * BackendServer is started with one user, that user is saved in AppSession, and MainActivity is
 * built from the intent the launcher starts. Each screen is then built by hand from the intent the
 * screen before it started, so a test walks scanner, manual entry and detail in order. The test
 * checks the requests the server recorded, the local database and the texts shown back in the
 * section. Camera frames come from CameraSource's frame source, which a test sets and the teardown
 * clears after destroying every screen listed in cameras.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.demo.CameraSource;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrFragmentContainerActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.PinActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.AddManualQrActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.MisQRDetailActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.misQr.QrScannerMisQRActivity;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MyQrCodesTest {
    /**
     * Records each request it gets; received(path) lists the parameter maps sent to that endpoint,
     * in arrival order, and the tests assert on them.
     */
    private BackendServer server;
    /**
     * Kept beside the activity so mainTexts can pause and resume MainActivity through its
     * lifecycle.
     */
    private ActivityController<MainActivity> mainController;
    private Activity main;
    /** Screens with a camera; destroyed after each test so that their scanners stop. */
    private final List<ActivityController<?>> cameras = new ArrayList<>();

    @Before
    public void openMain() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // The session's user id matches the one given to server.addUser, so requests the app sends
        // as this user refer to an account the server holds.
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        // Granted up front so scanner screens can open the camera without a permission request
        // stopping the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity intro = Launcher.launch(null).get();
        // The launcher's next started intent is the one that opens MainActivity; setup runs
        // create, start and resume, and visible attaches its window so clicks and isShown work.
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().visible();
        main = mainController.get();
    }

    @After
    public void stopServer() {
        // Camera screens are destroyed before the frame source is cleared, so no scanner is still
        // asking for frames when the source becomes null.
        for (ActivityController<?> camera : cameras) {
            camera.destroy();
        }
        // The source is static, so clearing it keeps one test's bitmap from feeding the next
        // test's scanner.
        CameraSource.setFrameSource(null);
        server.stop();
    }

    /** The Mis QR section's add button opens the scanner. */
    private QrScannerMisQRActivity openScanner() {
        main.findViewById(R.id.lay_misqr).performClick();
        // Idling the main looper lets the section switch finish, so floatingAddButton belongs to
        // the Mis QR section when it is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.floatingAddButton).performClick();
        ActivityController<QrScannerMisQRActivity> scanner = Robolectric.buildActivity(QrScannerMisQRActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        cameras.add(scanner);
        return scanner.get();
    }

    /** Runs the synQrService that the screen started, as the host would. */
    private static void runSync(Activity screen) {
        // Other services the screen started are skipped until the synQrService intent is reached;
        // if none was started, getNextStartedService returns null and the loop ends in an
        // exception, failing the test.
        Intent sync = shadowOf(screen).getNextStartedService();
        while (!sync.getComponent().getClassName().equals(synQrService.class.getName())) {
            sync = shadowOf(screen).getNextStartedService();
        }
        // handleIntent runs the service's work on this thread, so its requests have been sent once
        // this returns.
        Robolectric.buildIntentService(synQrService.class, sync).handleIntent();
    }

    private MisQRDetailActivity awaitDetail(Activity scanner) throws InterruptedException {
        // The detail screen opens only after the scan has been handled, which is not on the test
        // thread, so the test polls until a started activity appears.
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent intent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MisQRDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MisQRDetailActivity.class, intent).setup().visible().get();
    }

    /** Back in the Mis QR section, after the screens opened over it have closed. */
    private List<String> mainTexts() {
        // Pausing and resuming runs MainActivity's resume path again, as when the screens over it
        // close, so the section can reload its list before its texts are read.
        mainController.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(main.findViewById(R.id.container), texts);
        return texts;
    }

    @Test
    public void scanAQrImageAndSeeItListed() throws Exception {
        Bitmap image = Launcher.qr("https://example.org/tarjeta");
        // The lambda hands the scanner the same bitmap for every frame it asks for.
        CameraSource.setFrameSource(() -> image);
        QrScannerMisQRActivity scanner = openScanner();
        Launcher.cameraReady(scanner);
        awaitDetail(scanner);
        // The first create request carries the decoded text under "l" and the barcode format under
        // "ft".
        Map<String, String> sent = server.received("persona/qr/new").get(0);
        assertEquals("https://example.org/tarjeta", sent.get("l"));
        assertEquals("QR_CODE", sent.get("ft"));
        // Exactly one QR type lookup is expected for the first code of a type.
        assertEquals(1, server.received("persona/tqr/get").size());
        assertTrue(mainTexts().contains("https://example.org/tarjeta"));
    }

    /** The scanner's manual entry: type the text in the first form (Texto) and accept. */
    private MisQRDetailActivity addByHand(String text) throws InterruptedException {
        QrScannerMisQRActivity scanner = openScanner();
        scanner.findViewById(R.id.add_manual).performClick();
        // The manual entry screen is started for a result; its intent is taken from that queue for
        // building the screen.
        ShadowActivity.IntentForResult request = shadowOf(scanner).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity, so it is drained here;
        // otherwise awaitDetail would find this intent instead of the detail screen's.
        shadowOf(scanner).getNextStartedActivity();
        AddManualQrActivity add = Robolectric.buildActivity(AddManualQrActivity.class, request.intent).setup().visible().get();
        ((EditText) add.findViewById(R.id.qr_form_text)).setText(text);
        add.findViewById(R.id.floatingAddButton).performClick();
        // Accepting a non-empty text is expected to finish the manual entry screen at once.
        assertTrue(add.isFinishing());
        // The add screen's result code and intent are delivered to the scanner's onActivityResult,
        // which goes on to open the detail screen.
        shadowOf(scanner).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        return awaitDetail(scanner);
    }

    @Test
    public void addOneByHand() throws Exception {
        addByHand("Hola mundo");
        Map<String, String> sent = server.received("persona/qr/new").get(0);
        assertEquals("Hola mundo", sent.get("l"));
        assertEquals("QR_CODE", sent.get("ft"));
        assertTrue(mainTexts().contains("Hola mundo"));
    }

    @Test
    public void aTypeAlreadyStoredIsNotFetchedAgain() throws Exception {
        addByHand("Hola mundo");
        addByHand("Buenas tardes");
        // Two codes of the same QR_CODE format give two create requests but one type lookup: the
        // type saved with the first code is reused for the second.
        assertEquals(2, server.received("persona/qr/new").size());
        assertEquals(1, server.received("persona/tqr/get").size());
    }

    @Test
    public void deleteOneAndTheServerIsTold() throws Exception {
        MisQRDetailActivity detail = addByHand("Hola mundo");
        // The "misqr" extra holds the id under which the code is stored locally and on the server.
        String id = detail.getIntent().getStringExtra("misqr");
        detail.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        // The row is gone locally before any sync runs, and the removal waits in the
        // pending-deletes list.
        assertNull(DatabaseProvider.getInstance(detail).getDao().findQr(id));

        runSync(detail);
        // The pending-deletes list empties only after the server has taken the remove request.
        Launcher.await(() -> DatabaseProvider.getInstance(main).getDao().getPendingQrDeletes().isEmpty());
        assertEquals(id, server.received("persona/qr/remove").get(0).get("id"));
        assertTrue(DatabaseProvider.getInstance(main).getDao().getPendingQrDeletes().isEmpty());
        assertFalse(mainTexts().contains("Hola mundo"));
    }

    @Test
    public void pinScreenShortcutScansAnyQrAndShowsItsText() throws Exception {
        // With pin_active set to "true", the launcher's next screen is PinActivity rather than
        // MainActivity.
        AppUtils.setPreference(main, "pin_active", "true");
        Activity intro = Launcher.launch(null).get();
        Activity pin = Robolectric.buildActivity(PinActivity.class, shadowOf(intro).getNextStartedActivity()).setup().visible().get();
        Bitmap image = Launcher.qr("Hola visitante");
        CameraSource.setFrameSource(() -> image);
        pin.findViewById(R.id.imgScanner).performClick();
        ActivityController<QrFragmentContainerActivity> container = Robolectric.buildActivity(QrFragmentContainerActivity.class,
                shadowOf(pin).getNextStartedActivity()).setup().visible();
        cameras.add(container);
        Activity section = container.get();
        Launcher.cameraReady(section);
        TextView result = section.findViewById(R.id.textView_qr_result);
        // The result view is expected to be shown only once a code has been read.
        Launcher.await(() -> result.isShown());
        assertEquals("Hola visitante", result.getText().toString());
        // A code read through this shortcut is only displayed; no create request reaches the
        // server.
        assertTrue(server.received("persona/qr/new").isEmpty());
    }

    @Test
    public void editAnAnswerAndTheServerGetsIt() throws Exception {
        // Adds question id 1, titled "Nota", for text QR codes, so the detail screen shows one
        // answer field.
        server.addQrQuestion(BackendServer.QR_TEXT, 1, 2, "Nota");
        MisQRDetailActivity detail = addByHand("Hola mundo");
        EditText note = firstField(detail.findViewById(R.id.question_content));
        note.setText("mi nota");
        // Accepting saves the answer, and the sync service started here sends it as an update.
        detail.findViewById(R.id.toolbar_accept).performClick();
        runSync(detail);
        Launcher.await(() -> !server.received("persona/qr/update").isEmpty());
        Map<String, String> sent = server.received("persona/qr/update").get(0);
        assertEquals(detail.getIntent().getStringExtra("misqr"), sent.get("id"));
        // Answers are sent under "r" as a JSON array of objects holding the question id and its
        // value.
        assertEquals("[{\"id\":1,\"v\":\"mi nota\"}]", sent.get("r"));
    }

    @Test
    public void editAnAnswerThenBackAndSaveAndTheServerGetsIt() throws Exception {
        server.addQrQuestion(BackendServer.QR_TEXT, 1, 2, "Nota");
        MisQRDetailActivity detail = addByHand("Hola mundo");
        firstField(detail.findViewById(R.id.question_content)).setText("mi nota");
        detail.findViewById(R.id.toolbar_accept).performClick();
        // A second edit after accepting leaves unsaved changes, so back asks whether to save.
        firstField(detail.findViewById(R.id.question_content)).setText("otra nota");
        detail.findViewById(R.id.toolbar_back).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button is expected to carry the app's "save" label.
        assertEquals(detail.getString(R.string.save), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runSync(detail);
        Launcher.await(() -> !server.received("persona/qr/update").isEmpty());
        assertFalse(server.received("persona/qr/update").isEmpty());
        // The value sent is the later one, so saving from the back dialog stores the second edit.
        assertEquals("[{\"id\":1,\"v\":\"otra nota\"}]", server.received("persona/qr/update").get(0).get("r"));
    }

    /**
     * Depth-first search in child order: returns the view itself if it is an EditText, else the
     * first EditText found among its descendants, else null; a view that is not a ViewGroup ends
     * the loop at once.
     */
    private static EditText firstField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
