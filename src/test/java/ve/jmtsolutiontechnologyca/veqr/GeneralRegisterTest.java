/*
 * Drives register g1 end to end under Robolectric against a BackendServer on port 18080. Each test
 * either walks from the launcher through the register card, the info screen and the item list to
 * the QR scanner, or stores g1 on the phone and opens the scanner directly. A generated QR bitmap
 * is put in front of the camera through CameraSource's frame source. The scanner's result is then
 * followed into ExtraInfoGeneralActivity, back to the scanner, into uploadService, and on to the
 * server's "registrar/persona/new" request. The inFrontOfCamera field is the state the tests share
 * with the camera. Tests clear it once the scanner has reacted, so no further frames carry the
 * code.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.mlkit.vision.demo.CameraSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.special.general.ExtraInfoGeneralActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.general.InfoGeneralActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.general.QrScannerGeneralRegisterActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.general.RegisterItemGeneralListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.general.TrafficGeneralListActivity;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/** The general register: card, intro, item list, scan of a code its gurl accepts, form, listed item, upload. */
@RunWith(RobolectricTestRunner.class)
public class GeneralRegisterTest {
    /**
     * CODE matches GURL's "v" pattern: host insumos.example, then /entrega/K- and digits. Its "i"
     * group yields "K-2041", which the tests expect as the form's textInfo extra and as the
     * uploaded "cedula".
     */
    private static final String CODE = "https://insumos.example/entrega/K-2041";
    /** The register's gurl: "v" the whole payload must match, "i" and "t" give the item's text and type. */
    private static final String GURL = "{\"v\":\"https://insumos\\\\.example/entrega/K-\\\\d+\",\"i\":\"(K-\\\\d+)\",\"t\":\"/(entrega)/\"}";
    /**
     * Register g1's questions, in long keys. Question 7 is a text question (tipo 3) and question 8
     * is a choice (tipo 0) with options 31 and 32. fillForm answers them with "Luis Mora" and the
     * first option, which gives the two answers the first test counts.
     */
    private static final String QUESTIONS = "[{\"id\":7,\"pregunta\":\"Responsable\",\"descripcion\":\"\",\"tipo\":3,\"o\":1},"
            + "{\"id\":8,\"pregunta\":\"Entregado\",\"descripcion\":\"\",\"tipo\":0,\"o\":1,\"opciones\":[{\"id\":31,\"label\":\"Si\"},{\"id\":32,\"label\":\"No\"}]}]";
    /** The config's own questions (config.e, short keys): a choice whose option 42 shows the text question 91 nested under "ps". */
    private static final String NESTED = "[{\"id\":90,\"p\":\"Recibido por\",\"d\":\"\",\"t\":0,\"o\":1,\"os\":[{\"id\":41,\"tx\":\"El titular\",\"pl\":0},"
            + "{\"id\":42,\"tx\":\"Otra persona\",\"pl\":0}],\"ps\":[{\"id\":91,\"p\":\"Nombre de quien recibe\",\"d\":\"\",\"t\":3,\"o\":1,\"oc\":42}]}]";

    private BackendServer server;
    private Application app;
    /**
     * Volatile because the test thread writes the bitmap while the camera's frame thread reads it
     * through the supplier installed in signedIn.
     */
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void signedIn() throws Exception {
        // Runs first because AppSession.getInstance() would otherwise hand back the previous
        // test's session, and the user written below would land in it.
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // The title "Entrega de insumos" is what Launcher.tapRegisterCard matches against each
        // card's subtitle view.
        server.addRegister("g1", "Entrega de insumos", "Insumos por comunidad", 2, QUESTIONS);
        server.setRegisterConfig("g1", "gurl", GURL);
        server.setRegisterConfig("g1", "l", 1);
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        app = RuntimeEnvironment.getApplication();
        // Grants CAMERA to the shadow application so the scanner can start its camera instead of
        // waiting on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraSource.setFrameSource(() -> inFrontOfCamera);
    }

    @After
    public void stopServer() {
        // Clears the supplier so no bitmap from this test reaches a camera opened later. Stopping
        // the server frees port 18080 for the next test's start.
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void scannedCodeGoesThroughTheFormToAListedAndUploadedItem() throws Exception {
        // Launching with the saved session sends the launcher straight to MainActivity.
        // tapRegisterCard waits until the sync has stored g1 before tapping its card.
        Intent next = Launcher.tapRegisterCard(Launcher.launch(null).get(), "g1", "Entrega de insumos");
        assertEquals(InfoGeneralActivity.class.getName(), next.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InfoGeneralActivity.class, next).setup().visible().get();
        info.findViewById(R.id.button_continue).performClick();
        Intent toList = shadowOf(info).getNextStartedActivity();
        RegisterItemGeneralListActivity list = Robolectric.buildActivity(RegisterItemGeneralListActivity.class, toList).setup().visible().get();

        // The list is empty, so it opens the scanner at once.
        Intent toScanner = shadowOf(list).getNextStartedActivity();
        QrScannerGeneralRegisterActivity scanner = Robolectric.buildActivity(QrScannerGeneralRegisterActivity.class, toScanner).setup().visible().get();
        // Fires the preview surface's surfaceCreated callbacks; without this the camera never
        // starts and no frame is read.
        Launcher.cameraReady(scanner);
        inFrontOfCamera = Launcher.qr(CODE);
        // await polls up to 500 times, 20 ms apart (about 10 s), until the scanner has started
        // something.
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        Intent toForm = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ExtraInfoGeneralActivity.class.getName(), toForm.getComponent().getClassName());
        assertEquals("K-2041", toForm.getStringExtra("textInfo"));

        ExtraInfoGeneralActivity form = Robolectric.buildActivity(ExtraInfoGeneralActivity.class, toForm).setup().visible().get();
        // The required answer left empty is refused: the form stays open.
        form.findViewById(R.id.toolbar_accept).performClick();
        assertFalse(form.isFinishing());
        // Runs two seconds of the main looper's delayed work, such as the refusal's feedback,
        // before the form is filled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fillForm(form);
        // Each answer is sent once: the text and the chosen option.
        JSONArray answers = new JSONArray(shadowOf(form).getResultIntent().getStringExtra("extra_info"));
        assertEquals(2, answers.length());

        // Hands the form's result to the scanner under the same Intent the scanner started. The
        // scanner then stores the item, starts uploading and finishes.
        shadowOf(scanner).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(scanner.isFinishing());
        Intent upload = shadowOf(app).getNextStartedService();
        // Skips any other services started before the upload service.
        while (!upload.getComponent().getClassName().equals(uploadService.class.getName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        // Robolectric only records started services, so the service is created and given its start
        // command by hand.
        Robolectric.buildService(uploadService.class, upload).create().startCommand(0, 1);
        Launcher.await(() -> !server.received("registrar/persona/new").isEmpty());
        Map<String, String> sent = server.received("registrar/persona/new").get(0);
        assertEquals("g1", sent.get("id"));
        assertEquals("K-2041", sent.get("cedula"));
        assertTrue(sent.get("datos").contains("Luis Mora"));

        // The scanner's RESULT_OK goes back to the list. The list must stay open and, after the
        // looper runs, show the new item's text.
        shadowOf(list).receiveResult(toScanner, Activity.RESULT_OK, new Intent());
        assertFalse(list.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(list.getWindow().getDecorView()).contains("K-2041"));
    }

    /**
     * Here g1's config "e" replaces the register's own questions with NESTED, so the form shows
     * question 90 and hides question 91 until option 42 is picked.
     */
    @Test
    public void theConfigsNestedQuestionsAreAskedWithTheDependentShownByItsOptionAndBothSent() throws Exception {
        server.setRegisterConfig("g1", "e", NESTED);
        Intent next = Launcher.tapRegisterCard(Launcher.launch(null).get(), "g1", "Entrega de insumos");
        Activity info = Robolectric.buildActivity(InfoGeneralActivity.class, next).setup().visible().get();
        info.findViewById(R.id.button_continue).performClick();
        Activity list = Robolectric.buildActivity(RegisterItemGeneralListActivity.class, shadowOf(info).getNextStartedActivity()).setup().visible().get();
        QrScannerGeneralRegisterActivity scanner = Robolectric.buildActivity(QrScannerGeneralRegisterActivity.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
        Launcher.cameraReady(scanner);
        inFrontOfCamera = Launcher.qr(CODE);
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        Intent toForm = shadowOf(scanner).getNextStartedActivity();
        ExtraInfoGeneralActivity form = Robolectric.buildActivity(ExtraInfoGeneralActivity.class, toForm).setup().visible().get();

        // The config's questions, not the register's: the choice shows, its dependent only once "Otra persona" is picked.
        List<String> shown = texts(form.getWindow().getDecorView());
        assertTrue(shown.contains("Recibido por"));
        assertFalse(shown.contains("Responsable"));
        // The dependent question is GONE until its option is picked; after the click it becomes
        // VISIBLE.
        assertEquals(View.GONE, form.findViewById(91).getVisibility());
        ((RadioButton) form.findViewById(42)).performClick();
        assertEquals(View.VISIBLE, form.findViewById(91).getVisibility());
        // Searches only inside question 91's view, so the text goes into the dependent question's
        // field.
        firstOf(form.findViewById(91), EditText.class).setText("Ana Rios");
        form.findViewById(R.id.toolbar_accept).performClick();
        assertTrue(form.isFinishing());

        shadowOf(scanner).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Intent upload = shadowOf(app).getNextStartedService();
        while (!upload.getComponent().getClassName().equals(uploadService.class.getName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(uploadService.class, upload).create().startCommand(0, 1);
        Launcher.await(() -> !server.received("registrar/persona/new").isEmpty());
        String sent = server.received("registrar/persona/new").get(0).get("datos");
        // The uploaded "datos" must hold both the dependent answer and the chosen option id 42.
        assertTrue(sent, sent.contains("Ana Rios") && sent.contains("42"));
    }

    @Test
    public void aCodeTheRegistersGurlDoesNotAcceptIsRefused() throws Exception {
        // openScanner(1, 0, ...) gives list 1 and traffic 0, the same config the launcher path
        // gets from the server.
        QrScannerGeneralRegisterActivity scanner = openScanner(1, 0, QUESTIONS);
        // Fails GURL's "v" pattern only on the host: otro.example instead of insumos.example.
        inFrontOfCamera = Launcher.qr("https://otro.example/entrega/K-2041");
        String refused = scanner.getString(R.string.authentic_qr_error);
        // Waits for the toast rather than an activity start, because a refused code starts
        // nothing.
        Launcher.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        // A refused code must also leave no item stored for g1.
        assertTrue(DatabaseProvider.getInstance(app).getDao().getRegisterItems("g1").isEmpty());
    }

    @Test
    public void aCodeScannedAgainOpensTheFormWithItsSavedAnswers() throws Exception {
        QrScannerGeneralRegisterActivity scanner = openScanner(0, 0, QUESTIONS);
        inFrontOfCamera = Launcher.qr(CODE);
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        Intent toForm = shadowOf(scanner).getNextStartedActivity();
        ExtraInfoGeneralActivity form = Robolectric.buildActivity(ExtraInfoGeneralActivity.class, toForm).setup().visible().get();
        fillForm(form);
        shadowOf(scanner).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The form's result alone has stored exactly one item, with no upload step run.
        assertEquals(1, DatabaseProvider.getInstance(app).getDao().getRegisterItems("g1").size());

        // The same code read again: the scanner sends the same Intent, and the form shows what was answered.
        ExtraInfoGeneralActivity again = Robolectric.buildActivity(ExtraInfoGeneralActivity.class, toForm).setup().visible().get();
        // The saved text answer and the saved option must come back filled in.
        assertEquals("Luis Mora", firstOf(again.getWindow().getDecorView(), EditText.class).getText().toString());
        assertTrue(firstOf(again.getWindow().getDecorView(), RadioButton.class).isChecked());
    }

    @Test
    public void inTrafficModeTheScannerKeepsReadingAndItsListButtonShowsTheTrafficList() throws Exception {
        // Traffic mode with no questions: the code is stored at once, with no form, and the
        // scanner keeps reading.
        QrScannerGeneralRegisterActivity scanner = openScanner(1, 1, "[]");
        inFrontOfCamera = Launcher.qr(CODE);
        // In traffic mode nothing is started, so the stored item is the signal to wait for.
        Launcher.await(() -> !DatabaseProvider.getInstance(app).getDao().getRegisterItems("g1").isEmpty());
        inFrontOfCamera = null;
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.floatingListButton).performClick();
        Intent toTraffic = shadowOf(scanner).getNextStartedActivity();
        assertEquals(TrafficGeneralListActivity.class.getName(), toTraffic.getComponent().getClassName());
        TrafficGeneralListActivity traffic = Robolectric.buildActivity(TrafficGeneralListActivity.class, toTraffic).setup().visible().get();
        // Lets the traffic list load its rows before its texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(traffic.getWindow().getDecorView()).contains("K-2041"));
    }

    @Test
    public void aTickCancelledInAMultipleChoiceIsNotSentWhenItIsConfirmedAgain() throws Exception {
        QrScannerGeneralRegisterActivity scanner = openScanner(0, 0, FamilyForms.MULTIPLE_CHOICE);
        inFrontOfCamera = Launcher.qr(CODE);
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        ExtraInfoGeneralActivity form = Robolectric.buildActivity(ExtraInfoGeneralActivity.class, shadowOf(scanner).getNextStartedActivity()).setup().visible().get();
        // Works on the fields of question 2 in the form. The helper's cancelled tick must not
        // reach the result.
        FamilyForms.chooseSecondWithACancelledTick(FamilyForms.fields(form, 2, new ArrayList<>()).get(0));
        form.findViewById(R.id.toolbar_accept).performClick();
        // Only the second choice, 22, may be sent for question 2; the ticked and then cancelled
        // option is absent.
        assertEquals("[{\"id\":2,\"valor\":[22]}]", shadowOf(form).getResultIntent().getStringExtra("extra_info"));
    }

    /** The scanner as the list opens it (cont = items listed) for register g1 kept on the phone, with its preview ready. */
    private QrScannerGeneralRegisterActivity openScanner(int list, int traffic, String questions) throws Exception {
        RegisterModel register = new RegisterModel();
        register.id = "g1";
        register.title = "Entrega de insumos";
        register.type = 2;
        register.questions = questions;
        register.config.gurl = GURL;
        register.config.list = list;
        register.config.traffic = traffic;
        DatabaseProvider.getInstance(app).getDao().insertRegister(register);
        Intent intent = new Intent(app, QrScannerGeneralRegisterActivity.class).putExtra("registerModelId", "g1").putExtra("cont", 0);
        QrScannerGeneralRegisterActivity scanner = Robolectric.buildActivity(QrScannerGeneralRegisterActivity.class, intent).setup().visible().get();
        Launcher.cameraReady(scanner);
        return scanner;
    }

    /** Answers the form (the text and the first option) and accepts it. */
    private static void fillForm(Activity form) {
        firstOf(form.getWindow().getDecorView(), EditText.class).setText("Luis Mora");
        firstOf(form.getWindow().getDecorView(), RadioButton.class).performClick();
        form.findViewById(R.id.toolbar_accept).performClick();
        assertTrue(form.isFinishing());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(view, texts);
        return texts;
    }

    /**
     * Searches depth first in pre-order, testing a view before its children, and returns null when
     * no view of the type is found.
     */
    private static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
