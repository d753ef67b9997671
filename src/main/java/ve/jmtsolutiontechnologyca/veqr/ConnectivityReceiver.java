/*
 * Starts uploadService whenever it receives a broadcast while an active network is connected,
 * unless UploadState reports that an upload is already running.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ve.jmtsolutiontechnologyca.veqr.services.UploadState;

public class ConnectivityReceiver extends BroadcastReceiver {
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        // A missing ConnectivityManager or no active network both count as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkAvailable(context) && !UploadState.getInstance().running) {
            try {
                // If the system refuses to start the service, the request is dropped silently.
                context.startService(new Intent(context, uploadService.class));
            } catch (Exception ignored) {
            }
        }
    }
}
