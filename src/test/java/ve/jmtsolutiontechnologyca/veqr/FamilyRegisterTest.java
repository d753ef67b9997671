/*
 * Runs the two-card family register f1 (config ccq) from the launcher through its intro, list,
 * head scan and members screen. It also covers the nested and validation screens for a child
 * without an ID card. Camera frames come from one shared field, screens are built by hand through
 * start, and each screen's result is forwarded by hand with receiveResult. The tests check rows
 * kept through dao and the uploads through FamilyForms. fillChildForm is shared with
 * FamilyHeadsTest.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AddNoCeduladoAnidado;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.AnidadoTwoSelectQRActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.anidado.ExtraInfoAnidadoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.AddNoCeduladoCCQ;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqQRActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqRegisterItemListActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.CcqTwoSelectQRActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.ExtraInfoCCQActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.dosQRCCQ.InfoCCQActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.AddMenorValidacion;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyHead;
import ve.jmtsolutiontechnologyca.veqr.model.FamilyMember;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/** Family registers (2 QR): the head's card, then the members', kept locally and uploaded; a child without an ID card. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRegisterTest {
    /**
     * The tests expect HEAD to read as V12345678 and MEMBER as V9876543, which match users added
     * in setUp.
     */
    private static final String HEAD = "https://carnetdelapatria.gob.ve/qr/c/0001/V12345678";
    private static final String MEMBER = "https://carnetdelapatria.gob.ve/qr/c/0001/V9876543";

    private BackendServer server;
    private Application app;
    private DatabaseHelper dao;
    /**
     * The frame-source lambda reads this on whatever thread asks for a frame. Volatile makes the
     * test thread's writes visible there.
     */
    private volatile Bitmap inFrontOfCamera;
    /**
     * Unlike FamilyHeadsTest, a screen left under another stays here unpaused. It is paused only
     * in tearDown, or ended once it is finishing.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("11111111", "", "Ana Perez", "ana@example.com", "");
        server.addUser("12345678", "", "Jose Rivas", "jose@example.com", "");
        server.addUser("9876543", "", "Luis Rivas", "luis@example.com", "");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraSource.setFrameSource(() -> inFrontOfCamera);
        AppSession.getInstance().user.id = "11111111";
        AppSession.getInstance().user.name = "Ana Perez";
        AppSession.getInstance().save();
        // Every test gets f1 with ccq 1. headIsNoMemberOfItsFamilyAndFamilyStopsAtCcq relies on
        // that limit of one member.
        server.addRegister("f1", "Familias", "Familias de dos carnets", 2, "[]");
        server.setRegisterConfig("f1", "ccq", 1);
    }

    @After
    public void tearDown() {
        inFrontOfCamera = null;
        CameraSource.setFrameSource(null);
        // The pause comes before stop and destroy, following the order an activity's lifecycle
        // goes through.
        for (ActivityController<?> c : open) {
            c.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts a screen as the system does, after ending those that finished (the scanner that closed). */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The loop runs over a copy because finishing controllers are removed from open inside it.
        for (ActivityController<?> c : new ArrayList<>(open)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                open.remove(c);
            }
        }
        // Fails the test if the intent starts a screen other than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup brings the screen to resumed, and visible attaches its window so clicks reach its
        // views.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        open.add(c);
        return c.get();
    }

    /** The register's card (config.ccq) opens its intro, then its family list, the head's card, a member's. */
    private CcqTwoSelectQRActivity registerHead() throws Exception {
        // The intent the head scanner starts must carry the head as a FamilyHead extra.
        Intent toMembers = shadowOf(scanHead()).getNextStartedActivity();
        assertEquals("V12345678", ((FamilyHead) toMembers.getSerializableExtra("jefeFamilia")).cedula);
        // The head is stored by the time the scanner starts the members screen.
        assertNotNull(dao.findFamilyHead("f1", "V12345678"));
        return start(CcqTwoSelectQRActivity.class, toMembers);
    }

    /** Launcher, the register's card, its intro and family list, the head's card read: the head's scan screen. */
    private CcqQRActivity scanHead() throws Exception {
        Intent card = Launcher.tapRegisterCard(Launcher.launch(null).get(), "f1", "Familias");
        // dao is fetched only after the launcher has run.
        dao = DatabaseProvider.getInstance(app).getDao();
        InfoCCQActivity info = start(InfoCCQActivity.class, card);
        info.findViewById(R.id.button_continue).performClick();
        CcqRegisterItemListActivity list = start(CcqRegisterItemListActivity.class, shadowOf(info).getNextStartedActivity());
        CcqQRActivity headScan = start(CcqQRActivity.class, shadowOf(list).getNextStartedActivity());
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(headScan);
        // The CCQ head scan shows no dialog, so the awaited sign is the next started intent. peek
        // leaves that intent for the caller to take.
        Launcher.await(() -> shadowOf(headScan).peekNextStartedActivity() != null);
        // Clearing the frame keeps the head's card from reaching the next screen's camera.
        inFrontOfCamera = null;
        return headScan;
    }

    /**
     * A register with questions for heads ("p") and members ("h"): each one's answers go through
     * the form, are kept with the family and uploaded.
     */
    @Test
    public void answersOfHeadAndMemberGoThroughTheFormAndAreKeptAndUploaded() throws Exception {
        String questions = FamilyForms.QUESTIONS;
        // f1 is registered again, this time with a questions object: "p" for heads and "h" for
        // members, both FamilyForms.QUESTIONS. ccq is set again.
        server.addRegister("f1", "Familias", "Familias de dos carnets", 2, "{\"p\":" + questions + ",\"h\":" + questions + "}");
        server.setRegisterConfig("f1", "ccq", 1);
        CcqQRActivity headScan = scanHead();
        Intent toForm = shadowOf(headScan).getNextStartedActivity();
        ExtraInfoCCQActivity form = start(ExtraInfoCCQActivity.class, toForm);
        FamilyForms.answer(form);
        // Once the form's result is forwarded, the head scanner starts the members screen, whose
        // intent is taken below.
        shadowOf(headScan).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        FamilyForms.assertAnswered(dao.findFamilyMember("f1", "V12345678", "V12345678").extraInfo);

        // The head scanner stays in open, unpaused, since it is not finishing.
        CcqTwoSelectQRActivity members = start(CcqTwoSelectQRActivity.class, shadowOf(headScan).getNextStartedActivity());
        members.findViewById(R.id.button_continue_Mayor).performClick();
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(members);
        Launcher.await(() -> shadowOf(members).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        Intent toMemberForm = shadowOf(members).getNextStartedActivity();
        ExtraInfoCCQActivity memberForm = start(ExtraInfoCCQActivity.class, toMemberForm);
        FamilyForms.answer(memberForm);
        shadowOf(members).receiveResult(toMemberForm, Activity.RESULT_OK, shadowOf(memberForm).getResultIntent());
        // The member's answers are kept on its row, found by register, head cedula and member
        // cedula.
        FamilyForms.assertAnswered(dao.findFamilyMember("f1", "V12345678", "V9876543").extraInfo);
        for (Map<String, String> sent : FamilyForms.uploaded(app, server, 2)) {
            FamilyForms.assertAnswered(sent.get("datos"));
            // Each uploaded entry's datos links it to the head through "cj".
            assertTrue(sent.get("datos"), sent.get("datos").contains("\"cj\":\"V12345678\""));
        }
    }

    @Test
    public void headThenMemberAreKeptAsOneFamilyAndUploaded() throws Exception {
        CcqTwoSelectQRActivity members = registerHead();
        members.findViewById(R.id.button_continue_Mayor).performClick();
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.cameraReady(members);
        // The awaited sign is the member row appearing under the head.
        Launcher.await(() -> !dao.getFamilyMembers("f1", "V12345678").isEmpty());
        assertEquals("V9876543", dao.getFamilyMembers("f1", "V12345678").get(0).cedula);

        List<String> sent = new ArrayList<>();
        // Two uploads are expected, one for the head and one for the member. Their cedulas are
        // collected and checked together, so their order does not matter.
        for (Map<String, String> p : FamilyForms.uploaded(app, server, 2)) {
            assertEquals("f1", p.get("id"));
            assertTrue(p.get("datos"), p.get("datos").contains("\"cj\":\"V12345678\""));
            sent.add(p.get("cedula"));
        }
        assertTrue(sent.toString(), sent.contains("V12345678") && sent.contains("V9876543"));
        FamilyForms.assertHeadUploaded(app, server, 2, HEAD);
    }

    /** The head's own card adds no member, and a family is full at config.ccq members. */
    @Test
    public void headIsNoMemberOfItsFamilyAndFamilyStopsAtCcq() throws Exception {
        CcqTwoSelectQRActivity members = registerHead();
        View scanner = members.findViewById(R.id.barcode_scanner_content);
        members.findViewById(R.id.button_continue_Mayor).performClick();
        // The head's own card is shown to the members scanner. The scanner goes GONE, but no
        // member is added.
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(members);
        Launcher.await(() -> scanner.getVisibility() == View.GONE);
        inFrontOfCamera = null;
        assertTrue(dao.getFamilyMembers("f1", "V12345678").isEmpty());

        members.findViewById(R.id.floatingAddButton).performClick();
        // The floating button reopens the scanner at once. The camera keeps running, so only the
        // frame is swapped below and cameraReady is not called again.
        assertEquals(View.VISIBLE, scanner.getVisibility());
        inFrontOfCamera = Launcher.qr(MEMBER);
        Launcher.await(() -> scanner.getVisibility() == View.GONE);
        assertEquals(1, dao.getFamilyMembers("f1", "V12345678").size());

        // With ccq 1 and one member, the family is full. Menor shows not_more_scanner and starts
        // nothing.
        members.findViewById(R.id.button_continue_Menor).performClick();
        assertEquals(members.getString(R.string.not_more_scanner), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(members).getNextStartedActivity());
    }

    /** A child without an ID card joins the family under the parent's number and its birth order. */
    @Test
    public void childWithoutCardJoinsUnderTheParentsNumber() throws Exception {
        CcqTwoSelectQRActivity members = registerHead();
        members.findViewById(R.id.button_continue_Menor).performClick();
        Intent toChild = shadowOf(members).getNextStartedActivity();
        // The members screen passes the head's cedula to the child screen as cedula_padre.
        assertEquals("V12345678", toChild.getStringExtra("cedula_padre"));
        AddNoCeduladoCCQ child = start(AddNoCeduladoCCQ.class, toChild);
        ((EditText) child.findViewById(R.id.editText_cedula)).setText("12345678");
        fillChildForm(child);
        // The child screen finishes itself once the confirm dialog is accepted.
        assertTrue(child.isFinishing());

        shadowOf(members).receiveResult(toChild, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        List<FamilyMember> family = dao.getFamilyMembers("f1", "V12345678");
        assertEquals(1, family.size());
        // V12345678_2 comes from the typed 12345678 with prefix V and birth order 2 from
        // fillChildForm. The child's extraInfo repeats it under "cr".
        assertEquals("V12345678_2", family.get(0).cedula);
        assertEquals("Pedro Rivas", family.get(0).name);
        assertTrue(family.get(0).extraInfo, family.get(0).extraInfo.contains("\"cr\":\"V12345678_2\""));
    }

    /** A nested register with questions: a child without an ID card answers the form; the answers stay with the child and are uploaded. */
    @Test
    public void nestedChildWithoutCardAnswersTheFormAndIsKeptAndUploaded() throws Exception {
        server.addRegister("n1", "Ayudas familiares", "Familiares de cada jefe", 2, FamilyForms.QUESTIONS);
        server.setRegisterConfig("n1", "idp", "p1");
        // The card's intent is not used. The members screen is started directly with a FamilyHead
        // that holds only a cedula, so no head is read.
        Launcher.tapRegisterCard(Launcher.launch(null).get(), "n1", "Ayudas familiares");
        dao = DatabaseProvider.getInstance(app).getDao();
        FamilyHead head = new FamilyHead();
        head.cedula = "V12345678";
        AnidadoTwoSelectQRActivity members = start(AnidadoTwoSelectQRActivity.class,
                new Intent(app, AnidadoTwoSelectQRActivity.class).putExtra("registerModelId", "n1").putExtra("jefeFamilia", head));
        members.findViewById(R.id.button_continue_Menor).performClick();
        Intent toChild = shadowOf(members).getNextStartedActivity();
        AddNoCeduladoAnidado child = start(AddNoCeduladoAnidado.class, toChild);
        ((EditText) child.findViewById(R.id.editText_cedula)).setText("12345678");
        fillChildForm(child);
        // With questions, the child screen opens the nested form before it returns.
        Intent toForm = shadowOf(child).getNextStartedActivity();
        ExtraInfoAnidadoActivity form = start(ExtraInfoAnidadoActivity.class, toForm);
        FamilyForms.answer(form);
        // The results go back in order: first the form's to the child screen, then the child's to
        // the members screen.
        shadowOf(child).receiveResult(toForm, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        shadowOf(members).receiveResult(toChild, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        FamilyMember kept = dao.findFamilyMember("n1", "V12345678", "V12345678_2");
        assertEquals("Pedro Rivas", kept.name);
        FamilyForms.assertAnswered(kept.extraInfo);
        assertTrue(kept.extraInfo, kept.extraInfo.contains("\"cr\":\"V12345678_2\""));
        // Exactly one upload is expected, the child's, and its datos must hold the answers.
        FamilyForms.assertAnswered(FamilyForms.uploaded(app, server, 1).get(0).get("datos"));
    }

    /** Fills the child form (name, sex, birth date, birth order 2) and confirms it. */
    static void fillChildForm(Activity child) {
        ((EditText) child.findViewById(R.id.edt_nombre)).setText("Pedro Rivas");
        ((EditText) child.findViewById(R.id.edtNumeroHijo)).setText("2");
        // The sex field opens a list dialog, and its first item is picked.
        child.findViewById(R.id.edtSexo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        child.findViewById(R.id.llyCalendar).performClick();
        // Idling the main looper lets the date dialog the click opens be shown before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes the month zero-based.
        date.updateDate(2015, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the date-set callback run before the form is accepted.
        ShadowLooper.idleMainLooper();
        child.findViewById(R.id.toolbar_accept).performClick();
        // Accepting the form opens a confirm dialog, and accepting that dialog completes the
        // child.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_accept_t).performClick();
    }

    /**
     * A register with config pm asks whether the card's holder or a child without an ID card is
     * registered; the child is kept under the holder's number and its birth order.
     */
    @Test
    public void childWithoutCardIsRegisteredUnderTheHoldersCard() throws Exception {
        // m1 is a type 0 register with config pm set to 1.
        server.addRegister("m1", "Censo infantil", "Ninos y ninas", 0, "[]");
        server.setRegisterConfig("m1", "pm", 1);
        Launcher.tapRegisterCard(Launcher.launch(null).get(), "m1", "Censo infantil");
        dao = DatabaseProvider.getInstance(app).getDao();
        // The scanner is started directly with cont 0 instead of going through the card's screens.
        QrScannerActivityRegister scanner = start(QrScannerActivityRegister.class,
                new Intent(app, QrScannerActivityRegister.class).putExtra("registerModelId", "m1").putExtra("cont", 0));
        inFrontOfCamera = Launcher.qr(HEAD);
        Launcher.cameraReady(scanner);
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        inFrontOfCamera = null;
        // Cancel in the dialog picks the child instead of the card's holder, and the scanner then
        // starts AddMenorValidacion.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel_t).performClick();
        Intent toChild = shadowOf(scanner).getNextStartedActivity();
        AddMenorValidacion child = start(AddMenorValidacion.class, toChild);
        fillChildForm(child);
        // The child screen's result code must be 955, and the same code is forwarded to the
        // scanner.
        assertEquals(955, shadowOf(child).getResultCode());

        shadowOf(scanner).receiveResult(toChild, 955, shadowOf(child).getResultIntent());
        List<RegisterItem2> items = dao.getRegisterItems("m1");
        assertEquals(1, items.size());
        // The child is kept as a register item with V12345678_2, from the holder's card number and
        // birth order 2.
        assertEquals("V12345678_2", items.get(0).cedula);
        assertEquals("Pedro Rivas", items.get(0).name);
    }
}
