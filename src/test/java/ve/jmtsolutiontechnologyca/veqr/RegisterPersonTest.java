/*
 * Runs the register flow for one person against a local BackendServer. A QR code, fed to the
 * scanner through CameraSource's frame source, or a typed id number leads to ExtraInfoActivity for
 * the register's questions and then to a RegisterItem2 saved in the local database.
 * signedInWithRegister adds two server users, signs in as the second, grants the camera, routes
 * frames to inFrontOfCamera and stores register r1 with one required question. stop clears the
 * frame source, winds down any scanner opened through openScanner and stops the server. scanned is
 * the shared way to get a scanner that has read a code.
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.mlkit.vision.demo.CameraSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.CheckActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/** Registering a person for a register with one required question: scan or type, form, local save. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPersonTest {
    /**
     * The tests expect the last path segment of this card code, "V12345678", to come out as the
     * cedula.
     */
    private static final String CARD = "https://carnetdelapatria.gob.ve/qr/c/0001/V12345678";

    private BackendServer server;
    private Application app;
    private ActivityController<QrScannerActivityRegister> scannerController;
    /**
     * Written by the test and read by the frame source whenever the camera asks for a frame;
     * volatile makes each new picture visible to that reader. Null means nothing is in front of
     * the camera.
     */
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void signedInWithRegister() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "", "Maria Perez", "", "");
        server.addUser("87654321", "clave123", "Jose Rivas", "", "");
        app = RuntimeEnvironment.getApplication();
        AppSession.getInstance().user.id = "87654321";
        AppSession.getInstance().user.name = "Jose Rivas";
        AppSession.getInstance().save();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every frame comes from inFrontOfCamera, so a test shows the camera a code by assigning a
        // bitmap.
        CameraSource.setFrameSource(() -> inFrontOfCamera);
        RegisterModel register = new RegisterModel();
        register.id = "r1";
        register.title = "Censo";
        register.type = 0;
        // The single question has id 7; the first test shows that an empty answer to it is
        // refused.
        register.questions = "[{\"id\":7,\"pregunta\":\"Direccion\",\"descripcion\":\"\",\"tipo\":3,\"o\":1}]";
        DatabaseProvider.getInstance(app).getDao().insertRegister(register);
    }

    @After
    public void stop() {
        inFrontOfCamera = null;
        CameraSource.setFrameSource(null);
        if (scannerController != null) {
            // Only a scanner opened by the test is paused, stopped and destroyed, which releases
            // its camera.
            scannerController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void scannedCardGoesThroughTheFormToASavedItem() throws Exception {
        QrScannerActivityRegister scanner = scanned("r1", CARD);
        Intent toForm = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ExtraInfoActivity.class.getName(), toForm.getComponent().getClassName());
        assertEquals("V12345678", toForm.getStringExtra("cedula"));

        ExtraInfoActivity form = Robolectric.buildActivity(ExtraInfoActivity.class, toForm).setup().visible().get();
        // The required question left empty is refused: the form stays open.
        form.findViewById(R.id.toolbar_accept).performClick();
        assertFalse(form.isFinishing());
        // Moving the main looper two seconds on lets delayed work from the refused try run before
        // the field is filled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The form shows one question, so the first EditText in its window is that question's
        // answer field.
        firstEditText(form.getWindow().getDecorView()).setText("Calle 5");
        form.findViewById(R.id.toolbar_accept).performClick();
        assertTrue(form.isFinishing());
        Intent answers = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(CARD, answers.getStringExtra("barcode"));
        assertEquals("r1", answers.getStringExtra("register_id"));

        // The form's answers, handed back to the scanner, make it save one item for r1 with the
        // cedula, and with the answer inside extraInfo.
        shadowOf(scanner).receiveResult(toForm, Activity.RESULT_OK, answers);
        List<RegisterItem2> items = DatabaseProvider.getInstance(app).getDao().getRegisterItems("r1");
        assertEquals(1, items.size());
        assertEquals("V12345678", items.get(0).cedula);
        assertTrue(items.get(0).extraInfo.contains("Calle 5"));
    }

    @Test
    public void registerWithoutQuestionsAndCheckSavesAndShowsTheServersAnswer() throws Exception {
        RegisterModel checked = new RegisterModel();
        checked.id = "r2";
        checked.title = "Verificados";
        checked.type = 0;
        checked.questions = "[]";
        checked.config.check = 1;
        DatabaseProvider.getInstance(app).getDao().insertRegister(checked);
        QrScannerActivityRegister scanner = scanned("r2", CARD);
        assertEquals("V12345678", DatabaseProvider.getInstance(app).getDao().getRegisterItems("r2").get(0).cedula);
        Intent toCheck = shadowOf(scanner).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), toCheck.getComponent().getClassName());
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, toCheck).setup().visible().get();
        assertEquals("Maria Perez", ((TextView) check.findViewById(R.id.result_name)).getText().toString());
        assertEquals("V12345678", ((TextView) check.findViewById(R.id.result_cedula)).getText().toString());
    }

    @Test
    public void aCodeThatIsNoIdCardIsRefused() throws Exception {
        QrScannerActivityRegister scanner = openScanner("r1");
        inFrontOfCamera = Launcher.qr("https://example.org/menu/12345678");
        String refused = scanner.getString(R.string.not_valid_barcode);
        Launcher.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // peek leaves the queue as it is; nothing at all may have been started.
        assertNull(shadowOf(scanner).peekNextStartedActivity());
    }

    @Test
    public void typedIdNumberReachesTheForm() throws Exception {
        QrScannerActivityRegister scanner = openScanner("r1");
        // The switch opens ScannerManualActivity for typing the number instead.
        scanner.findViewById(R.id.switch_scanner_manual).performClick();
        Intent toManual = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ScannerManualActivity.class.getName(), toManual.getComponent().getClassName());

        ScannerManualActivity manual = Robolectric.buildActivity(ScannerManualActivity.class, toManual).setup().visible().get();
        ((EditText) manual.findViewById(R.id.editText_cedula)).setText("12345678");
        manual.findViewById(R.id.toolbar_accept).performClick();
        // The name comes from registro/especial/obtener/nombres, then the confirm dialog shows it.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.textView_message)).getText().toString().contains("Maria Perez"));
        confirm.findViewById(R.id.button_accept_t).performClick();
        Intent toForm = shadowOf(manual).getNextStartedActivity();
        assertEquals(ExtraInfoActivity.class.getName(), toForm.getComponent().getClassName());
        assertEquals("V12345678", toForm.getStringExtra("cedula"));
        assertEquals("r1", toForm.getStringExtra("register_id"));
    }

    @Test
    public void aCardCodeWithAPartAfterTheNumberGivesTheNumber() throws Exception {
        // Eight parts in all, as the card check allows: the number is the seventh.
        QrScannerActivityRegister scanner = scanned("r1", CARD + "/2");
        // The trailing "/2" is left out, and the cedula is still "V12345678".
        assertEquals("V12345678", shadowOf(scanner).getNextStartedActivity().getStringExtra("cedula"));
    }

    @Test
    public void aTickCancelledInAMultipleChoiceIsNotSentWhenItIsConfirmedAgain() throws Exception {
        RegisterModel register = new RegisterModel();
        register.id = "r3";
        register.title = "Servicios";
        register.type = 0;
        register.questions = FamilyForms.MULTIPLE_CHOICE;
        DatabaseProvider.getInstance(app).getDao().insertRegister(register);
        QrScannerActivityRegister scanner = scanned("r3", CARD);
        ExtraInfoActivity form = Robolectric.buildActivity(ExtraInfoActivity.class, shadowOf(scanner).getNextStartedActivity()).setup().visible().get();
        FamilyForms.chooseSecondWithACancelledTick(FamilyForms.fields(form, 2, new ArrayList<>()).get(0));
        form.findViewById(R.id.toolbar_accept).performClick();
        // Only option 22 is sent for question 2; the value whose tick was cancelled is dropped.
        assertEquals("[{\"id\":2,\"valor\":[22]}]", shadowOf(form).getResultIntent().getStringExtra("extra_info"));
    }

    /** The register's scanner, once it has read code and started the next screen. */
    private QrScannerActivityRegister scanned(String registerId, String code) throws Exception {
        QrScannerActivityRegister scanner = openScanner(registerId);
        inFrontOfCamera = Launcher.qr(code);
        // peek keeps the started intent for the caller to read. The frame is cleared afterwards,
        // so later frames no longer carry the code.
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        return scanner;
    }

    /** The register's scanner as its list opens it, with the camera's preview surface made ready. */
    private QrScannerActivityRegister openScanner(String registerId) {
        // The same extras the register list sends: the register's id and cont set to 0.
        Intent intent = new Intent(app, QrScannerActivityRegister.class).putExtra("registerModelId", registerId).putExtra("cont", 0);
        scannerController = Robolectric.buildActivity(QrScannerActivityRegister.class, intent).setup().visible();
        QrScannerActivityRegister scanner = scannerController.get();
        Launcher.cameraReady(scanner);
        return scanner;
    }

    private static EditText firstEditText(View view) {
        // Searches depth-first in child order and returns the first EditText found, or null when
        // the tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
