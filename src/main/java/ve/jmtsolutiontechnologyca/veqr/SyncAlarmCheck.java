package ve.jmtsolutiontechnologyca.veqr;

import android.app.IntentService;
import android.content.Intent;

import ve.jmtsolutiontechnologyca.veqr.executor.AppFlags;

public class SyncAlarmCheck extends IntentService {
    public SyncAlarmCheck() {
        super("SyncAlarmCheck");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AppFlags.getInstance().enabled) {
            Intent i= new Intent(veQrApp.getAppContext(), uploadService.class);
            veQrApp.getAppContext().startService(i);
        }
    }
}
