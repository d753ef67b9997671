/*
 * Drives the health register screens end to end under Robolectric against a local BackendServer,
 * with the camera fed whatever bitmap the test puts in a field. Setup clears singletons, seeds two
 * users and the "s_sal_r" register, signs one user in and grants the camera permission; teardown
 * removes the frame source and stops the server. Each test reaches a screen the way the app does,
 * takes the Intent that screen starts, builds the next activity from it and checks its views.
 * Helpers lay out RecyclerViews first so their rows exist before texts are read or clicked.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.demo.CameraSource;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.Salud;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.SaludConfirm;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.SaludDrugSelect;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.SaludInverseCode;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.SaludQR;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.SaludRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.activities.special.salud.SaludSend;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/** The health flow: register card, card scan, phone, SMS code, drug cart, upload. */
@RunWith(RobolectricTestRunner.class)
public class SaludTest {
    /**
     * The card's QR payload ends in V17654321, the second seeded user's number with a V prefix;
     * the flow test expects that same value as the patient's cedula at the send screen and in the
     * upload.
     */
    private static final String CARD = "https://carnetdelapatria.gob.ve/qr/c/0001/V17654321";

    private BackendServer server;
    private Application app;
    /**
     * Null means nothing is in front of the camera. It is volatile so that a frame source polled
     * off the test thread still sees each new assignment.
     */
    private volatile Bitmap inFrontOfCamera;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        // Besides Launcher's reset, this nulls the static instance field of three more classes by
        // reflection, so a data provider, drug cache or cart left by an earlier test cannot leak
        // into this one; a missing class or field throws and fails setup.
        for (String name : new String[]{"managers.DataProvider", "activities.special.salud.SaludDrugCache", "services.DrugCart"}) {
            Field field = Class.forName("ve.jmtsolutiontechnologyca.veqr." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // The card owner, with no password and no phone; the flow gives him his phone through the
        // register-phone screen.
        server.addUser("17654321", "", "Pedro Gomez", "pedro@example.com", "");
        // "Registro de salud" is the title tapHealthCard looks for among the main screen's cards.
        server.addRegister("s_sal_r", "Registro de salud", "Medicinas que usa", 2, "[]");
        app = RuntimeEnvironment.getApplication();
        // Signs in the operator through AppSession and saves it; the patient's data is read later
        // from Session, which the flow fills from the scanned card.
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().user.phone = "04141234567";
        AppSession.getInstance().save();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Each frame the camera asks for is whatever inFrontOfCamera holds at that moment.
        CameraSource.setFrameSource(() -> inFrontOfCamera);
    }

    @After
    public void stopServer() {
        CameraSource.setFrameSource(null);
        server.stop();
    }

    @Test
    public void healthFlowFromCardToServer() throws Exception {
        // With this preference set, the health card opens the scan screen directly; without it,
        // the intro opens first, as theIntroComesFirstUntilItsBoxIsTicked shows.
        AppUtils.setPreference(app, "salud_show", "1");
        MainActivity main = openRegisters();
        Intent toScan = tapHealthCard(main);
        assertEquals("veqr.SaludQR", toScan.getAction());

        SaludQR scan = Robolectric.buildActivity(SaludQR.class, toScan).setup().visible().get();
        Launcher.cameraReady(scan);
        // The code is shown only after the preview is ready, and it is removed once the next
        // screen has been started, so the scanner stops reading it.
        inFrontOfCamera = Launcher.qr(CARD);
        Intent toPhone = next(scan);
        inFrontOfCamera = null;
        assertEquals(SaludRegisterPhone.class.getName(), toPhone.getComponent().getClassName());

        SaludRegisterPhone phone = Robolectric.buildActivity(SaludRegisterPhone.class, toPhone).setup().visible().get();
        ((EditText) phone.findViewById(R.id.editText_phone)).setText("4241112233");
        phone.findViewById(R.id.button_continue).performClick();
        Intent toConfirm = next(phone);
        assertEquals(SaludConfirm.class.getName(), toConfirm.getComponent().getClassName());
        // After the phone step, Session holds the card owner's name taken from the server, not the
        // operator's.
        assertEquals("Pedro Gomez", Session.getInstance().user.name);

        SaludConfirm confirm = Robolectric.buildActivity(SaludConfirm.class, toConfirm).setup().visible().get();
        assertTrue(texts(confirm.getWindow().getDecorView()).toString().contains("04241112233"));
        ((EditText) confirm.findViewById(R.id.editText_confirmCode)).setText(server.lastCode("04241112233"));
        confirm.findViewById(R.id.button_continue).performClick();
        Intent toDrugs = next(confirm);
        assertEquals(SaludDrugSelect.class.getName(), toDrugs.getComponent().getClassName());

        SaludDrugSelect drugs = Robolectric.buildActivity(SaludDrugSelect.class, toDrugs).setup().visible().get();
        // The first row found for "Amoxicilina" is the one whose name "Amoxal" the send screen
        // must list.
        pick(drugs, "Amoxicilina");
        Intent toSend = next(drugs);
        assertEquals(SaludSend.class.getName(), toSend.getComponent().getClassName());

        SaludSend send = Robolectric.buildActivity(SaludSend.class, toSend).setup().visible().get();
        assertTrue(texts(send.getWindow().getDecorView()).containsAll(List.of("Pedro Gomez", "V17654321")));
        assertTrue(((TextView) send.findViewById(R.id.textView_data)).getText().toString().contains("Amoxal"));
        send.findViewById(R.id.button_continue).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // Other services may have been started before it, so started services are consumed until
        // the upload one appears.
        Intent upload = shadowOf(app).getNextStartedService();
        while (!upload.getComponent().getClassName().equals(uploadService.class.getName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run a started service by itself, so it is built from the captured
        // Intent and its command is run here.
        Robolectric.buildService(uploadService.class, upload).create().startCommand(0, 1);
        Launcher.await(() -> !server.received("registro/especial/salud").isEmpty());
        Map<String, String> sent = server.received("registro/especial/salud").get(0);
        assertEquals("s_sal_r", sent.get("id"));
        assertEquals("V17654321", sent.get("cedula"));
        // The data holds the registered phone and one entry for the picked drug, with ids 3 and 4
        // and t 1.
        assertEquals("{\"telf\":\"04241112233\",\"m\":[{\"e_id\":3,\"c_id\":4,\"t\":1}]}", sent.get("datos"));
    }

    @Test
    public void drugSearchFindsByNameAndTakesServerChangesButNotAnEmptyCart() throws Exception {
        openRegisters();
        // A server change (op 1) adds a drug with ids 9 and 11; the second screen shows it when
        // searched by its brand name.
        server.addDrugChange(Map.of("op", 1, "e_id", 9, "c_id", 11, "t", "Aspirina Acido acetilsalicilico 100 mg",
                "e_n", "Acido acetilsalicilico 100 mg", "c_n", "Aspirina"));
        // Sets the patient as the earlier screens would, since this screen is opened directly.
        Session.getInstance().user.cedula = "V17654321";
        Intent open = new Intent(app, SaludDrugSelect.class).putExtra("registerModelId", "s_sal_r");
        SaludDrugSelect drugs = Robolectric.buildActivity(SaludDrugSelect.class, open).setup().visible().get();
        // Lets the screen's start-up requests, including the drug changes, finish before
        // searching.
        Launcher.awaitRequests();

        ((EditText) drugs.findViewById(R.id.editText_drug_select)).setText("Paracetamol");
        // Searching a generic name lists the brands that contain it and leaves out one that does
        // not match.
        List<String> found = rows(drugs);
        assertTrue(found.containsAll(List.of("Atamel", "Tempra")));
        assertFalse(found.contains("Brugesic"));
        ((EditText) drugs.findViewById(R.id.editText_drug_select)).setText("");
        drugs.findViewById(R.id.button_continue).performClick();
        assertEquals(drugs.getString(R.string.validate_add_drug), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(drugs).getNextStartedActivity());

        // A second instance opened with the same Intent shows whether the server's change was
        // kept.
        SaludDrugSelect again = Robolectric.buildActivity(SaludDrugSelect.class, open).setup().visible().get();
        ((EditText) again.findViewById(R.id.editText_drug_select)).setText("Aspirina");
        assertTrue(rows(again).contains("Acido acetilsalicilico 100 mg"));
    }

    @Test
    public void noCodeByTheEndOfTheCountdownShowsTheInverseCodeAndItsOkClosesTheChain() throws Exception {
        openRegisters();
        Session.getInstance().user.phone = "04241112233";
        // Stands in for the code the server would have sent, so the inverse screen has a known
        // value to display.
        Session.getInstance().user.verificationCode = "482913";
        Intent open = new Intent(app, SaludConfirm.class).putExtra("registerModelId", "s_sal_r");
        SaludConfirm confirm = Robolectric.buildActivity(SaludConfirm.class, open).setup().visible().get();
        // Idles 61 seconds, past the countdown, so Continue is pressed with no code typed and
        // opens the inverse-code screen.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        confirm.findViewById(R.id.button_continue).performClick();
        Intent toInverse = shadowOf(confirm).getNextStartedActivity();
        assertEquals(SaludInverseCode.class.getName(), toInverse.getComponent().getClassName());

        SaludInverseCode inverse = Robolectric.buildActivity(SaludInverseCode.class, toInverse).setup().visible().get();
        assertTrue(texts(inverse.getWindow().getDecorView()).containsAll(List.of("482913", "04241112233")));
        inverse.findViewById(R.id.button_continue).performClick();
        Intent toDrugs = shadowOf(inverse).getNextStartedActivity();
        assertEquals(SaludDrugSelect.class.getName(), toDrugs.getComponent().getClassName());
        // An OK result from the drug screen makes the inverse screen finish with OK in turn,
        // passing success back along the chain.
        shadowOf(inverse).receiveResult(toDrugs, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(inverse).getResultCode());
        assertTrue(inverse.isFinishing());
    }

    @Test
    public void theIntroComesFirstUntilItsBoxIsTicked() throws Exception {
        MainActivity main = openRegisters();
        Intent toIntro = tapHealthCard(main);
        // salud_show is not set here, so the card opens the intro.
        assertEquals("veqr.Salud", toIntro.getAction());
        Salud intro = Robolectric.buildActivity(Salud.class, toIntro).setup().visible().get();
        ((CheckBox) intro.findViewById(R.id.checkBox_show)).setChecked(true);
        intro.findViewById(R.id.button_continue).performClick();
        Intent toScan = shadowOf(intro).getNextStartedActivity();
        assertEquals(SaludQR.class.getName(), toScan.getComponent().getClassName());
        assertEquals("s_sal_r", toScan.getStringExtra("registerModelId"));
        assertTrue(intro.isFinishing());
        assertEquals("veqr.SaludQR", tapHealthCard(main).getAction());
    }

    /** Taps the health register's card in the register section; returns the screen it opens. */
    private static Intent tapHealthCard(MainActivity main) {
        RecyclerView cards = main.findViewById(R.id.rv);
        // The RecyclerView has no children until it is measured and laid out; at 1080 by 4000 the
        // register cards get laid out, and a card that does not fit is not searched.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 4000);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Every matching card is clicked; the caller gets only the first Intent started, or
            // null if none matched.
            if (texts(cards.getChildAt(i)).contains("Registro de salud")) {
                cards.getChildAt(i).findViewById(R.id.main_item_container).performClick();
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** The app from its launcher to the main screen's register section, synced from the server. */
    private static MainActivity openRegisters() throws Exception {
        // The launcher screen starts MainActivity, and that started Intent is used to build it.
        Activity intro = Launcher.launch(null).get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().visible().get();
        Launcher.awaitRequests();
        // Opens the register section, then waits until the synced health register model is in the
        // local database before returning.
        main.findViewById(R.id.lay_register).performClick();
        Launcher.await(() -> DatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).getDao()
                .getRegisterModel("s_sal_r") != null);
        Launcher.awaitRequests();
        return main;
    }

    /** Searches, taps the first drug found, clears the search and continues. */
    private static void pick(SaludDrugSelect drugs, String search) {
        EditText field = drugs.findViewById(R.id.editText_drug_select);
        field.setText(search);
        // Called for its layout side effect, so the first result row exists before it is tapped.
        rows(drugs);
        ((RecyclerView) drugs.findViewById(R.id.rv_drug_list)).getChildAt(0).findViewById(R.id.cv).performClick();
        field.setText("");
        drugs.findViewById(R.id.button_continue).performClick();
    }

    /** The texts of the drugs the search shows. */
    private static List<String> rows(SaludDrugSelect drugs) {
        RecyclerView found = drugs.findViewById(R.id.rv_drug_list);
        found.measure(0, 0);
        found.layout(0, 0, 1080, 2000);
        return texts(found);
    }

    private static Intent next(Activity from) throws Exception {
        // Polls until from has started a screen, then consumes that Intent so the next call sees
        // only later ones.
        Launcher.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(view, texts);
        return texts;
    }
}
