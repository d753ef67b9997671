/*
 * Tests the phone validations that the register scan screen opens. Depending on the register, a
 * scan leads to ValidateRegisterPhone or DeclaracionJurada and then to CodigoConfirm, where the
 * code the server recorded for a phone is typed in. ScreenChain signs in before each test and
 * keeps track of the screens it opens. After each test they are closed, the camera frame source is
 * cleared and the server is stopped. A register is either added at the server and reached from the
 * start screens, or stored straight into the local database the way a sync would store it.
 * ScreenChain.returnResult hands a screen's result to the screen that opened it, and
 * CameraSource.setFrameSource sets the bitmap the scanner reads next.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.google.mlkit.vision.demo.CameraSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.BonosList;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.CodigoConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.DeclaracionJurada;
import ve.jmtsolutiontechnologyca.veqr.activities.validation.ValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/**
 * The phone validations of the validation/ screens (issue 16), which the scan screen opens by the
 * register's id (bono_transferir, validar_telefono_usuario, relaciones_familiares,
 * declaracion_jurada): ValidateRegisterPhone or DeclaracionJurada, then CodigoConfirm.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPhoneValidationTest {
    /**
     * The holder's card used at sign-in; the number at its end is the holder's id, written
     * "V20111222" or "20111222" in the checks below.
     */
    private static final String CARD = "http://qr.anc.gob.ve/c/20111222";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the screens it opens so closeAll can finish them after each test.
     */
    private final ScreenChain chain = new ScreenChain();
    private BackendServer server;

    @Before
    public void signIn() throws Exception {
        server = ScreenChain.signIn(app, CARD);
    }

    @After
    public void stop() {
        chain.closeAll();
        // Clears the frame source so a bitmap set in one test is not read in the next.
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void pendingBonosOpenOnceTheHoldersMainPhoneIsConfirmed() throws Exception {
        String id = app.getString(R.string.bono_transferir);
        // Adds the register with an empty question list, then two pending bonos for the holder, so
        // the list below has two entries.
        server.addRegister(id, "Transferir bono", "Bonos pendientes", 2, "[]");
        server.addPendingBono("20111222", "Bono Hogares", "1500");
        server.addPendingBono("20111222", "Bono Escolar", "800");
        // Reaches the scan screen through the start screens, using the register's id and title.
        Activity scan = chain.startScanner(chain.scanScreenFromTheStart(id, "Transferir bono"));
        Activity phoneScreen = chain.next(scan, ValidateRegisterPhone.class);
        ((EditText) phoneScreen.findViewById(R.id.editText_phone)).setText("04161112233");
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = chain.next(phoneScreen, CodigoConfirm.class);
        // The server records the code it sends to each phone.
        String code = server.lastCode("04161112233");
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(code);
        confirm.findViewById(R.id.button_continue).performClick();

        Launcher.await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent bonos = shadowOf(confirm).getNextStartedActivity();
        assertEquals(BonosList.class.getName(), bonos.getComponent().getClassName());
        // BonosList receives the person as JSON, the code that was entered, and the id with its
        // "V" prefix.
        assertEquals("Jose Rojas", new JSONObject(bonos.getStringExtra("json")).getString("nombres"));
        assertEquals(code, bonos.getStringExtra("c"));
        assertEquals("V20111222", bonos.getStringExtra("cedula"));

        // The list shows the person and both bonos; accepting closes it and CodigoConfirm with RESULT_OK.
        Activity list = chain.start(bonos);
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(list.getWindow().getDecorView(), texts);
        // Each bono is shown as "name: amount", for example "Bono Hogares: 1500".
        assertTrue(texts.toString(), texts.containsAll(List.of("Jose Rojas", "V20111222", "Bono Hogares: 1500", "Bono Escolar: 800")));
        list.findViewById(R.id.button_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Hands the list's RESULT_OK to CodigoConfirm, which then finishes with the same result.
        ScreenChain.returnResult(confirm, list);
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // Back in front, the scan screen reads the next card held up to it.
        Bitmap second = Launcher.qr("http://qr.anc.gob.ve/c/11222333");
        // Set before the scan screen comes back to the front, so the next frame it reads is the
        // second card.
        CameraSource.setFrameSource(() -> second);
        chain.backInFront(scan);
        Activity again = chain.next(scan, ValidateRegisterPhone.class);
        // The scanned content reaches the phone screen as the codebar extra.
        assertEquals("http://qr.anc.gob.ve/c/11222333", again.getIntent().getStringExtra("codebar"));
    }

    @Test
    public void aSecondValidatedPhoneIsAddedToThePersonsRecord() throws Exception {
        // Stores the register locally, together with a record for the holder that has one phone in
        // extraInfo.
        String id = store(R.string.validar_telefono_usuario);
        RegisterItem2 item = new RegisterItem2();
        item.registerId = id;
        item.cedula = "V20111222";
        item.carnet = CARD;
        item.name = "Jose Rojas";
        item.extraInfo = "{\"telefono\":\"04161112233\"}";
        item.date = "1700000000";
        item.type = 2;
        DatabaseProvider.getInstance(app).getDao().saveRegisterItem(item, 1);

        // The scan screen shows the phone on record and goes on to validate another.
        Activity scan = chain.startScanner(new Intent(app, QrScannerActivityRegister.class).putExtra("registerModelId", id));
        // Before moving on, the scan screen shows a dialog with the phone already on record.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog onRecord = ShadowDialog.getLatestDialog();
        assertEquals("04161112233", ((TextView) onRecord.findViewById(R.id.textView_message_movil)).getText().toString());
        onRecord.findViewById(R.id.button_accept_t).performClick();

        Activity phoneScreen = chain.next(scan, ValidateRegisterPhone.class);
        ((EditText) phoneScreen.findViewById(R.id.editText_phone)).setText("04167654321");
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = chain.next(phoneScreen, CodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04167654321"));
        confirm.findViewById(R.id.button_continue).performClick();
        // CodigoConfirm finishes only after the server has answered, so the checks below see the
        // final state.
        Launcher.await(confirm::isFinishing);

        // The server received the register's id, and the record now holds both phones joined by a
        // comma, the older one first.
        assertEquals(id, server.received("patria/registro/telefono_usuario").get(0).get("id"));
        item = DatabaseProvider.getInstance(app).getDao().findRegisterItem(id, "V20111222");
        assertEquals("04161112233,04167654321", new JSONObject(item.extraInfo).getString("telefono"));
    }

    @Test
    public void swornDeclarationFromTheStartIsConfirmedByCodeFromTheHoldersPhone() throws Exception {
        String id = declarationRegister();
        Bitmap contact = Launcher.qr("http://qr.patria.org.ve/contacto/20111222");
        // The scanner reads a contact code instead of an id card, which is the only kind this
        // register's rule takes.
        CameraSource.setFrameSource(() -> contact);
        Activity scan = chain.startScanner(chain.scanScreenFromTheStart(id, "Declaraci\u00f3n jurada"));
        Activity declaration = chain.next(scan, DeclaracionJurada.class);
        declaration.findViewById(R.id.tvValidar).performClick();
        Activity confirm = chain.next(declaration, CodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(confirm::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Here the record is looked up by the bare number, without the "V" prefix used in the
        // second-phone test.
        assertEquals("04161112233", new JSONObject(DatabaseProvider.getInstance(app).getDao()
                .findRegisterItem(id, "20111222").extraInfo).getString("telefono"));
        ScreenChain.returnResult(declaration, confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(declaration).getResultCode());
        ScreenChain.returnResult(scan, declaration);
        // The result passes down from confirm to declaration to scan, and the scan screen then
        // finishes.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void anIdCardIsRefusedWhereTheRegistersOwnRuleAloneApplies() throws Exception {
        // This register's one rule takes only contact codes, so the id card read here brings the
        // not-valid toast, starts no screen and sends no declaration lookup.
        Activity scan = chain.startScanner(chain.scanScreenFromTheStart(declarationRegister(), "Declaraci\u00f3n jurada"));
        Launcher.await(() -> app.getString(R.string.not_valid_barcode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.not_valid_barcode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).peekNextStartedActivity());
        assertTrue(server.received("patria/persona/get/declaracion").isEmpty());
    }

    /** The sworn declaration register at the stand-in, whose one rule takes contact codes (not ID cards: "add" 0). */
    private String declarationRegister() {
        String id = app.getString(R.string.declaracion_jurada);
        server.addRegister(id, "Declaraci\u00f3n jurada", "", 2, "[]");
        // The single expression accepts only contact addresses on that host over http or https,
        // and captures the digits at the end in the group named data.
        server.setRegisterConfig(id, "regexModel", Map.of("add", 0, "c", 1,
                "regex", List.of(Map.of("exp", "^https?://qr\\.patria\\.org\\.ve/contacto/(?<data>\\d+)$", "des", 0))));
        return id;
    }

    @Test
    public void twoRelativesAreConfirmedAfterBothPhonesAreValidated() throws Exception {
        Activity phones = relativesPhoneScreen();
        // Scanning both cards already asks the server to verify the relation, with the second
        // relative's id sent as ce2.
        assertEquals("V11222333", server.received("patria/verificar/parentesco").get(0).get("ce2"));

        // Each relative's phone gets its code; then the relation is confirmed at the stand-in.
        for (String phone : new String[]{"04161112233", "04241234567"}) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the continue button takes one tap a second
            ((EditText) phones.findViewById(R.id.editText_phone)).setText(phone);
            phones.findViewById(R.id.button_continue).performClick();
            Activity confirm = chain.next(phones, CodigoConfirm.class);
            ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode(phone));
            confirm.findViewById(R.id.button_continue).performClick();
            Launcher.await(confirm::isFinishing);
            ScreenChain.returnResult(phones, confirm);
        }
        Launcher.await(phones::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(phones).getResultCode());
        // The relation is confirmed only after both phones have been validated.
        assertEquals("V11222333", server.received("patria/confirmar/parentesco").get(0).get("ce2"));
    }

    @Test
    public void aCancelledCodeForTheFirstRelativeNeitherMovesOnNorConfirmsTheRelation() throws Exception {
        Activity phones = relativesPhoneScreen();

        // Waits past the one-tap-a-second limit before pressing continue.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((EditText) phones.findViewById(R.id.editText_phone)).setText("04161112233");
        phones.findViewById(R.id.button_continue).performClick();
        Activity confirm = chain.next(phones, CodigoConfirm.class);
        // The toolbar back shows once the five-minute wait for the code is over.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        // Leaving the screen by the back button gives RESULT_CANCELED rather than RESULT_OK.
        confirm.findViewById(R.id.toolbar_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        ScreenChain.returnResult(phones, confirm);

        // The phone typed next is still taken as the first relative's.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ((EditText) phones.findViewById(R.id.editText_phone)).setText("04161112233");
        phones.findViewById(R.id.button_continue).performClick();
        // Lets the pending requests finish before reading what the server received.
        Launcher.awaitRequests();
        List<Map<String, String>> asked = server.received("patria/validar/telefono/principal");
        // The latest principal-phone request still carries the holder's id, so the cancelled code
        // did not move on to the second relative.
        assertEquals("V20111222", asked.get(asked.size() - 1).get("cedula"));
        assertTrue(server.received("patria/confirmar/parentesco").isEmpty());
    }

    /** Scans the two relatives' cards on the family-relations register; returns the phone screen that opens. */
    private Activity relativesPhoneScreen() throws Exception {
        // The second relative's phone matches the second phone validated in the loop above.
        server.addUser("11222333", "x", "Ana Rojas", "", "04241234567");
        String id = store(R.string.relaciones_familiares);
        Bitmap second = Launcher.qr("http://qr.anc.gob.ve/c/11222333");
        Activity scan = chain.startScanner(new Intent(app, QrScannerActivityRegister.class).putExtra("registerModelId", id));
        // After taking the first card the scanner asks for the next QR by toast; only then is the
        // second card fed to it.
        Launcher.await(() -> app.getString(R.string.next_qr).equals(ShadowToast.getTextOfLatestToast()));
        CameraSource.setFrameSource(() -> second);
        // Runs 1.1 seconds of delayed main-thread work so the scanner moves on and reads the
        // second card.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return chain.next(scan, ValidateRegisterPhone.class);
    }

    /** The register whose id is the string idRes, as the register sync stores it; returns the id. */
    private String store(int idRes) {
        // Builds the register the way the register sync stores it: the title equal to the id, type
        // 2, no questions and a fixed date.
        RegisterModel m = new RegisterModel();
        m.id = app.getString(idRes);
        m.title = m.id;
        m.type = 2;
        m.questions = "[]";
        m.date = "1700000000";
        DatabaseProvider.getInstance(app).getDao().insertRegisters(Collections.singletonList(m));
        return m.id;
    }
}
