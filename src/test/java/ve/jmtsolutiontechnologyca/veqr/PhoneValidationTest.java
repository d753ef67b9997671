/*
 * Robolectric tests of the special flows a register's scan screen hands off to: phone check by SMS
 * code, phone check after the register's questions, CLAP delivery, plate and cedula check, ticket
 * printing and multi-validation. Each test signs in through ScreenChain.signIn, which returns the
 * local BackendServer. ScreenChain opens each screen from the intent the previous one started
 * (next) and passes a finished screen's result back to the screen that started it (returnResult),
 * so a flow is walked forward and then unwound in reverse. Registers are either added on the
 * server with a config key before scanning from the launcher, or written straight to the database.
 * Assertions cover the parameters the server received, register items saved locally and result
 * codes.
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
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.mlkit.vision.demo.CameraSource;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.special.imprecionTicket.ToPrintTicketActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula.InfoChapaCedulaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula.ScannerManualInfoChapaCedulaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrMultiPhoneEmailCardValidation.MultiValidationActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS.QrSMSCodigoConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS.QrSMSDatosValidation;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.QrTelefonoSMSCodigoConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.QrTelefonoSmsValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.ScannerManualTelefonoSmsActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSmsPreguntas.QrTelefonoSMSPreguntaCodigoConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSmsPreguntas.QrTelefonoSmsPreguntaValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/**
 * The special validation flows that the register scan screen routes to by the register's id or
 * config (issue 16): the phone check by SMS code (config qts; qtsp: after the register's
 * questions, to the phone on record), the CLAP delivery (qs), the plate
 * check, the ticket and the multi-validation screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneValidationTest {
    /**
     * The scanned card's content; the tests expect the cedula V20111222, built from the card's
     * trailing digits 20111222 with a V in front.
     */
    private static final String CARD = "http://qr.anc.gob.ve/c/20111222";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tracks every screen it opens so closeAll can shut them in teardown.
     */
    private final ScreenChain chain = new ScreenChain();
    private BackendServer server;

    @Before
    public void signIn() throws Exception {
        // CARD is handed to signIn, so scans in these tests read it.
        server = ScreenChain.signIn(app, CARD);
    }

    @After
    public void stop() {
        // Screens are closed before the frame source is cleared and the server stopped, so none is
        // left scanning or sending requests.
        chain.closeAll();
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void phoneCheckFromTheStartIsConfirmedAtTheStandIn() throws Exception {
        // A register with config qts set to 1 opens the phone screen after the card is scanned.
        Activity scan = scanFromTheStart("tel_sms", "qts");

        Activity phoneScreen = chain.next(scan, QrTelefonoSmsValidateRegisterPhone.class);
        ((EditText) phoneScreen.findViewById(R.id.editText_phone)).setText("04161112233");
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = chain.next(phoneScreen, QrTelefonoSMSCodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        // The confirm screen finishes only after the server has answered, which is not on the test
        // thread, so the test polls.
        Launcher.await(confirm::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // The validation request sends the cedula under "ce" and the register id under "id".
        Map<String, String> sent = server.received("registro/especial/validar/codigo/telefono").get(0);
        assertEquals("V20111222", sent.get("ce"));
        assertEquals("tel_sms", sent.get("id"));
        RegisterItem2 item = DatabaseProvider.getInstance(app).getDao().findRegisterItem("tel_sms", "V20111222");
        // The saved register item keeps the checked phone in its extraInfo.
        assertTrue(item.extraInfo.contains("04161112233"));
        // The OK goes back down the chain and closes the scan screen with OK too.
        ScreenChain.returnResult(phoneScreen, confirm);
        ScreenChain.returnResult(scan, phoneScreen);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    @Test
    public void questionsThenThePhoneOnRecordFromTheStartAreConfirmedAtTheStandIn() throws Exception {
        // The register has one question, id 7, "Direccion", so the form opens before the phone
        // step.
        server.addRegister("tel_preg", "Registro tel_preg", "", 2, "[{\"id\":7,\"pregunta\":\"Direccion\",\"descripcion\":\"\",\"tipo\":3,\"o\":1}]");
        // qtsp set to 1 puts the phone check after the questions and offers the phone on record.
        server.setRegisterConfig("tel_preg", "qtsp", 1);
        Activity scan = chain.startScanner(chain.scanScreenFromTheStart("tel_preg", "Registro tel_preg"));
        Activity form = chain.next(scan, ExtraInfoActivity.class);
        // The first text field in the form's window receives the answer to question 7.
        ScreenChain.firstEditText(form.getWindow().getDecorView()).setText("Calle 5");
        form.findViewById(R.id.toolbar_accept).performClick();

        // The server's phone on record for the card's holder is offered, and picked as it stands.
        Activity phoneScreen = chain.next(form, QrTelefonoSmsPreguntaValidateRegisterPhone.class);
        // The phone on record is looked up by the scanned card's content.
        assertEquals(CARD, server.received("registro/especial/obtener/telefono").get(0).get("carnet"));
        // Continuing without typing keeps the offered number; the code below is read for
        // 04161112233, the number the server has on record.
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = chain.next(phoneScreen, QrTelefonoSMSPreguntaCodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(confirm::isFinishing);

        assertEquals("V20111222", server.received("registro/especial/validar/codigo/telefono").get(0).get("ce"));
        // extraInfo holds JSON: the phone under "t" and the answers under "r".
        JSONObject saved = new JSONObject(DatabaseProvider.getInstance(app).getDao().findRegisterItem("tel_preg", "V20111222").extraInfo);
        assertEquals("04161112233", saved.getString("t"));
        assertTrue(saved.getJSONArray("r").toString().contains("Calle 5"));
        // The OK goes back down the chain: the phone screen, the questions and the scan screen close.
        ScreenChain.returnResult(phoneScreen, confirm);
        ScreenChain.returnResult(form, phoneScreen);
        ScreenChain.returnResult(scan, form);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    @Test
    public void typedCedulaOpensThePhoneCheck() throws Exception {
        storePhoneRegister("tel_sms");
        // The scan screen is opened straight by intent for the stored register, not through the
        // launcher.
        Activity scan = chain.start(new Intent(app, QrScannerActivityRegister.class).putExtra("registerModelId", "tel_sms"));
        // The switch opens the register's manual entry screen instead of scanning.
        scan.findViewById(R.id.switch_scanner_manual).performClick();
        Activity manual = chain.next(scan, ScannerManualTelefonoSmsActivity.class);
        ((EditText) manual.findViewById(R.id.editText_cedula)).setText("20111222");
        manual.findViewById(R.id.floatingAddButton).performClick();
        // The name lookup for the typed cedula ends in a dialog, which the test polls for and then
        // accepts.
        Launcher.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t).performClick();
        // The name found is written back into the manual screen's intent before its result goes to
        // the scan screen.
        assertEquals("Jose Rojas", manual.getIntent().getStringExtra("name"));
        ScreenChain.returnResult(scan, manual);
        Activity phoneScreen = chain.next(scan, QrTelefonoSmsValidateRegisterPhone.class);
        // The typed 20111222 reaches the phone screen as V20111222.
        assertEquals("V20111222", phoneScreen.getIntent().getStringExtra("cedula"));
    }

    @Test
    public void typedCedulaAndPlateFromTheStartAreCheckedAtTheStandIn() throws Exception {
        // The plate check is picked by this register id, read from the app's string resources.
        String id = app.getString(R.string.info_chapa_cedula);
        server.addRegister(id, "Chapa y cédula", "Verificación", 2, "[]");
        // The manual entry pattern "e" accepts six or seven uppercase letters or digits, so
        // AB123CD with its seven characters matches; "t" gives the label shown before the plate.
        server.setRegisterConfig(id, "regexManualModel", Map.of("e", "^[A-Z0-9]{6,7}$", "t", "Placa", "te", 0, "lc", 7, "tv", 0));
        Activity scan = chain.start(chain.scanScreenFromTheStart(id, "Chapa y cédula"));
        scan.findViewById(R.id.switch_scanner_manual).performClick();
        Activity manual = chain.next(scan, ScannerManualInfoChapaCedulaActivity.class);
        ((EditText) manual.findViewById(R.id.editText_cedula)).setText("20111222");
        ((EditText) manual.findViewById(R.id.editText_code)).setText("AB123CD");
        manual.findViewById(R.id.floatingAddButton).performClick();
        Launcher.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t).performClick();
        // The name looked up is cached under the cedula, where the next entry looks for it.
        assertEquals("Jose Rojas", DatabaseProvider.getInstance(app).getDao().findNameRecord("V20111222").name);

        // The check screen opens from the manual entry screen, not from the scan screen.
        Activity check = chain.next(manual, InfoChapaCedulaActivity.class);
        Launcher.await(() -> check.findViewById(R.id.rlContent).isShown());
        // The plate typed by hand is sent to the verify endpoint as "placa".
        assertEquals("AB123CD", server.received("registrar/persona/verificar").get(0).get("placa"));
        // The title joins the config's "t" label with the plate typed.
        assertEquals("Placa AB123CD", ((TextView) check.findViewById(R.id.tvTilte)).getText().toString());
        check.findViewById(R.id.floatingAceptButton).performClick();
        Launcher.await(check::isFinishing);
        // Accepting saves a register item for the cedula with the plate in its extraInfo.
        assertTrue(DatabaseProvider.getInstance(app).getDao().findRegisterItem(id, "V20111222").extraInfo.contains("AB123CD"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        // The phone screen as the scan screen opens it for a qts register after reading CARD.
        storePhoneRegister("tel_sms");
        // The phone screen is opened directly with the extras the scan screen passes for a qts
        // register after reading CARD.
        Activity phoneScreen = chain.start(new Intent(app, QrTelefonoSmsValidateRegisterPhone.class).putExtra("qr", CARD)
                .putExtra("cedula", "V20111222").putExtra("registerModelId", "tel_sms"));
        ((EditText) phoneScreen.findViewById(R.id.editText_phone)).setText("04161112233");
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = chain.next(phoneScreen, QrTelefonoSMSCodigoConfirm.class);
        String code = server.lastCode("04161112233");
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(code.equals("999999") ? "888888" : "999999");
        confirm.findViewById(R.id.button_continue).performClick();
        // The refusal shows as the validate_code toast, which may come later than the click, so
        // the test polls for it.
        Launcher.await(() -> app.getString(R.string.validate_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.validate_code), ShadowToast.getTextOfLatestToast());
        // After a refusal the confirm screen stays open and nothing is saved for the cedula.
        assertFalse(confirm.isFinishing());
        assertNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("tel_sms", "V20111222"));
    }

    @Test
    public void clapDeliveryIsConfirmedByCode() throws Exception {
        // Config qs sends the scan to the CLAP data screen.
        Activity data = chain.next(scanFromTheStart("clap_sms", "qs"), QrSMSDatosValidation.class);
        // The validate button may not exist or be enabled at first, so the test waits for both
        // before clicking.
        Launcher.await(() -> data.findViewById(R.id.tvValidar) != null && data.findViewById(R.id.tvValidar).isEnabled());
        data.findViewById(R.id.tvValidar).performClick();
        Activity confirm = chain.next(data, QrSMSCodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertNotNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("clap_sms", "V20111222"));
    }

    @Test
    public void plateCheckShowsTheStandInsAnswerAndSavesTheItem() throws Exception {
        // No config key is set; the plate check is reached by the register id alone.
        Activity check = chain.next(scanFromTheStart(app.getString(R.string.info_chapa_cedula), null), InfoChapaCedulaActivity.class);
        Launcher.await(() -> check.findViewById(R.id.rlContent).isShown());
        // The verify request carries the scanned card's content under "carnet".
        assertEquals(CARD, server.received("registrar/persona/verificar").get(0).get("carnet"));
        assertEquals("Jose Rojas", ((TextView) check.findViewById(R.id.tvTilte)).getText().toString());
        // The title shows the name the server returned and the alert line its registration state.
        assertEquals("Persona registrada", ((TextView) check.findViewById(R.id.tvAlert)).getText().toString());
        check.findViewById(R.id.floatingAceptButton).performClick();
        Launcher.await(check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertNotNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("info_chapa_cedula", "V20111222"));
    }

    @Test
    public void aPlateCheckThatNeedsTheLocationStopsItsUpdatesWhenItCloses() throws Exception {
        // The stored phone register is reused, then written back with qts off and gps on, so the
        // plate check asks for the location.
        storePhoneRegister("chapa_gps");
        RegisterModel register = DatabaseProvider.getInstance(app).getDao().getRegisterModel("chapa_gps");
        register.config.qts = 0;
        register.config.gps = 1;
        DatabaseProvider.getInstance(app).getDao().insertRegisters(Collections.singletonList(register));
        // Both location permissions are granted so the screen can register for location updates
        // during setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built directly with the extras a scan passes, with isManual 0; setup only, since no
        // clicks are needed.
        ActivityController<InfoChapaCedulaActivity> check = Robolectric.buildActivity(InfoChapaCedulaActivity.class,
                new Intent(app, InfoChapaCedulaActivity.class).putExtra("qr", CARD).putExtra("registerModelId", "chapa_gps").putExtra("isManual", 0)).setup();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A location listener is expected to be registered once the screen is set up.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Running the full close sequence must leave no location listener registered.
        check.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void ticketScreenGetsTheCardAndTheScanScreenCloses() throws Exception {
        // The ticket register's id comes from the app's string resources.
        handsTheCardOn(app.getString(R.string.to_print_ticket), ToPrintTicketActivity.class);
    }

    @Test
    public void multiValidationScreenGetsTheCardAndTheScanScreenCloses() throws Exception {
        // The multi-validation register's id comes from the app's string resources.
        handsTheCardOn(app.getString(R.string.multi_validation_phone_email_card), MultiValidationActivity.class);
    }

    /** The register's own screen gets the scanned card; its return closes the scan screen with OK. */
    private void handsTheCardOn(String registerId, Class<? extends Activity> screen) throws Exception {
        Activity scan = scanFromTheStart(registerId, null);
        // The hand-off starts after the scan has been read, so the test polls for a started
        // activity.
        Launcher.await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        // The hand-off is started for a result; reading it from that queue gives the intent and
        // its extras.
        ShadowActivity.IntentForResult sent = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(screen.getName(), sent.intent.getComponent().getClassName());
        assertEquals(CARD, sent.intent.getStringExtra("qr"));
        // The register's own screen is built from that intent and its result goes back to the scan
        // screen, which is expected to finish with OK.
        ScreenChain.returnResult(scan, chain.start(sent.intent));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    /** A phone-check register (config qts 1) as the register sync stores it. */
    private void storePhoneRegister(String id) {
        RegisterModel m = new RegisterModel();
        m.id = id;
        m.title = id;
        m.type = 2;
        m.questions = "[]";
        m.date = "1700000000";
        m.rank = 1;
        // qts set to 1 is what makes the scan screen route to the phone check.
        m.config.qts = 1;
        DatabaseProvider.getInstance(app).getDao().insertRegisters(Collections.singletonList(m));
    }

    /** The scan screen of a register (with config key set to 1, if any) opened from the launcher, CARD in front of the camera. */
    private Activity scanFromTheStart(String id, String key) throws Exception {
        // Each register added here has an empty description, type 2 and no questions, so the scan
        // goes straight to the flow its id or config picks.
        server.addRegister(id, "Registro " + id, "", 2, "[]");
        // With a null key no config is set and the register id alone picks the flow.
        if (key != null) server.setRegisterConfig(id, key, 1);
        // The scan screen is opened from the launcher and its camera started, with CARD as the
        // frame it reads.
        return chain.startScanner(chain.scanScreenFromTheStart(id, "Registro " + id));
    }
}
