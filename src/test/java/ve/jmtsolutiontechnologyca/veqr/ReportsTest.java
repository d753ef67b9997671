/*
 * Robolectric tests file reports and market prices through the real screens against a local
 * BackendServer, starting from a signed-in session that has report 7 on the server. The report
 * path goes from the launcher through the Reporte section, info screen and form. It then checks
 * the filed data, the local reminder alarm and the started services; the reminder path also runs
 * the alarm services by hand and follows the notification's tap. The market path opens the mercado
 * card and reads a barcode, either from a generated EAN-13 bitmap fed to the camera or typed by
 * hand. It then fills MercadoDatosActivity and runs the upload. The market helpers share fields,
 * so openScannerFromTheCard must run before the scan and save steps.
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
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.demo.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.IntroActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.ScannerManualActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.MercadoDatosActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.QrScannerReporteActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.ReporteMercadoListActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.fragments.ReporteFragment;
import ve.jmtsolutiontechnologyca.veqr.model.AlarmEntry;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.SharedState;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * This is the report's field definition as JSON. It is reused when the report is added to the
     * server a second time.
     */
    private static final String PRICE = "[{\"id\":5,\"p\":\"Precio\",\"t\":2,\"o\":1}]";
    private BackendServer server;
    private Application app;
    private DatabaseHelper dao;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        // A report that reminds every 2 hours, once, after each filing.
        server.addReport("7", "Precio del pan", "Reporte semanal", "#2E7D32", "Indique el precio de hoy.", PRICE, 2, 1);
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        app = RuntimeEnvironment.getApplication();
        // The DAO is fetched after the reset, from the same provider the screens use.
        dao = DatabaseProvider.getInstance(app).getDao();
    }

    @After
    public void stopServer() {
        // The frame source is set through a static call, so it is cleared so the next test's
        // camera does not keep this test's barcode.
        CameraSource.setFrameSource(null);
        server.stop();
    }

    /**
     * This fails unless the next started activity is of the expected class; otherwise it builds,
     * sets up and shows that activity.
     */
    private Activity next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().visible().get();
    }

    /** From the start: the Reporte section lists the server's report; its form is filled and sent. */
    private void fileReportFromTheReporteSection(String price) throws Exception {
        MainActivity main = (MainActivity) next(Launcher.launch(null).get(), MainActivity.class);
        main.findViewById(R.id.lay_reporte).performClick();
        // The wait polls until the list has a child, because the report list comes from the
        // server.
        Launcher.await(() -> ((RecyclerView) main.findViewById(R.id.rv)).getChildCount() > 0);
        RecyclerView list = main.findViewById(R.id.rv);
        list.getChildAt(0).performClick();
        // Peeking leaves the intent queued for next(), which takes it.
        assertEquals("7", shadowOf(main).peekNextStartedActivity().getStringExtra("idreporte"));

        Activity info = next(main, InfoActivity.class);
        info.findViewById(R.id.button_continue).performClick();
        Activity form = next(info, ExtraInfoActivity.class);
        // The form's first EditText is the single field PRICE defines.
        firstEditText(form.findViewById(R.id.content_data)).setText(price);
        form.findViewById(R.id.toolbar_accept).performClick();
        // The form finishes only after it has been sent.
        Launcher.await(form::isFinishing);
    }

    /**
     * This drains the queue of started services and returns the last one, or null if none started;
     * earlier starts are thrown away.
     */
    private Intent lastStartedService() {
        Intent last = null, i;
        while ((i = shadowOf(app).getNextStartedService()) != null) last = i;
        return last;
    }

    @Test
    public void reportFiledFromTheReporteSectionReachesTheServerAndSetsItsReminder() throws Exception {
        fileReportFromTheReporteSection("2.50");

        Map<String, String> filed = server.filedReport(1);
        assertEquals("7", filed.get("id"));
        assertTrue(filed.get("datos").contains("2.50"));
        AlarmEntry alarm = dao.getAlarm("7");
        // The alarm copies the report's 2-hour interval and its repeat count of 1.
        assertEquals(2, alarm.intervalHours);
        assertEquals(1, alarm.repeatCount);
        assertEquals(AlarmaReporteService.class.getName(), lastStartedService().getComponent().getClassName());
    }

    @Test
    public void refilingAReportWhoseRemindersTheServerStoppedDropsItsAlarm() throws Exception {
        fileReportFromTheReporteSection("2.50");
        assertNotNull(dao.getAlarm("7"));
        // The same report is put on the server again, with interval 0 and count 0.
        server.addReport("7", "Precio del pan", "Reporte semanal", "#2E7D32", "Indique el precio de hoy.", PRICE, 0, 0);

        fileReportFromTheReporteSection("2.75");
        assertTrue(server.filedReport(1).get("datos").contains("2.75"));
        // Filing again under those settings removes the local alarm.
        assertNull(dao.getAlarm("7"));
    }

    @Test
    public void reminderNotificationOpensTheAppOnTheReporteSection() throws Exception {
        fileReportFromTheReporteSection("2.50");
        // handleIntent runs the service's work at once on the test thread.
        Robolectric.buildIntentService(AlarmaReporteService.class, lastStartedService()).create().handleIntent();
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Two hours in milliseconds is 2 * 3600 * 1000 = 7200000.
        assertEquals(2 * 3600 * 1000L, scheduled.getIntervalMs());

        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        // The alarm's saved intent is run through the check service, which posts the reminder.
        Robolectric.buildIntentService(SyncAlarmCheckReporte.class, fired).create().handleIntent();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Precio del pan", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The last reminder clears the alarm and its filing's reminder settings.
        assertNull(dao.getAlarm("7"));
        assertEquals(0, dao.getReport("7").details.alarmInterval);

        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tapped.getComponent().getClassName());
        // The single-top flag is tested by masking it out of the intent's flags.
        assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Singletons are reset so the section MainActivity opens comes from the tapped intent, not
        // from state this test built.
        Launcher.resetSingletons();
        next(Robolectric.buildActivity(IntroActivity.class, tapped).setup().get(), MainActivity.class);
        assertTrue(SharedState.getInstance().currentFragment instanceof ReporteFragment);
    }

    /**
     * These fields are shared by the market helpers. openScannerFromTheCard and
     * scanProductFromTheCard set them, and saveAndUpload uses them to hand results back.
     */
    private Activity marketList, scanner;
    private ActivityController<QrScannerReporteActivity> scannerScreen;
    private Intent scan, scanned;

    /**
     * From the start: the mercado card, its intro and the product list, which opens the scanner
     * while empty, else through its add button.
     */
    private void openScannerFromTheCard() throws Exception {
        String mercado = app.getString(R.string.mercado);
        // The register's id is the app's mercado string, and its type is 2.
        server.addRegister(mercado, "Mercado", "Precios de productos", 2, "[]");
        // The camera permission is granted so the scanner screen can open the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent card = Launcher.tapRegisterCard(Launcher.launch(null).get(), mercado, "Mercado");
        assertEquals(InfoActivity.class.getName(), card.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InfoActivity.class, card).setup().visible().get();
        info.findViewById(R.id.button_continue).performClick();
        marketList = next(info, ReporteMercadoListActivity.class);
        // This waits until the rubro list has been fetched into the database, then until the other
        // requests are done.
        Launcher.await(() -> !dao.getRubroList().isEmpty());
        Launcher.awaitRequests();
        // An empty product list opens the scanner by itself; otherwise the add button has to be
        // clicked.
        if (shadowOf(marketList).peekNextStartedActivity() == null) {
            marketList.findViewById(R.id.floatingAddButton).performClick();
        }
        scan = shadowOf(marketList).getNextStartedActivity();
        scannerScreen = Robolectric.buildActivity(QrScannerReporteActivity.class, scan).setup().visible();
        scanner = scannerScreen.get();
    }

    /** The scanner opened from the card reads the product's barcode; returns the form it opens. */
    private Activity scanProductFromTheCard() throws Exception {
        // Twelve digits are given, and EAN-13 encoding adds the check digit. Odd places sum to 36
        // and even places to 30 * 3 = 90, so (10 - 126 % 10) % 10 = 4, giving 7591234567894.
        Bitmap barcode = ean("759123456789");
        // The source is set before the scanner opens, so its first frames already carry the
        // barcode.
        CameraSource.setFrameSource(() -> barcode);
        openScannerFromTheCard();
        Launcher.cameraReady(scanner);
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        scannerScreen.pause(); // covered by the form it opened, it stops scanning
        scanned = shadowOf(scanner).getNextStartedActivity();
        while (shadowOf(scanner).getNextStartedActivity() != null) {
            // frames read before the pause open the same form again
        }
        // The form receives the full 13-digit code.
        assertEquals("7591234567894", scanned.getStringExtra("codebar"));
        assertEquals(MercadoDatosActivity.class.getName(), scanned.getComponent().getClassName());
        return Robolectric.buildActivity(MercadoDatosActivity.class, scanned).setup().visible().get();
    }

    /** Saves the form, goes back to the list and runs the upload the save started. */
    private void saveAndUpload(Activity form, String price) throws Exception {
        ((EditText) form.findViewById(R.id.edt_Precio)).setText(price);
        form.findViewById(R.id.floatingAddButton).performClick();
        // Results are handed back by hand down the chain: the form reports to the scanner, the
        // scanner finishes, then the scanner reports to the list.
        assertTrue(form.isFinishing());
        shadowOf(scanner).receiveResult(scanned, Activity.RESULT_OK, null);
        assertTrue(scanner.isFinishing());
        // The scanner screen is stopped and destroyed so it is not left running after this step.
        scannerScreen.stop().destroy();
        shadowOf(marketList).receiveResult(scan, Activity.RESULT_OK, null);
        // Handing the result to the list started the upload service, and its intent is run
        // directly.
        Intent upload = lastStartedService();
        assertEquals(uploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(uploadService.class, upload).create().handleIntent();
        // This polls until the server holds the product at exactly this price, so a second upload
        // with a changed price is also waited for.
        Launcher.await(() -> server.marketProduct("7591234567894") != null
                && price.equals(server.marketProduct("7591234567894").get("precio")));
        Launcher.awaitRequests();
    }

    /** A product filed from the card: its description, rubro, no RIF and price 1.75, uploaded. */
    private void fileProduct() throws Exception {
        fileProduct(scanProductFromTheCard());
    }

    private void fileProduct(Activity form) throws Exception {
        ((EditText) form.findViewById(R.id.edt_Descripcion)).setText("Harina PAN 1kg");
        ((EditText) form.findViewById(R.id.edtRubro)).setText("Arroz");
        ((CheckBox) form.findViewById(R.id.chbRifNOT)).setChecked(true);
        saveAndUpload(form, "1.75");
    }

    @Test
    public void marketPriceScannedFromTheCardIsSavedListedAndUploaded() throws Exception {
        fileProduct();

        assertListed();
        Map<String, String> product = server.marketProduct("7591234567894");
        assertEquals("Harina PAN 1kg", product.get("descripcion"));
        // The server receives the rubro's local id, not its name.
        assertEquals(String.valueOf(dao.getRubroByName("Arroz").id), product.get("rubro"));
        // Nothing for the product is left pending after the upload.
        assertTrue(dao.getPendingMercadoEntries(1).isEmpty());
    }

    private void assertListed() {
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(marketList.findViewById(R.id.rv), texts);
        // All three values must be visible in the product list, and the texts are put in the
        // failure message.
        assertTrue(texts.toString(), texts.contains("7591234567894") && texts.contains("1.75") && texts.contains("Arroz"));
    }

    @Test
    public void marketCodeTypedByHandOpensTheSameFormAndIsSavedAndListed() throws Exception {
        openScannerFromTheCard();
        // The manual switch starts the typing screen, and the scanner is paused because that
        // screen covers it.
        scanner.findViewById(R.id.switch_scanner_manual).performClick();
        scannerScreen.pause();
        Intent manual = shadowOf(scanner).getNextStartedActivity();
        Activity typing = Robolectric.buildActivity(ScannerManualActivity.class, manual).setup().visible().get();
        EditText code = typing.findViewById(R.id.editText_codeEan);
        code.setText("1234"); // codes outside 5-15 digits are refused and the screen stays
        typing.findViewById(R.id.toolbar_accept).performClick();
        assertFalse(typing.isFinishing());
        // The refusal is shown as a toast.
        assertEquals(app.getString(R.string.code_fail), ShadowToast.getTextOfLatestToast());
        code.setText("7591234567894");
        // A code of 13 digits is accepted through the add button, and the typing screen finishes.
        typing.findViewById(R.id.floatingAddButton).performClick();
        assertTrue(typing.isFinishing());
        shadowOf(scanner).receiveResult(manual, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());
        // The typed code's result makes the scanner open the same form as a scan would.
        scanned = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MercadoDatosActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals("7591234567894", scanned.getStringExtra("codebar"));

        fileProduct(Robolectric.buildActivity(MercadoDatosActivity.class, scanned).setup().visible().get());
        assertListed();
        assertTrue(dao.getPendingMercadoEntries(1).isEmpty());
    }

    @Test
    public void aProductScannedAgainOpensWhatWasSavedAndItsChangeIsUploadedAgain() throws Exception {
        fileProduct();

        Activity again = scanProductFromTheCard();
        // Scanning the same code again fills the form with what was saved.
        assertEquals("Harina PAN 1kg", ((EditText) again.findViewById(R.id.edt_Descripcion)).getText().toString());
        assertEquals("Arroz", ((EditText) again.findViewById(R.id.edtRubro)).getText().toString());
        assertEquals("1.75", ((EditText) again.findViewById(R.id.edt_Precio)).getText().toString());
        ((CheckBox) again.findViewById(R.id.chbRifNOT)).setChecked(true);
        saveAndUpload(again, "1.95");
        // The description stays the same on the server, while saveAndUpload has already waited for
        // the price to reach 1.95.
        assertEquals("Harina PAN 1kg", server.marketProduct("7591234567894").get("descripcion"));
    }

    /**
     * This is a depth-first search for the first EditText; the loop condition also ends at views
     * that are not groups.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Bitmap ean(String digits) throws Exception {
        // The code is encoded at 400x160, and each module is painted as a black or white pixel
        // into an ARGB_8888 bitmap.
        BitMatrix m = new MultiFormatWriter().encode(digits, BarcodeFormat.EAN_13, 400, 160);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
