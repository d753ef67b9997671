/*
 * Rebuilds the wake-up alarms for stored report reminders. It first cancels the alarm whose
 * request code arrives in the "rq" extra, if that alarm is still registered. It then walks every
 * stored AlarmEntry. Each entry with a request code and no registered PendingIntent either gets an
 * inexact repeating alarm that starts SyncAlarmCheckReporte for its report id, or is cancelled and
 * deleted when no repeats remain. alarmManager is set in onHandleIntent, before
 * scheduleReportAlarms uses it.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

import ve.jmtsolutiontechnologyca.veqr.model.AlarmEntry;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

public class AlarmaReporteService extends IntentService {
    private AlarmManager alarmManager;

    public AlarmaReporteService() {
        super("AlarmaReporteService");
    }

    private void scheduleReportAlarms() {
        try {
            // A request code that parseInt rejects throws; the outer catch then ends the loop for
            // every remaining entry.
            for (AlarmEntry e : DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().getAlarms()) {
                Calendar calendar = Calendar.getInstance();
                Intent intent = new Intent(this, SyncAlarmCheckReporte.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", e.reportId);
                intent.putExtras(bundle);
                if (!e.requestCode.isEmpty()) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // With FLAG_NO_CREATE the result is null only when no matching PendingIntent
                    // exists, so alarms that are already scheduled are left alone. Extras do not
                    // take part in this match.
                    boolean ayay = PendingIntent.getService(veQrApp.getAppContext(), Integer.parseInt(e.requestCode), intent, PendingIntent.FLAG_NO_CREATE) != null;
                    if (!ayay) {
                        if (e.repeatCount > 0) {
                            PendingIntent alarmIntent = PendingIntent.getService(this, Integer.parseInt(e.requestCode), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // The first trigger is one interval from now, then every interval
                            // after that; for example, intervalHours 6 gives 21,600,000 ms.
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (e.intervalHours * 1000L * 60 * 60), e.intervalHours * 1000L * 60 * 60, alarmIntent);
                        } else {
                            PendingIntent alarmIntent = PendingIntent.getService(this, Integer.parseInt(e.requestCode), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            alarmManager.cancel(alarmIntent);
                            DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().deleteAlarm(e.reportId);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            String rq = intent.getStringExtra("rq");
            if (rq != null) {
                Intent intent2 = new Intent(this, SyncAlarmCheckReporte.class);
                // Checks that the PendingIntent exists first, so cancelling never creates one just
                // to discard it.
                boolean ayay = PendingIntent.getService(veQrApp.getAppContext(), Integer.parseInt(rq), intent2, PendingIntent.FLAG_NO_CREATE) != null;
                if (ayay) {
                    alarmManager.cancel(PendingIntent.getService(this, Integer.parseInt(rq), intent2, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            }

            scheduleReportAlarms();
        } catch (Exception ignored) {
        }
    }
}
