package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import ve.jmtsolutiontechnologyca.veqr.activities.ExtraInfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.InfoActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.IntroActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.MercadoDatosActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.QrScannerReporteActivity;
import ve.jmtsolutiontechnologyca.veqr.activities.reports.mercado.ReporteMercadoListActivity;
import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;
import ve.jmtsolutiontechnologyca.veqr.fragments.ReporteFragment;
import ve.jmtsolutiontechnologyca.veqr.model.AlarmEntry;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.SharedState;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private BackendServer server;
    private Application app;
    private DatabaseHelper dao;

    @Before
    public void signedIn() throws Exception {
        Launcher.resetSingletons();
        server = BackendServer.start(18080);
        server.addUser("12345678", "clave123", "Maria Perez", "maria@example.com", "04141234567");
        AppSession.getInstance().user.id = "12345678";
        AppSession.getInstance().user.name = "Maria Perez";
        AppSession.getInstance().save();
        app = RuntimeEnvironment.getApplication();
        dao = DatabaseProvider.getInstance(app).getDao();
        // Nothing in the app fills the report tables: a report and the reminder settings of its
        // first filing (the stand-in answers it with "o" 1) are stored as the DAO reads them.
        dao.database.execSQL("INSERT INTO report (id, title, description, color, info, questions) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"1", "Precio del pan", "Reporte semanal", "#2E7D32", "Indique el precio de hoy.",
                        "[{\"id\":5,\"p\":\"Precio\",\"t\":2,\"o\":1}]"});
        dao.database.execSQL("INSERT INTO report_details (id, alarm_interval, alarm_frequency) VALUES ('1', 2, 1)");
    }

    @After
    public void stopServer() {
        CameraSource.setFrameSource(null);
        server.stop();
    }

    private Activity next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().visible().get();
    }

    @Test
    public void reportFiledFromTheReporteSectionReachesTheServerAndSetsItsReminder() throws Exception {
        Activity intro = Launcher.launch(null).get();
        MainActivity main = (MainActivity) next(intro, MainActivity.class);
        main.findViewById(R.id.lay_reporte).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.rv);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals("1", open.getStringExtra("idreporte"));
        assertFalse(open.getBooleanExtra("from_qr", true));

        Activity info = next(main, InfoActivity.class);
        info.findViewById(R.id.button_continue).performClick();
        Activity form = next(info, ExtraInfoActivity.class);
        firstEditText(form.findViewById(R.id.content_data)).setText("2.50");
        form.findViewById(R.id.toolbar_accept).performClick();
        Launcher.await(form::isFinishing);

        Map<String, String> filed = server.filedReport(1);
        assertEquals("1", filed.get("id"));
        assertTrue(filed.get("datos").contains("2.50"));
        AlarmEntry alarm = dao.getAlarm("1");
        assertEquals(2, alarm.intervalHours);
        assertEquals(1, alarm.repeatCount);
        assertEquals(AlarmaReporteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void reminderNotificationOpensTheAppOnTheReporteSection() throws Exception {
        AlarmEntry alarm = new AlarmEntry();
        alarm.reportId = "1";
        alarm.requestCode = "1700000000";
        alarm.intervalHours = 2;
        alarm.repeatCount = 1;
        dao.insertAlarm(alarm);
        Robolectric.buildIntentService(AlarmaReporteService.class, new Intent(app, AlarmaReporteService.class)).create().handleIntent();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertEquals(2 * 3600 * 1000L, scheduled.getIntervalMs());

        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        Robolectric.buildIntentService(SyncAlarmCheckReporte.class, fired).create().handleIntent();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Precio del pan", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The last reminder clears the alarm and its filing's reminder settings.
        assertNull(dao.getAlarm("1"));
        assertEquals(0, dao.getReportDetails("1").alarmInterval);

        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tapped.getComponent().getClassName());
        Launcher.resetSingletons();
        Activity intro = Robolectric.buildActivity(IntroActivity.class, tapped).setup().get();
        next(intro, MainActivity.class);
        assertTrue(SharedState.getInstance().currentFragment instanceof ReporteFragment);
    }

    @Test
    public void marketPriceScannedAndSavedIsListed() throws Exception {
        RegisterModel mercado = new RegisterModel();
        mercado.id = app.getString(R.string.mercado);
        mercado.title = "Mercado";
        mercado.description = "Precios de productos";
        mercado.type = 2;
        dao.insertRegisters(Collections.singletonList(mercado));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Bitmap barcode = ean("759123456789");
        CameraSource.setFrameSource(() -> barcode);

        // No screen of the app opens the mercado register's intro; it is started as its callers do.
        Activity info = Robolectric.buildActivity(InfoActivity.class,
                new Intent(app, InfoActivity.class).putExtra("registerModelId", mercado.id)).setup().get();
        info.findViewById(R.id.button_continue).performClick();
        Activity list = next(info, ReporteMercadoListActivity.class);
        Launcher.await(() -> !dao.getRubroList().isEmpty());
        Intent scan = shadowOf(list).getNextStartedActivity();
        Activity scanner = Robolectric.buildActivity(QrScannerReporteActivity.class, scan).setup().visible().get();
        SurfaceView sv = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.scanner_preview)).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
        Launcher.await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent data = shadowOf(scanner).peekNextStartedActivity();
        assertEquals("7591234567894", data.getStringExtra("codebar"));

        Activity form = next(scanner, MercadoDatosActivity.class);
        ((EditText) form.findViewById(R.id.edt_Descripcion)).setText("Harina PAN 1kg");
        ((EditText) form.findViewById(R.id.edt_Precio)).setText("1.75");
        ((EditText) form.findViewById(R.id.edtRubro)).setText("Arroz");
        ((CheckBox) form.findViewById(R.id.chbRifNOT)).setChecked(true);
        form.findViewById(R.id.floatingAddButton).performClick();
        assertTrue(form.isFinishing());
        shadowOf(scanner).receiveResult(data, Activity.RESULT_OK, null);
        assertTrue(scanner.isFinishing());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(list.findViewById(R.id.rv), texts);
        assertTrue(texts.toString(), texts.contains("7591234567894") && texts.contains("1.75") && texts.contains("Arroz"));
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Bitmap ean(String digits) throws Exception {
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
