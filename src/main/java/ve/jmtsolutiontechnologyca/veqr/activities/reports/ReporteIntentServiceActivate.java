/*
 * Handles a background intent carrying a report id: it loads that report, marks its status as 1
 * and posts a notification that opens IntroActivity. Work runs only when the id is non-empty and
 * the report exists; otherwise the intent is dropped with no notification. On Android O and later,
 * the notification channel is created the first time it is missing. The notification title and
 * text come from the report title, parsed from HTML into plain text.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.reports;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import thirdparty.html.HtmlParser;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.IntroActivity;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

public class ReporteIntentServiceActivate extends IntentService {

    public static final String EXTRA_REPORTE_ID = "id";

    public ReporteIntentServiceActivate() {
        // IntentService uses this name for the worker thread that runs onHandleIntent, so each
        // intent is handled there one at a time.
        super("ReporteReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing or empty id skips all work below, so no status change and no notification
        // happen.
        String IdReporte = intent.getStringExtra(EXTRA_REPORTE_ID);

        if (IdReporte != null && !IdReporte.isEmpty()) {

            Report report = DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().getReport(IdReporte);

            if (report != null) {
                // The status is written before the notification is built, so it is stored even if
                // building or posting the notification fails later.
                DatabaseProvider.getInstance(veQrApp.getAppContext()).getDao().updateReportStatus(IdReporte, 1);

                Intent resultIntent = new Intent(veQrApp.getAppContext(), IntroActivity.class);
                resultIntent.putExtra("reporte", 1);

                // With SINGLE_TOP, an IntroActivity already on top of its task receives this
                // intent through onNewIntent instead of a new instance being started.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent slot, so every
                // notification from here replaces the extras of the previous one.
                PendingIntent mResultPendingIntent =
                        PendingIntent.getActivity(
                                veQrApp.getAppContext(),
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                NotificationManager mNotifyMgr =
                        (NotificationManager) veQrApp.getAppContext().getSystemService(NOTIFICATION_SERVICE);

                String CHANNEL_ID = "veqr_somos_venezuela_reportes";

                // Channels exist only from API 26; the null check means createChannel runs just
                // once per install, until the channel is deleted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel notificationChannel = mNotifyMgr.getNotificationChannel(CHANNEL_ID);
                    if (notificationChannel == null) {
                        AppUtils.createChannel(veQrApp.getAppContext(),mNotifyMgr,
                                CHANNEL_ID,
                                getString(R.string.report_channel_name),
                                getString(R.string.report_channel_description)
                        );
                    }
                }

                // The content text joins the reporte_activo1 string, the plain title and a closing
                // double quote.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(veQrApp.getAppContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_static_notification)
                        .setContentTitle(HtmlParser.parse(report.title)
                                .text())
                        .setLargeIcon(BitmapFactory.decodeResource(veQrApp.getAppContext().getResources(),
                                R.drawable.notifications_ico))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(veQrApp.getAppContext().getString(R.string.reporte_activo1) +
                                HtmlParser.parse(report.title)
                                        .text() + "\"")
                        .setAutoCancel(true)
                        .setContentIntent(mResultPendingIntent)
                        .setPriority(1);


                // Id 1 is fixed, so a newer report notification replaces an older one still
                // showing.
                mNotifyMgr.notify(1, mBuilder.build());
            }
        }
    }
}
