/*
 * Drives family-register screens end to end under Robolectric: a local BackendServer provides
 * users and registers, one shared frame source shows QR cards to every camera, and the activities
 * are built by hand. The helper start plays the system's part. It ends the screens that finished
 * and pauses the ones left underneath, keeping their controllers in open and under so that
 * tearDown can finish them in the right lifecycle order. Results between screens are handed back
 * by hand with receiveResult. The tests then check the local database through dao and the uploads
 * through FamilyForms.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.EditText;
import android.widget.TextView;

import com.google.mlkit.vision.demo.CameraSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoJefeItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoJefeQrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoQRActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoRegisterItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoTwoSelectQRActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.ExtraInfoAnidadoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.InfoAnidadoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.AddMenor;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.Familia;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.FamiliaQR;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.FamiliaRegisterItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.registroFamilias.FamiliaSelectQR;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/** Family registers whose heads are read first: the family register (id familia) and nested registers (idp). */
@RunWith(RobolectricTestRunner.class)
public class FamilyHeadsTest {
    /**
     * The tests expect HEAD to read as cedula V12345678 and MEMBER as V9876543, the numbers of
     * users 12345678 and 9876543 added in setUp.
     */
    private static final String HEAD = "https://carnetdelapatria.gob.ve/qr/c/0001/V12345678";
    private static final String MEMBER = "https://carnetdelapatria.gob.ve/qr/c/0001/V9876543";

    private BackendServer server;
    private Application app;
    private DatabaseHelper dao;
    /**
     * The lambda set in setUp reads this field whenever a camera asks for a frame. Volatile makes
     * a write from the test thread visible to whichever thread asks.
     */
    private volatile Bitmap inFrontOfCamera;
    /**
     * Controllers of screens started and not yet paused. Each call to start empties this list, and
     * tearDown pauses, stops and destroys whatever is left.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * Controllers that start paused when a newer screen covered them. tearDown only stops and
     * destroys these, because the pause has already been done.
     */
    private final List<ActivityController<?>> under = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        // These users provide the names the app shows. aMemberScannedAsAHead expects the names
        // Jose Rivas and Luis Rivas in its dialog text.
        server.addUser("11111111", "", "Ana Perez", "ana@example.com", "");
        server.addUser("12345678", "", "Jose Rivas", "jose@example.com", "");
        server.addUser("9876543", "", "Luis Rivas", "luis@example.com", "");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Every camera in every screen draws from this one field. Setting inFrontOfCamera is how a
        // test shows a card, and null shows none.
        CameraSource.setFrameSource(() -> inFrontOfCamera);
        // The signed-in user is set and saved before the launcher runs in any test.
        AppSession.getInstance().user.id = "11111111";
        AppSession.getInstance().user.name = "Ana Perez";
        AppSession.getInstance().save();
    }

    @After
    public void tearDown() {
        // The frame is cleared and the source detached before the screens are destroyed, so no
        // camera is handed this test's card after the test ends.
        inFrontOfCamera = null;
        CameraSource.setFrameSource(null);
        for (ActivityController<?> c : open) {
            c.pause().stop().destroy();
        }
        for (ActivityController<?> c : under) {
            c.stop().destroy();
        }
        server.stop();
    }

    /**
     * Starts a screen as the system does, after ending those that finished (the scanner that
     * closed) and pausing those that stay under it (a scanner's camera stops).
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The loop runs over a copy because it removes entries from open. Removing from the
        // ArrayList being iterated would throw ConcurrentModificationException.
        for (ActivityController<?> c : new ArrayList<>(open)) {
            // A finishing screen is ended fully; any other is paused and moved to under. After the
            // loop open is empty, so the new screen is the only resumed one.
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
            } else {
                under.add(c.pause());
            }
            open.remove(c);
        }
        // Fails the test if the intent names a different screen from the one the caller expects to
        // start.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and visible attaches its
        // window so that its views can be clicked.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        open.add(c);
        return c.get();
    }

    /**
     * The family register (id "familia"): its card opens the intro, the list of heads opens the
     * head's scan, a confirmed head gets its members; a member scanned twice is refused; a child
     * without an ID card joins through AddMenor.
     */
    @Test
    public void familiaRegisterKeepsHeadMemberAndChildAndRefusesTheMemberTwice() throws Exception {
        // Config ccq is set to 3 for the familia register.
        server.addRegister("familia", "Registro familiar", "Jefes y familiares", 2, "[]");
        server.setRegisterConfig("familia", "ccq", 3);
        // tapRegisterCard returns the intent the card starts. dao is fetched only after the
        // launcher has run.
        Intent card = Launcher.tapRegisterCard(Launcher.launch(null).get(), "familia", "Registro familiar");
        dao = DatabaseProvider.getInstance(app).getDao();
        Familia intro = start(Familia.class, card);
        intro.findViewById(R.id.button_continue).performClick();
        FamiliaRegisterItemListActivity heads = start(FamiliaRegisterItemListActivity.class, shadowOf(intro).getNextStartedActivity());
        FamiliaQR headScan = start(FamiliaQR.class, shadowOf(heads).getNextStartedActivity());
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(headScan);
        // FamiliaQR asks for confirmation in a dialog before it stores the head, so the awaited
        // condition is that dialog showing.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Clearing the frame after the read keeps the head's card from reaching the members
        // scanner, which draws from the same frame source.
        inFrontOfCamera = null;
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t).performClick();
        assertNotNull(dao.findFamilyHead("familia", "V12345678"));
        Intent toMembers = shadowOf(headScan).getNextStartedActivity();
        assertEquals("V12345678", ((FamilyHead) toMembers.getSerializableExtra("jefeFamilia")).cedula);
        // The head scanner stays open under the members screen, so start moves it into under
        // instead of destroying it.
        assertFalse(headScan.isFinishing());

        FamiliaSelectQR members = start(FamiliaSelectQR.class, toMembers);
        // The scanner view is taken before scanning because it goes GONE once a card has been
        // handled. The awaits below treat that as the sign that a read is done.
        View scanner = members.findViewById(R.id.barcode_scanner_content);
        members.findViewById(R.id.button_continue_Mayor).performClick();
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(members);
        Launcher.await(() -> scanner.getVisibility() == View.GONE);
        List<FamilyMember> family = dao.getFamilyMembers("familia", "V12345678");
        assertEquals(1, family.size());
        assertEquals("V9876543", family.get(0).cedula);

        // The frame still shows the member's card, so reopening the scanner reads the same card
        // again. The refusal comes as the isInFamily toast, and the count stays at one.
        members.findViewById(R.id.floatingAddButton).performClick();
        Launcher.await(() -> scanner.getVisibility() == View.GONE);
        assertEquals(members.getString(R.string.isInFamily), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dao.getFamilyMembers("familia", "V12345678").size());

        // Menor starts AddMenor for a child without a card. Robolectric does not pass results
        // between hand-built controllers, so the result is forwarded below with receiveResult.
        members.findViewById(R.id.button_continue_Menor).performClick();
        Intent toChild = shadowOf(members).getNextStartedActivity();
        AddMenor child = start(AddMenor.class, toChild);
        ((EditText) child.findViewById(R.id.editText_cedula)).setText("12345678");
        // The typed 12345678 and birth order 2 from fillChildForm yield the expected child cedula
        // V12345678_2: the prefix V, the parent's number, then _2.
        FamilyRegisterTest.fillChildForm(child);
        shadowOf(members).receiveResult(toChild, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        // The test expects the child at index 0 of the list, ahead of the member read earlier.
        assertEquals("V12345678_2", dao.getFamilyMembers("familia", "V12345678").get(0).cedula);
        FamilyForms.assertHeadUploaded(app, server, 2, HEAD);
    }

    /**
     * Nested registers (config idp): the parent register's card reads the heads; a nested
     * register's card finds the head there and adds the head's members, each once.
     */
    @Test
    public void nestedRegisterAddsAMemberOnceToAHeadReadInTheParentRegister() throws Exception {
        // headsOfP1 registers p1 and n1 and returns the head list. The first screen that list
        // starts is the head scanner.
        AnidadoJefeItemListActivity heads = headsOfP1("[]");
        Intent toHeadScan = shadowOf(heads).getNextStartedActivity();
        AnidadoJefeQrScannerActivityRegister headScan = start(AnidadoJefeQrScannerActivityRegister.class, toHeadScan);
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(headScan);
        // This nested scanner shows no confirmation dialog; the awaited sign is the scanner
        // finishing itself.
        Launcher.await(headScan::isFinishing);
        inFrontOfCamera = null;
        // The head's row is looked up with p1 twice and its own cedula twice, the shape
        // findFamilyMember is given for a head read in p1.
        assertNotNull(dao.findFamilyMember("p1", "p1", "V12345678", "V12345678"));
        // The stored head comes back as a result: the head list stays open and lists it.
        shadowOf(heads).receiveResult(toHeadScan, shadowOf(headScan).getResultCode(), null);
        assertFalse(heads.isFinishing());

        // membersInN1 reads the same head card again through n1's screens, which find the head
        // already kept under p1.
        AnidadoTwoSelectQRActivity members = membersInN1();
        members.findViewById(R.id.button_continue_Mayor).performClick();
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(members);
        Launcher.await(() -> !dao.getFamilyMembers("n1", "V12345678").isEmpty());
        FamilyMember member = dao.getFamilyMembers("n1", "V12345678").get(0);
        assertEquals("V9876543", member.cedula);
        // parentId records p1, the register where the head was read, on the member kept in n1.
        assertEquals("p1", member.parentId);

        // The same card again: the member is already in this head's family.
        members.findViewById(R.id.floatingAddButton).performClick();
        Launcher.await(() -> members.getString(R.string.existe_otro_mismo_nivel).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(members.getString(R.string.existe_otro_mismo_nivel), ShadowToast.getTextOfLatestToast());
        // The refused read adds no row, so the count stays at one.
        assertEquals(1, dao.getFamilyMembers("n1", "V12345678").size());
        FamilyForms.assertHeadUploaded(app, server, 2, HEAD);
    }

    /** The nested register's card (n1, under p1), the member list, the head's card read: the members. */
    private AnidadoTwoSelectQRActivity membersInN1() throws Exception {
        // The card is tapped on a fresh launcher screen; n1's intro, list and head read then
        // follow in the order the app starts them.
        InfoAnidadoActivity info = start(InfoAnidadoActivity.class,
                Launcher.tapRegisterCard(Launcher.launch(null).get(), "n1", "Ayudas familiares"));
        info.findViewById(R.id.button_continue).performClick();
        AnidadoRegisterItemListActivity list = start(AnidadoRegisterItemListActivity.class, shadowOf(info).getNextStartedActivity());
        AnidadoQRActivity headRead = start(AnidadoQRActivity.class, shadowOf(list).getNextStartedActivity());
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(headRead);
        // AnidadoQRActivity shows no dialog, so the awaited sign is the next screen it starts.
        // peek leaves that intent in place for the get on the last line.
        Launcher.await(() -> shadowOf(headRead).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        return start(AnidadoTwoSelectQRActivity.class, shadowOf(headRead).getNextStartedActivity());
    }

    /**
     * Uses an empty config e, so the register's config adds no questions.
     */
    private AnidadoJefeItemListActivity headsOfP1(String questions) throws Exception {
        return headsOfP1(questions, "");
    }

    /** The head scanner the list opens, once it has read the head's card and started the next screen. */
    private AnidadoJefeQrScannerActivityRegister headScanned(AnidadoJefeItemListActivity heads) throws Exception {
        // The list's pending intent must be the head scanner; start asserts this.
        AnidadoJefeQrScannerActivityRegister headScan = start(AnidadoJefeQrScannerActivityRegister.class, shadowOf(heads).getNextStartedActivity());
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(headScan);
        // As in membersInN1, peek keeps the started intent so that callers can still get it from
        // headScan.
        Launcher.await(() -> shadowOf(headScan).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        return headScan;
    }

    /** Registers p1 (its config's questions extraText) and n1 nested under it, both with these questions; p1's card, its intro: the list of heads. */
    private AnidadoJefeItemListActivity headsOfP1(String questions, String extraText) throws Exception {
        // Both registers receive the same questions string. Config idp points p1 at itself and n1
        // at p1, which makes n1 nested under p1.
        server.addRegister("p1", "Jefes de familia", "Registro de jefes", 2, questions);
        server.setRegisterConfig("p1", "idp", "p1");
        // Config e carries extraText, which theHeadsFormGetsTheQuestionsOfTheRegistersConfig
        // expects to reach the head's form unchanged.
        server.setRegisterConfig("p1", "e", extraText);
        server.addRegister("n1", "Ayudas familiares", "Familiares de cada jefe", 2, questions);
        server.setRegisterConfig("n1", "idp", "p1");
        InfoAnidadoActivity info = start(InfoAnidadoActivity.class,
                Launcher.tapRegisterCard(Launcher.launch(null).get(), "p1", "Jefes de familia"));
        dao = DatabaseProvider.getInstance(app).getDao();
        info.findViewById(R.id.button_continue).performClick();
        return start(AnidadoJefeItemListActivity.class, shadowOf(info).getNextStartedActivity());
    }

    /** A register whose questions are its config's (config e, short keys): the head's form gets them, marked as such. */
    @Test
    public void theHeadsFormGetsTheQuestionsOfTheRegistersConfig() throws Exception {
        String extraText = "[{\"id\":90,\"p\":\"Recibido por\",\"d\":\"\",\"t\":3,\"o\":1}]";
        AnidadoJefeItemListActivity heads = headsOfP1("[]", extraText);
        AnidadoJefeQrScannerActivityRegister headScan = headScanned(heads);
        Intent toForm = shadowOf(headScan).getNextStartedActivity();
        assertEquals(extraText, toForm.getStringExtra("questions"));
        // The default of 1 makes the assert fail if the extra is missing; the form must be told
        // is_questions 0.
        assertEquals(0, toForm.getIntExtra("is_questions", 1));
    }

    /** Nested registers with questions: the answers of a head and of a member go through the form, are kept and uploaded. */
    @Test
    public void nestedAnswersOfHeadAndMemberGoThroughTheFormAndAreKeptAndUploaded() throws Exception {
        // With FamilyForms.QUESTIONS as the register's questions, the head scanner opens a form
        // instead of finishing right after the read.
        AnidadoJefeItemListActivity heads = headsOfP1(FamilyForms.QUESTIONS);
        AnidadoJefeQrScannerActivityRegister headScan = headScanned(heads);
        Intent toForm = shadowOf(headScan).getNextStartedActivity();
        ExtraInfoAnidadoActivity form = start(ExtraInfoAnidadoActivity.class, toForm);
        FamilyForms.answer(form);
        // After the form's result is forwarded, the head scanner sets its own result, and the test
        // expects RESULT_OK.
        shadowOf(headScan).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(headScan).getResultCode());
        // The head's answers are kept in the extraInfo of its row in p1.
        FamilyForms.assertAnswered(dao.findFamilyMember("p1", "p1", "V12345678", "V12345678").extraInfo);

        AnidadoTwoSelectQRActivity members = membersInN1();
        members.findViewById(R.id.button_continue_Mayor).performClick();
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(members);
        // With questions, a member read starts a form; the awaited sign is that started intent.
        Launcher.await(() -> shadowOf(members).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        Intent toMemberForm = shadowOf(members).getNextStartedActivity();
        ExtraInfoAnidadoActivity memberForm = start(ExtraInfoAnidadoActivity.class, toMemberForm);
        FamilyForms.answer(memberForm);
        shadowOf(members).receiveResult(toMemberForm, Activity.RESULT_OK, shadowOf(memberForm).getResultIntent());
        FamilyForms.assertAnswered(dao.findFamilyMember("n1", "V12345678", "V9876543").extraInfo);

        // Each of the two uploaded entries must carry the answers in datos.
        for (Map<String, String> sent : FamilyForms.uploaded(app, server, 2)) {
            FamilyForms.assertAnswered(sent.get("datos"));
        }
    }

    /**
     * Nested registers with questions: a cedula typed in the head's and in the members' manual
     * entry comes back to that screen, which goes on to the nested form with it (the head is kept).
     */
    @Test
    public void aCedulaTypedForAHeadOrAMemberComesBackToItsScreen() throws Exception {
        AnidadoJefeItemListActivity heads = headsOfP1(FamilyForms.QUESTIONS);
        AnidadoJefeQrScannerActivityRegister headScan = start(AnidadoJefeQrScannerActivityRegister.class, shadowOf(heads).getNextStartedActivity());
        // typed returns the form intent the head scanner starts after the manual entry's result.
        Intent toForm = typed(headScan, "12345678");
        assertEquals("V12345678", toForm.getStringExtra("cedula"));
        ExtraInfoAnidadoActivity form = start(ExtraInfoAnidadoActivity.class, toForm);
        FamilyForms.answer(form);
        shadowOf(headScan).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The head is kept in p1 after the form is answered, as it is after a scanned card.
        assertNotNull(dao.findFamilyMember("p1", "p1", "V12345678", "V12345678"));

        AnidadoTwoSelectQRActivity members = membersInN1();
        // A typed 9876543 comes back as V09876543, padded to eight digits, whereas the scanned
        // MEMBER card reads V9876543.
        assertEquals("V09876543", typed(members, "9876543").getStringExtra("cedula2"));
    }

    /** The screen's manual entry: the number typed and its name confirmed; what the screen opens with the result. */
    private Intent typed(Activity screen, String number) throws Exception {
        // The switch starts the manual entry screen instead of reading with the camera.
        screen.findViewById(R.id.switch_scanner_manual).performClick();
        Intent toManual = shadowOf(screen).getNextStartedActivity();
        AnidadoScannerManualActivity manual = start(AnidadoScannerManualActivity.class, toManual);
        ((EditText) manual.findViewById(R.id.editText_cedula)).setText(number);
        // The dialog shown before accepting is kept, so the await below skips it and waits for a
        // new one.
        Dialog before = ShadowDialog.getLatestDialog();
        manual.findViewById(R.id.toolbar_accept).performClick();
        // A progress dialog shows while the name is looked up; the confirm dialog follows it.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t).performClick();
        // The manual screen only returns a result and starts nothing itself; the calling screen
        // goes on to the form.
        assertTrue(manual.isFinishing());
        assertNull(shadowOf(manual).getNextStartedActivity());
        // The manual screen's result code and intent are forwarded unchanged to the screen that
        // opened it.
        shadowOf(screen).receiveResult(toManual, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Both callers expect the nested form as the next screen.
        assertEquals(ExtraInfoAnidadoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A member's card read as a head's names its family, also once the member's name is kept and the head's is not. */
    @Test
    public void aMemberScannedAsAHeadIsToldOfItsFamily() throws Exception {
        // The register and two family rows go straight into the local database, with no server
        // register. Jose's own row and Luis's row both name V12345678 as head.
        dao = DatabaseProvider.getInstance(app).getDao();
        RegisterModel register = new RegisterModel();
        register.id = "familia";
        register.title = "Registro familiar";
        register.type = 2;
        dao.insertRegister(register);
        dao.insertFamilyMember(person("V12345678", "Jose Rivas"));
        dao.insertFamilyMember(person("V9876543", "Luis Rivas"));
        FamiliaQR headScan = start(FamiliaQR.class,
                new Intent(app, FamiliaQR.class).putExtra("registerModelId", "familia"));
        // The member's card is shown to a head scanner.
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(headScan);
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        inFrontOfCamera = null;
        String told = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_message)).getText().toString();
        // The message must name the head as dialogoFamiliaJ1, then Jose Rivas, then V12345678 in
        // parentheses. told is passed as the assert message so a failure shows it.
        assertTrue(told, told.contains(headScan.getString(R.string.dialogoFamiliaJ1) + " Jose Rivas (V12345678)"));
        // Cancel ends the scanner without storing a head for the member.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel_t).performClick();
        assertTrue(headScan.isFinishing());
        assertNull(dao.findFamilyHead("familia", "V9876543"));

        // Read again once the member's name is kept (the head's name never was): both are named.
        Launcher.await(() -> dao.findNameRecord("V9876543") != null);
        // A new scanner is opened for the second read. The first dialog is kept so that the await
        // takes only a newly shown one.
        FamiliaQR again = start(FamiliaQR.class, new Intent(app, FamiliaQR.class).putExtra("registerModelId", "familia"));
        Dialog first = ShadowDialog.getLatestDialog();
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(again);
        Launcher.await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        told = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_message)).getText().toString();
        // Once the member's name record exists, the message also starts with Luis Rivas (V9876543)
        // before the head's part.
        assertTrue(told, told.contains("Luis Rivas (V9876543) " + again.getString(R.string.dialogoFamiliaJ1) + " Jose Rivas (V12345678)"));
    }

    /** A row of Jose Rivas's family in the family register (the head's own row has his cedula). */
    private static FamilyMember person(String cedula, String name) {
        // The row is placed in register familia under head V12345678, Jose Rivas. Only the cedula
        // and the name vary between calls.
        FamilyMember m = new FamilyMember();
        m.registerId = "familia";
        m.cedula = cedula;
        m.name = name;
        m.headCedula = "V12345678";
        m.headName = "Jose Rivas";
        return m;
    }
}
