/*
 * Drives the appliance register screens end to end under Robolectric against a BackendServer on
 * port 18080. Setup seeds two users, gives the second two equipment items (ids 5 and 6), signs in
 * the first, grants the camera permission and points CameraSource at the inFrontOfCamera field.
 * Each test taps a register card and shows a person's card QR to the scanner, or types a cedula.
 * It then ticks list rows and answers question forms, and checks what the server stored or what
 * the form returned. Screens are chained by building each caller's next started intent, and
 * results are passed back by hand.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.demo.CameraSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.recepcion.ExtraInfoRecepcionActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.entrega.ExtraInfoEntregaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.electrodomesticos.informacion.QrScannerElectrodomesticosActivity;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;

/** The appliance registers: information, delivery and reception of a person's equipment. */
@RunWith(RobolectricTestRunner.class)
public class AppliancesTest {
    /**
     * The card's QR text ends with the second seeded user's cedula, which the list screen then
     * shows.
     */
    private static final String CARD = "https://carnetdelapatria.gob.ve/qr/c/0001/V7654321";
    /** A serial number (required text), the item's state (one choice) and the accessories handed over (multi choice). */
    private static final String QUESTIONS = "[{\"id\":1,\"pregunta\":\"Serial\",\"descripcion\":\"\",\"tipo\":2,\"o\":1},"
            + "{\"id\":9,\"pregunta\":\"Estado\",\"descripcion\":\"\",\"tipo\":5,"
            + "\"opciones\":[{\"id\":91,\"label\":\"Nuevo\"},{\"id\":92,\"label\":\"Usado\"}]},"
            + "{\"id\":2,\"pregunta\":\"Accesorios\",\"descripcion\":\"\",\"tipo\":7,"
            + "\"opciones\":[{\"id\":21,\"label\":\"Cable\"},{\"id\":22,\"label\":\"Control remoto\"}]}]";

    private BackendServer server;
    /**
     * Setting a bitmap shows that QR to the camera. Tests set it back to null once the scan has
     * opened the next screen, because the frame source keeps handing out whatever it holds.
     */
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void signedIn() throws Exception {
        // Singletons are reset before the session is written, so each test starts from the sign-in
        // made below.
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        server.addUser("7654321", "", "Ana Rojas", "", "04161234567");
        server.addEquipment("7654321", 5, "Nevera", 100, 1);
        server.addEquipment("7654321", 6, "Lavadora", 101, 2);
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The lambda reads the field on each frame, so later assignments change what the camera
        // sees without calling setFrameSource again.
        CameraSource.setFrameSource(() -> inFrontOfCamera);
    }

    @After
    public void stopServer() {
        CameraSource.setFrameSource(null);
        // The frame source is cleared before the server stops, so it no longer reads this test's
        // field.
        server.stop();
    }

    @Test
    public void informationListsThePersonsEquipment() throws Exception {
        server.addRegister("s_electro_info", "Electrodomesticos", "Consulta de equipos", 2, "[]");
        Activity list = scanFromTheCard("s_electro_info", "Electrodomesticos", "Consulta de equipos");
        // Rows come back in the order the equipment was added: Nevera (id 5), then Lavadora (id
        // 6).
        assertEquals(List.of("Nevera", "Lavadora"), rows(list));
        assertEquals("V7654321", text(list, R.id.tvCedula));
    }

    @Test
    public void deliveryAsksTheItemsQuestionsAndRegistersIt() throws Exception {
        server.addRegister("s_electro_entrega", "Entrega", "Entrega de equipos", 2, QUESTIONS);
        Activity list = scanFromTheCard("s_electro_entrega", "Entrega", "Entrega de equipos");
        // Row 0 is Nevera, so the registration below is looked up under equipment id 5.
        answer(list, 0, "SN-1234");
        registerTicked(list);
        // The serial goes out as text, and the state as the id of the second choice picked in
        // answer (92). The accessories go out as an array holding the second option's id (22).
        assertEquals("[{\"id\":1,\"valor\":\"SN-1234\"},{\"id\":9,\"valor\":92},{\"id\":2,\"valor\":[22]}]",
                server.equipmentRegistration("s_electro_entrega", "7654321", 5).get("r"));
        assertTrue(dialogMessage().contains("se le entregó") && dialogMessage().contains("Nevera"));
    }

    @Test
    public void receptionAsksTheItemsQuestionsAndRegistersIt() throws Exception {
        server.addRegister("s_electro_recepcion", "Recepcion", "Recepcion de equipos", 2, QUESTIONS);
        Activity list = scanFromTheCard("s_electro_recepcion", "Recepcion", "Recepcion de equipos");
        // Row 1 is Lavadora, which is why the registration is read under id 6.
        answer(list, 1, "SN-9");
        registerTicked(list);
        assertEquals("[{\"id\":1,\"valor\":\"SN-9\"},{\"id\":9,\"valor\":92},{\"id\":2,\"valor\":[22]}]",
                server.equipmentRegistration("s_electro_recepcion", "7654321", 6).get("r"));
        assertTrue(dialogMessage().contains("Lavadora"));
    }

    @Test
    public void vipAssignmentRegistersTheTickedItems() throws Exception {
        server.addRegister("s_electro_vip", "Asignacion", "Asignacion de equipos", 2, "[]");
        Activity list = scanFromTheCard("s_electro_vip", "Asignacion", "Asignacion de equipos");
        ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(1).performClick();
        // Only row 1 was ticked, so 6 must be registered and 5 must not.
        registerTicked(list);
        assertNotNull(server.equipmentRegistration("s_electro_vip", "7654321", 6));
        assertNull(server.equipmentRegistration("s_electro_vip", "7654321", 5));
        assertTrue(dialogMessage().startsWith("Se acaba de asignar a Ana Rojas (V7654321)"));
    }

    @Test
    public void aCedulaTypedByHandOpensThePersonsList() throws Exception {
        server.addRegister("s_electro_info", "Electrodomesticos", "Consulta de equipos", 2, "[]");
        // Tapping the card sets up the register the scanner built next reads through its
        // idregister extra.
        Launcher.tapRegisterCard(Launcher.launch(null).get(), "s_electro_info", "Electrodomesticos");
        Activity scanner = Robolectric.buildActivity(QrScannerElectrodomesticosActivity.class,
                new Intent().putExtra("idregister", "s_electro_info")).setup().visible().get();
        // The manual switch makes the scanner start the cedula entry screen picked up by start.
        scanner.findViewById(R.id.switch_scanner_manual).performClick();
        Activity manual = start(scanner);
        ((EditText) manual.findViewById(R.id.editText_cedula)).setText("7654321");
        manual.findViewById(R.id.floatingAddButton).performClick();
        // The server's lookup for the typed cedula shows up as a dialog naming the person;
        // accepting it lets the manual screen set its result.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().contains("Ana Rojas"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_accept_t).performClick();
        // Activities built one by one are not linked, so the manual screen's result code and
        // intent are fed to the scanner explicitly.
        shadowOf(scanner).receiveResult(manual.getIntent(), shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        Activity list = start(scanner);
        Launcher.await(() -> rows(list).size() == 2);
        // The list shows the cedula as V07654321, not as the seven typed digits.
        assertEquals(List.of("Ana Rojas", "V07654321"), List.of(text(list, R.id.tvName), text(list, R.id.tvCedula)));
    }

    @Test
    public void withoutATickedItemOrARequiredAnswerNothingIsSent() throws Exception {
        server.addRegister("s_electro_entrega", "Entrega", "Entrega de equipos", 2, QUESTIONS);
        Activity list = scanFromTheCard("s_electro_entrega", "Entrega", "Entrega de equipos");
        // With no row ticked, continue only shows a toast and opens no dialog.
        list.findViewById(R.id.button_continue).performClick();
        assertEquals(list.getString(R.string.select_equipo_recepcion), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(0).performClick();
        Activity form = start(list);
        form.findViewById(R.id.floatingAddButton).performClick();
        // Question 1 (the serial) is required, so the form flags its field and stays open without
        // an OK result.
        assertEquals(form.getString(R.string.required_field), field(form, 1).getError().toString());
        assertTrue(!form.isFinishing() && shadowOf(form).getResultCode() != Activity.RESULT_OK);
        // No request reached the equipment registration endpoint.
        assertTrue(server.received("patria/persona/equipos/registrar").isEmpty());
    }

    @Test
    public void aCodeScannedIntoAnAnswerShowsItsPatternsPartAndSendsTheWholeCode() throws Exception {
        // The pattern's named group data takes two capital letters and four digits at the end of
        // the scanned text.
        String questions = "[{\"id\":3,\"pregunta\":\"Codigo del equipo\",\"descripcion\":\"\",\"tipo\":4,\"o\":1,"
                + "\"pattern\":\"[{\\\"exp\\\":\\\"(?<data>[A-Z]{2}[0-9]{4})$\\\",\\\"des\\\":0}]\"}]";
        server.addRegister("s_electro_entrega", "Entrega", "Entrega de equipos", 2, questions);
        Launcher.tapRegisterCard(Launcher.launch(null).get(), "s_electro_entrega", "Entrega");
        Activity form = Robolectric.buildActivity(ExtraInfoEntregaActivity.class, new Intent()
                .putExtra("questions", questions).putExtra("is_questions", 1).putExtra("register_id", "s_electro_entrega")
                .putExtra("cedula", "V7654321").putExtra("type", 2).putExtra("ide", 5)).setup().visible().get();
        // The QR icon next to the answer starts a camera screen, which start builds.
        form.findViewById(R.id.imageView_qr).performClick();
        Activity camera = start(form);
        scan(camera, "https://equipos.example/serial/AB1234");
        // The camera screen finishes once it has read the code; its result is then handed to the
        // form.
        Launcher.await(camera::isFinishing);
        shadowOf(form).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The field shows only the data group's match, AB1234.
        assertEquals("AB1234", field(form, 3).getText().toString());
        form.findViewById(R.id.floatingAddButton).performClick();
        // The answer sent keeps the whole scanned text, with each slash escaped in the JSON.
        assertEquals("[{\"id\":3,\"valor\":\"https:\\/\\/equipos.example\\/serial\\/AB1234\"}]",
                shadowOf(form).getResultIntent().getStringExtra("extra_info"));
    }

    @Test
    public void aPlaceAnswerInTheReceptionFormSendsTheChosenStateMunicipalityAndParish() throws Exception {
        String questions = "[{\"id\":4,\"pregunta\":\"Ubicacion\",\"descripcion\":\"\",\"tipo\":6,\"nlm\":3,\"nlr\":3}]";
        Activity form = Robolectric.buildActivity(ExtraInfoRecepcionActivity.class, new Intent()
                .putExtra("questions", questions).putExtra("is_questions", 1).putExtra("register_id", "s_electro_recepcion")
                .putExtra("cedula", "V7654321").putExtra("type", 2).putExtra("ide", 6)).setup().visible().get();
        // The place question draws one EditText per level, all carrying the question id 4,
        // collected in layout order.
        List<EditText> place = fields(form.getWindow().getDecorView(), 4, new ArrayList<>());
        for (EditText level : place) {
            // Each level opens a list dialog, and picking item 0 fills that level.
            level.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Idling runs the pick's posted work before the next level is tapped.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Distrito Capital", "Libertador", "Altagracia"),
                List.of(place.get(0).getText().toString(), place.get(1).getText().toString(), place.get(2).getText().toString()));
        form.findViewById(R.id.floatingAddButton).performClick();
        // Each level's first choice goes out as 1 under e, m and p.
        assertEquals("[{\"id\":4,\"valor\":{\"e\":1,\"m\":1,\"p\":1}}]", shadowOf(form).getResultIntent().getStringExtra("extra_info"));
    }

    /** Launcher, register card, intro, scanner, the card's QR: the list screen the scan opened. */
    private Activity scanFromTheCard(String id, String title, String description) throws Exception {
        // tapRegisterCard returns the intent for the register's intro screen; its class is looked
        // up by name so this helper serves every register.
        Intent card = Launcher.tapRegisterCard(Launcher.launch(null).get(), id, title);
        Activity info = Robolectric.buildActivity(Class.forName(card.getComponent().getClassName())
                .asSubclass(Activity.class), card).setup().visible().get();
        // The intro is headed by the register's title, the scanner by its description.
        assertEquals(title, text(info, R.id.textView_title));
        info.findViewById(R.id.button_continue).performClick();
        Activity scanner = start(info);
        assertEquals(description, text(scanner, R.id.textView_option_main));
        scan(scanner, CARD);
        // Waits until the scan has started the next screen, then takes the card away.
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        Activity list = start(scanner);
        // The list is ready once both seeded equipment items are drawn as rows.
        Launcher.await(() -> rows(list).size() == 2);
        return list;
    }

    /** Ticks row i of the list, answers its form (serial, the second accessory) and hands the answers back. */
    private static void answer(Activity list, int i, String serial) throws Exception {
        ((RecyclerView) list.findViewById(R.id.rv)).getChildAt(i).performClick();
        // Ticking a row starts that item's question form.
        Activity form = start(list);
        field(form, 1).setText(serial);
        // Tapping the state field opens a list dialog; item 1 picks the second option.
        field(form, 9).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        FamilyForms.chooseSecondWithACancelledTick(field(form, 2));
        // Idling lets the picks settle before the displayed labels are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Usado", "Control remoto"), List.of(field(form, 9).getText().toString(), field(form, 2).getText().toString()));
        form.findViewById(R.id.floatingAddButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form's OK result and answers are fed back to the list, since the two activities are
        // not linked.
        shadowOf(list).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    /** The list's continue button, then accept in the confirmation; waits for the success dialog. */
    private static void registerTicked(Activity list) throws Exception {
        // Continue opens a confirmation dialog; accepting it sends the ticked items.
        list.findViewById(R.id.button_continue).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_accept_t).performClick();
        // Success shows as a newer AlertDialog; comparing with confirm skips the confirmation
        // still on top.
        Launcher.await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Pending requests are awaited so the server's stored registration is in place before the
        // caller asserts.
        Launcher.awaitRequests();
    }

    /** The form's inputs for question id, in layout order (the question's block carries the id too). */
    private static List<EditText> fields(View view, int id, List<EditText> out) {
        // A question's block carries the id too, so only EditTexts are collected.
        if (view instanceof EditText && view.getId() == id) {
            out.add((EditText) view);
        }
        // The ViewGroup check ends the depth-first walk at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), id, out);
        }
        return out;
    }

    private static EditText field(Activity form, int id) {
        // get(0) throws IndexOutOfBoundsException when the form has no input for that id.
        return fields(form.getWindow().getDecorView(), id, new ArrayList<>()).get(0);
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textView_message);
        // Dialogs without textView_message, such as list dialogs, give an empty string.
        return message == null ? "" : message.getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity list) {
        RecyclerView rv = list.findViewById(R.id.rv);
        List<String> names = new ArrayList<>();
        // Only attached child views are counted: the rows laid out on screen, not every adapter
        // item.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.textView_equipment_name)).getText().toString());
        }
        return names;
    }

    /** Shows the scanner's camera the QR code of text (the preview surface comes up first). */
    private void scan(Activity scanner, String text) throws Exception {
        // The preview surface must be up before a bitmap is shown, or no frame would be read.
        Launcher.cameraReady(scanner);
        inFrontOfCamera = Launcher.qr(text);
    }

    /** The screen the caller started, built and shown. */
    private static Activity start(Activity caller) throws Exception {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started screens in order.
        Intent next = shadowOf(caller).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }
}
