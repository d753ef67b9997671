/*
 * The work runs as a chain rather than a loop: onHandleIntent reads the pending deletes and
 * changed records from the DAO, and processNext queues one request on RequestManager. That
 * request's onPostExecute either clears the item's pending mark and calls processNext again, or
 * ends the run. onHandleIntent returns after the first enqueue, so the later steps happen in these
 * callbacks. The current item fields are the state shared between processNext and buildRequest.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Sends the changes made to the user's saved QR codes to the server: first the codes deleted on
 * the device (persona/qr/remove), then the edited ones (persona/qr/update: answers and public
 * flag). One request at a time; UploadState.running is set while it works, so callers start it
 * only when no upload is running.
 */
public class synQrService extends IntentService {

    /**
     * In-memory copies of the DAO's pending lists; the head of each is the next item sent.
     */
    List<String> deleteQueue;
    List<QrRecord> qrQueue;
    /**
     * The item in flight. processNext sets it before enqueueing, and buildRequest reads it on the
     * task's worker thread.
     */
    String currentDeleteId;
    QrRecord currentQr;

    public synQrService() {
        super("synQrService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before the queues are read, so a caller that checks the flag will not start a second
        // run.
        UploadState.getInstance().running = true;
        deleteQueue = DatabaseProvider.getInstance(this).getDao().getPendingQrDeletes();
        qrQueue = DatabaseProvider.getInstance(this).getDao().getPendingQrRecords();
        processNext();
    }

    private void processNext() {
        // Every pending delete is sent before any update.
        if (deleteQueue.size() > 0) {
            currentDeleteId = deleteQueue.get(0);
            RequestManager.getInstance().enqueue(new ServiceRequest(new QrRemoveTask(),
                    "synQrServiceRemove" + currentDeleteId, ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "persona/qr/remove"));
        } else if (qrQueue.size() > 0) {
            currentQr = qrQueue.get(0);
            RequestManager.getInstance().enqueue(new ServiceRequest(new QrUpdateTask(),
                    "synQrServiceUpdate" + currentQr.id, ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "persona/qr/update"));
        } else {
            // Both queues are empty, so the run is done.
            UploadState.getInstance().running = false;
        }
    }

    public HttpResponse buildRequest(String url) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("screenname", "P" + AppSession.getInstance().user.id);
        // The token is made before current_timestamp is read, because getCurrentTimestamp returns
        // the seconds that this token was signed with.
        data.put("token", AppUtils.generateToken(this, AppSession.getInstance().user.id, "P"));
        data.put("current_timestamp", AppUtils.getCurrentTimestamp());
        if (url.endsWith("qr/remove")) {
            data.put("id", currentDeleteId);
        } else if (url.endsWith("qr/update")) {
            // The record's answers, public flag and update date are sent as the server's short
            // keys r, pu and fecha.
            data.put("id", currentQr.id);
            data.put("r", currentQr.answers);
            data.put("pu", String.valueOf(currentQr.isPublic));
            data.put("fecha", currentQr.updateDate);
        }
        return new HttpClient().post(url, data);
    }

    /**
     * The reply is "1" when the server took the change and "0" when it did not; any other
     * outcome stops the run, and the change waits for the next one.
     */
    private static boolean accepted(HttpResponse result) {
        // For example, a body of "1\n" trims to "1" and is accepted. A body of "0", a null body or
        // any status other than 200 is not.
        return result.statusCode == 200 && result.body != null && result.body.trim().contentEquals("1");
    }

    private class QrRemoveTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            // Called first, whatever the reply.
            super.finishTask();
            if (accepted(result)) {
                // The DAO mark is cleared so a later run will not send this delete again. The
                // in-memory entry is then dropped, and the next item is sent.
                DatabaseProvider.getInstance(synQrService.this).getDao().deletePendingQrDelete(currentDeleteId);
                deleteQueue.remove(currentDeleteId);
                processNext();
            } else {
                // The item keeps its pending mark in the database and stays at the head, so the
                // next run sends it again.
                UploadState.getInstance().running = false;
            }
        }
    }

    private class QrUpdateTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            if (accepted(result)) {
                // clearQrDirty keeps getPendingQrRecords from returning this record again. The
                // remove call drops the same object that processNext took from the head.
                DatabaseProvider.getInstance(synQrService.this).getDao().clearQrDirty(currentQr.id);
                qrQueue.remove(currentQr);
                processNext();
            } else {
                UploadState.getInstance().running = false;
            }
        }
    }
}
