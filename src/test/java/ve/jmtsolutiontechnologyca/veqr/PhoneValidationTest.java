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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.mlkit.vision.demo.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.QrScannerActivityRegister;
import ve.jmtsolutiontechnologyca.veqr.activities.special.infoChapaCedula.InfoChapaCedulaActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS.QrSMSCodigoConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrSMS.QrSMSDatosValidation;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.QrTelefonoSMSCodigoConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSms.QrTelefonoSmsValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/**
 * The special validation flows that the register scan screen routes to (issue 16). The stored
 * register config keeps only nine keys (RegisterConfigModel.toString / QrHelper.parseSettings), so
 * no stored register carries qts or qs: the phone and CLAP screens are started with the Intent the
 * scan screen builds for them. The plate check is routed by the register's id and runs from the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneValidationTest {
    private static final String CARD = "http://qr.anc.gob.ve/c/20111222";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> open = new ArrayList<>();
    private BackendServer server;

    @Before
    public void signIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        server.addUser("20111222", "x", "Jose Rojas", "", "04161112233");
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
    }

    @After
    public void stop() {
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void phoneCodeSavesTheItem() throws Exception {
        Activity phoneScreen = openPhoneScreen();
        ((EditText) phoneScreen.findViewById(R.id.editText_phone)).setText("04161112233");
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = next(phoneScreen, QrTelefonoSMSCodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        RegisterItem2 item = DatabaseProvider.getInstance(app).getDao().findRegisterItem("tel_sms", "V20111222");
        assertNotNull(item);
        assertTrue(item.extraInfo.contains("04161112233"));
        assertEquals("V20111222", server.received("registro/especial/validar/codigo/telefono").get(0).get("ce"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        Activity phoneScreen = openPhoneScreen();
        ((EditText) phoneScreen.findViewById(R.id.editText_phone)).setText("04161112233");
        phoneScreen.findViewById(R.id.button_continue).performClick();
        Activity confirm = next(phoneScreen, QrTelefonoSMSCodigoConfirm.class);
        String code = server.lastCode("04161112233");
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(code.equals("999999") ? "888888" : "999999");
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(() -> app.getString(R.string.validate_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.validate_code), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        assertNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("tel_sms", "V20111222"));
    }

    @Test
    public void clapDeliveryIsConfirmedByCode() throws Exception {
        store("clap_sms");
        Intent i = new Intent(app, QrSMSDatosValidation.class);
        i.putExtra("qr", CARD);
        i.putExtra("cedula", "V20111222");
        i.putExtra("registerModelId", "clap_sms");
        Activity data = start(i);
        Launcher.await(() -> data.findViewById(R.id.tvValidar) != null && data.findViewById(R.id.tvValidar).isEnabled());
        data.findViewById(R.id.tvValidar).performClick();
        Activity confirm = next(data, QrSMSCodigoConfirm.class);
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04161112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        Launcher.await(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertNotNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("clap_sms", "V20111222"));
    }

    @Test
    public void plateCheckFromTheScanScreenSavesTheItem() throws Exception {
        store("info_chapa_cedula");
        Activity scan = openScanner("info_chapa_cedula");
        Activity check = next(scan, InfoChapaCedulaActivity.class);
        Launcher.await(() -> check.findViewById(R.id.rlContent).isShown());
        assertEquals("carnet", CARD, server.received("registrar/persona/verificar").get(0).get("carnet"));
        check.findViewById(R.id.floatingAceptButton).performClick();
        Launcher.await(check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertNotNull(DatabaseProvider.getInstance(app).getDao().findRegisterItem("info_chapa_cedula", "V20111222"));
    }

    /** The phone screen as the scan screen opens it for a qts register after reading CARD. */
    private Activity openPhoneScreen() throws Exception {
        store("tel_sms");
        Intent i = new Intent(app, QrTelefonoSmsValidateRegisterPhone.class);
        i.putExtra("qr", CARD);
        i.putExtra("cedula", "V20111222");
        i.putExtra("registerModelId", "tel_sms");
        return start(i);
    }

    /** A register as the register sync stores it. */
    private void store(String id) {
        RegisterModel m = new RegisterModel();
        m.id = id;
        m.title = id;
        m.type = 1;
        m.questions = "[]";
        m.date = "1700000000";
        m.rank = 1;
        DatabaseProvider.getInstance(app).getDao().insertRegisters(Collections.singletonList(m));
    }

    /** The scan screen as RegisterItemListActivity opens it, with CARD in front of the camera. */
    private Activity openScanner(String registerId) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Bitmap card = qr(CARD);
        CameraSource.setFrameSource(() -> card);
        Intent i = new Intent(app, QrScannerActivityRegister.class);
        i.putExtra("registerModelId", registerId);
        i.putExtra("cont", 0);
        Activity scan = start(i);
        SurfaceView sv = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.scanner_preview)).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
        return scan;
    }

    private Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Launcher.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(next);
    }

    private Activity start(Intent i) throws Exception {
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, i).setup().visible();
        open.add(controller);
        return controller.get();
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
