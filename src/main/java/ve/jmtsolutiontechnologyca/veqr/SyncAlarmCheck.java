/*
 * Run by the five-minute alarm that uploadService sets; it starts uploadService again only when
 * UploadState shows no upload running, so a run in progress is not started twice.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.IntentService;
import android.content.Intent;

import ve.jmtsolutiontechnologyca.veqr.services.UploadState;

public class SyncAlarmCheck extends IntentService {
    public SyncAlarmCheck() {
        super("SyncAlarmCheck");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!UploadState.getInstance().running) {
            Intent i= new Intent(veQrApp.getAppContext(), uploadService.class);
            veQrApp.getAppContext().startService(i);
        }
    }
}
