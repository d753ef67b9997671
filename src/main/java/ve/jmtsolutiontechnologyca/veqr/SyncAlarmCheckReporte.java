/*
 * Runs when a report alarm fires, for the report named by the "id" extra. It loads the report and
 * its AlarmEntry and posts a notification on the "veqr_somos_venezuela_reportes" channel that
 * opens IntroActivity with "reporte" set to 1. It then counts down the alarm's repeats. When the
 * count reaches zero it cancels the alarm, deletes the entry and updates the report's details;
 * otherwise it saves the lower count. The intent it receives has the same shape as the one
 * AlarmaReporteService schedules.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ve.jmtsolutiontechnologyca.veqr.activities.IntroActivity;
import ve.jmtsolutiontechnologyca.veqr.model.AlarmEntry;
import ve.jmtsolutiontechnologyca.veqr.model.ReportDetails;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

import thirdparty.html.HtmlParser;

public class SyncAlarmCheckReporte extends IntentService {
    public SyncAlarmCheckReporte() {
        super("SyncAlarmCheckReporte");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A missing id becomes an empty string. A report that is not found throws on the next
            // line, and the outer catch absorbs it like every other failure here.
            String id = intent.getExtras().getString("id");
            if (id == null)
                id = "";
            Report report = DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().getReport(id);
            ReportDetails reportDetails = report.details;
            AlarmEntry alarm = DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().getAlarm(id);
            // Without its alarm entry or its details, the report is skipped and no notification is
            // posted.
            if (alarm == null || reportDetails == null) {
                stopService(intent);
                return;
            }
            Intent intent1 = new Intent(veQrApp.getAppContext(), IntroActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent1.putExtra("reporte", 1);
            // Request code 0 with FLAG_UPDATE_CURRENT means every such notification shares one
            // PendingIntent, and the latest extras replace the earlier ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(veQrApp.getAppContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) veQrApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from Android O; the channel is created once, when it is
                // absent.
                if (notificationManager != null && notificationManager.getNotificationChannel("veqr_somos_venezuela_reportes") == null) {
                    AppUtils.createChannel(veQrApp.getAppContext(), notificationManager, "veqr_somos_venezuela_reportes", getString(R.string.report_channel_name), getString(R.string.report_channel_description));
                }
            }
            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(veQrApp.getAppContext(), "veqr_somos_venezuela_reportes");
            mBuilder.setSmallIcon(R.drawable.ic_static_notification);
            mBuilder.setContentTitle(HtmlParser.parse(report.title).text());
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(veQrApp.getAppContext().getResources(), R.drawable.notifications_ico));
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
            mBuilder.setContentText(getString(R.string.actualice_estado_reporte));
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            // 1 is NotificationCompat.PRIORITY_HIGH.
            mBuilder.setPriority(1);
            if (!AppSession.getInstance().active)
                mBuilder.setContentIntent(pendingIntent);
            if (notificationManager != null)
                notificationManager.notify(alarm.requestCode.isEmpty() ? id.hashCode() : Integer.parseInt(alarm.requestCode), mBuilder.build());
            // Example: an entry starting with repeatCount 3 posts three notifications; the third
            // run brings it to 0 and removes the alarm.
            alarm.repeatCount--;
            if (alarm.repeatCount == 0) {
                if (!alarm.requestCode.isEmpty()) {
                    // Built from the received intent and the same request code, so it matches the
                    // PendingIntent that AlarmaReporteService scheduled.
                    PendingIntent alarmIntent = PendingIntent.getService(this, Integer.parseInt(alarm.requestCode), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (alarmManager != null)
                        alarmManager.cancel(alarmIntent);
                }
                DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().deleteAlarm(id);
                DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().updateReportDetails(reportDetails.id);
            } else {
                DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().updateAlarm(alarm);
            }
        } catch (Exception ignored) {
        }
    }
}
