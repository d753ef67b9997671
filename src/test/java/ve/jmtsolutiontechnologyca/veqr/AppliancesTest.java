package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.demo.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;

/** The appliance registers: information, delivery and reception of a person's equipment. */
@RunWith(RobolectricTestRunner.class)
public class AppliancesTest {
    private static final String CARD = "https://carnetdelapatria.gob.ve/qr/c/0001/V7654321";
    /** A serial number (required text) and the accessories handed over (multi choice). */
    private static final String QUESTIONS = "[{\"id\":1,\"pregunta\":\"Serial\",\"descripcion\":\"\",\"tipo\":2,\"o\":1},"
            + "{\"id\":2,\"pregunta\":\"Accesorios\",\"descripcion\":\"\",\"tipo\":7,"
            + "\"opciones\":[{\"id\":21,\"label\":\"Cable\"},{\"id\":22,\"label\":\"Control remoto\"}]}]";

    private BackendServer server;
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        server.addUser("7654321", "", "Ana Rojas", "", "04161234567");
        server.addEquipment("7654321", 5, "Nevera", 100, 1);
        server.addEquipment("7654321", 6, "Lavadora", 101, 2);
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraSource.setFrameSource(() -> inFrontOfCamera);
    }

    @After
    public void stopServer() {
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void informationListsThePersonsEquipment() throws Exception {
        server.addRegister("s_electro_info", "Electrodomesticos", "Consulta de equipos", 2, "[]");
        Activity list = scanFromTheCard("s_electro_info", "Electrodomesticos");
        Launcher.await(() -> rows(list).size() == 2);
        assertEquals(List.of("Nevera", "Lavadora"), rows(list));
        assertTrue(texts(list.getWindow().getDecorView()).contains("V7654321"));
    }

    @Test
    public void deliveryAsksTheItemsQuestionsAndRegistersIt() throws Exception {
        server.addRegister("s_electro_entrega", "Entrega", "Entrega de equipos", 2, QUESTIONS);
        Activity list = scanFromTheCard("s_electro_entrega", "Entrega");
        Launcher.await(() -> rows(list).size() == 2);
        answer(list, 0, "SN-1234");
        registerTicked(list);
        Map<String, String> sent = server.equipmentRegistration("s_electro_entrega", "7654321", 5);
        assertNotNull(sent);
        assertEquals("[{\"id\":1,\"valor\":\"SN-1234\"},{\"id\":2,\"valor\":[22]}]", sent.get("r"));
        assertNull(server.equipmentRegistration("s_electro_entrega", "7654321", 6));
        assertTrue(dialogMessage().contains("se le entregó") && dialogMessage().contains("Nevera"));
    }

    @Test
    public void receptionAsksTheItemsQuestionsAndRegistersIt() throws Exception {
        server.addRegister("s_electro_recepcion", "Recepcion", "Recepcion de equipos", 2, QUESTIONS);
        Activity list = scanFromTheCard("s_electro_recepcion", "Recepcion");
        Launcher.await(() -> rows(list).size() == 2);
        answer(list, 1, "SN-9");
        registerTicked(list);
        Map<String, String> sent = server.equipmentRegistration("s_electro_recepcion", "7654321", 6);
        assertNotNull(sent);
        assertEquals("[{\"id\":1,\"valor\":\"SN-9\"},{\"id\":2,\"valor\":[22]}]", sent.get("r"));
        assertTrue(dialogMessage().contains("Lavadora"));
    }

    /** Launcher, register card, intro, scanner, the card's QR: the list screen the scan opened. */
    private Activity scanFromTheCard(String id, String title) throws Exception {
        Intent card = Launcher.tapRegisterCard(Launcher.launch(null).get(), id, title);
        Activity info = Robolectric.buildActivity(Class.forName(card.getComponent().getClassName())
                .asSubclass(Activity.class), card).setup().visible().get();
        info.findViewById(R.id.button_continue).performClick();
        Activity scanner = start(info);
        SurfaceView sv = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.scanner_preview)).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
        inFrontOfCamera = qr(CARD);
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        inFrontOfCamera = null;
        return start(scanner);
    }

    /** Ticks row i of the list, answers its form (serial, the second accessory) and hands the answers back. */
    private static void answer(Activity list, int i, String serial) throws Exception {
        RecyclerView rv = list.findViewById(R.id.rv);
        rv.getChildAt(i).performClick();
        Activity form = start(list);
        field(form.getWindow().getDecorView(), 1).setText(serial);
        field(form.getWindow().getDecorView(), 2).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(pick.getListView().getChildAt(1), 1, 1);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Control remoto", field(form.getWindow().getDecorView(), 2).getText().toString());
        form.findViewById(R.id.floatingAddButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(list).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    /** The list's continue button, then accept in the confirmation; waits for the success dialog. */
    private static void registerTicked(Activity list) throws Exception {
        list.findViewById(R.id.button_continue).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button_accept_t).performClick();
        Launcher.await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Launcher.awaitRequests();
    }

    /** The form's input for question id (its block, a layout, carries the same id). */
    private static EditText field(View view, int id) {
        if (view instanceof EditText && view.getId() == id) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_message)).getText().toString();
    }

    private static List<String> rows(Activity list) {
        RecyclerView rv = list.findViewById(R.id.rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.textView_equipment_name)).getText().toString());
        }
        return names;
    }

    /** The screen the caller started, built and shown. */
    private static Activity start(Activity caller) throws Exception {
        Intent next = shadowOf(caller).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(view, texts);
        return texts;
    }

    private static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
