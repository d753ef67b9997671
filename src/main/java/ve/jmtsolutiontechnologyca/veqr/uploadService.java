/*
 * Uploads data waiting in the local database as one chain of requests: pending market products
 * first, then registrations, then person items, then message responses. Each step enqueues one
 * request through RequestManager, and the next is enqueued only from that request's onPostExecute,
 * after the reply has been applied to the database. The current item and the queues live in
 * instance fields that a step sets before enqueueing and that buildRequest and the tasks read.
 * UploadState.running marks a chain in progress, and a repeating alarm to SyncAlarmCheck stays
 * armed until a run finds nothing left, so a chain stopped by a failed reply starts again later.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry;
import ve.jmtsolutiontechnologyca.veqr.model.Message;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.UploadState;

/**
 * Clase que gestiona subida de informacion de registro, salud y datos de personas,
 * hacia el servidor
 */
public class uploadService extends IntentService {

    /**
     * The person item whose request is in flight; buildRequest reads its fields and
     * PersonUploadTask removes it from personQueue after a final reply.
     */
    RegisterItem2 currentPerson;
    /**
     * The registration in flight; its version (1 add, 0 remove) picks the endpoint and decides
     * whether it is stored as a registration after success.
     */
    RegisterModel currentRegistration;
    List<RegisterItem2> personQueue;
    List<RegisterModel> registrationQueue;
    List<Message> messageQueue;
    QrHelper locationHelper;
    ScannedPerson userSession;
    List<MercadoEntry> mercadoQueue;
    /**
     * 0 while removals are uploaded and 1 for new products; it picks the endpoint and is passed to
     * markMercadoUploaded.
     */
    int mercadoOperation;

    public uploadService() {
        super("uploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before anything is enqueued so SyncAlarmCheck does not start a second run while this
        // chain is going.
        UploadState.getInstance().running = true;
        // Armed at the start so that, if a reply stops the chain, the alarm retries every five
        // minutes; it is cancelled only by a run that finds every queue empty.
        scheduleSync(true);
        locationHelper = new QrHelper();
        userSession = AppSession.getInstance().user;
        // Loaded here because processNext reads registrationQueue without loading it itself.
        registrationQueue = DatabaseProvider.getInstance(this).getDao().getPendingRegisters();
        processMercadoQueue();
    }

    /**
     * Uploads the market report's products waiting (saveMercadoEntry): those removed first, then
     * those filed, one at a time; with none left it goes on with the registrations and the rest.
     */
    private void processMercadoQueue() {
        // Removals are sent before any new product: the add list is read only when no removal is
        // pending. Example: with two removals and three adds waiting, both removals go first, and
        // each reply reloads the lists.
        mercadoOperation = 0;
        mercadoQueue = DatabaseProvider.getInstance(this).getDao().getPendingMercadoEntries(0);
        if (mercadoQueue.isEmpty()) {
            mercadoOperation = 1;
            mercadoQueue = DatabaseProvider.getInstance(this).getDao().getPendingMercadoEntries(1);
        }
        if (mercadoQueue.isEmpty()) {
            processNext();
            return;
        }
        // Only the head entry is sent; buildRequest reads mercadoQueue.get(0) again on the worker
        // thread, so the list must not change before the reply.
        RequestManager.getInstance().enqueue(new ServiceRequest(new MercadoUploadTask(),
                "uploadServiceMercado" + mercadoQueue.get(0).codebar, ServiceRequest.RequestPriority.MEDIUM,
                getResources().getString(R.string.service_url) + (mercadoOperation == 1 ? "mercado/producto/new" : "mercado/producto/remove")));
    }

    private void processNext() {
        // Handles the head registration; each successful reply removes it and calls back here, and
        // with none left the chain moves on to person items and then message responses.
        if (registrationQueue.size() > 0) {
            currentRegistration = registrationQueue.get(0);
            // Version 1 uploads a new registration and version 0 removes one; any other version
            // enqueues nothing.
            if (currentRegistration.version == 1) {
                RequestManager.getInstance().enqueue(new ServiceRequest(new RegistrationUploadTask(),
                        "uploadServiceAdd" + currentRegistration.id, ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url)+"persona/registro/new"));
            } else if (currentRegistration.version == 0) {
                RequestManager.getInstance().enqueue(new ServiceRequest(new RegistrationUploadTask(),
                        "uploadServiceRemove" + currentRegistration.id, ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url)+"persona/registro/remove"));
            }

        } else {
            // Person items and message responses are read from the database only once
            // registrations are done, so each stage sees rows stored while earlier stages ran.
            personQueue = DatabaseProvider.getInstance(this).getDao().getPendingRegisterItems(false);
            if (personQueue.size() > 0) {
                processPersonQueue();
            } else {
                messageQueue = DatabaseProvider.getInstance(this).getDao().getPendingNotificationResponses();
                if (messageQueue.size() > 0) {
                    processMessageQueue();
                } else {
                    UploadState.getInstance().running = false;
                    scheduleSync(false);
                }
            }
        }

    }

    /**
     * Request code 482 with the same SyncAlarmCheck intent names one PendingIntent, so cancel
     * clears the alarm set before, and enable re-arms it to fire now and then every 300000 ms
     * (1000 × 60 × 5).
     */
    private void scheduleSync(boolean enable) {
        Calendar cal = Calendar.getInstance();
        PendingIntent pendingIntent;
        Intent serviceIntent = new Intent(this, SyncAlarmCheck.class);

        pendingIntent = PendingIntent.getService(this, 482, serviceIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {}
        if (enable) {
            // 5 minutes period
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000 * 60 * 5, pendingIntent);
        }
    }

    private void processMessageQueue() {
        if (messageQueue.size() > 0) {
            RequestManager.getInstance().enqueue(new ServiceRequest(new ResponseTask(),
                    "uploadServiceNotificationResponse"+messageQueue.get(0).status, ServiceRequest.RequestPriority.MEDIUM,
                    getResources().getString(R.string.service_url) + "mensajes/respuesta/new"));
        } else {
            // Reached only when ResponseTask has sent the last response, since processNext calls
            // this method only with a non-empty list; running is cleared here.
            UploadState.getInstance().running = false;
        }
    }

    private void processPersonQueue() {
        if (personQueue.size() > 0) {
            currentPerson = personQueue.get(0);
            // Operation 1 adds and 0 removes; an add whose registerId equals either health string
            // resource goes to the health endpoint instead of the person endpoint.
            if (currentPerson.operation == 1) {
                if (!currentPerson.registerId.contentEquals(getString(R.string.s_sal_r)) &&
                        !currentPerson.registerId.contentEquals(getString(R.string.s_sal_e))) {
                    RequestManager.getInstance().enqueue(new ServiceRequest(new PersonUploadTask(),
                            "uploadServiceAddItem"+currentPerson.registerId+currentPerson.cedula, ServiceRequest.RequestPriority.MEDIUM,
                            getResources().getString(R.string.service_url)+"registrar/persona/new"));
                } else {
                    RequestManager.getInstance().enqueue(new ServiceRequest(new PersonUploadTask(),
                            "saludAddItem"+currentPerson.registerId+currentPerson.cedula, ServiceRequest.RequestPriority.MEDIUM,
                            getResources().getString(R.string.service_url)+"registro/especial/salud"));
                }
            } else if (currentPerson.operation == 0) {
                RequestManager.getInstance().enqueue(new ServiceRequest(new PersonUploadTask(),
                        "uploadServiceRemoveItem"+currentPerson.registerId+currentPerson.cedula, ServiceRequest.RequestPriority.MEDIUM,
                        getResources().getString(R.string.service_url)+"registrar/persona/remove"));
            }
        } else {
            // Once the person list is used up, the stages are checked again from registrations
            // down, each reloaded from the database, so rows stored during the run are uploaded
            // before it ends.
            registrationQueue = DatabaseProvider.getInstance(this).getDao().getPendingRegisters();
            if (registrationQueue.size() > 0) {
                processNext();
            } else {
                personQueue = DatabaseProvider.getInstance(this).getDao().getPendingRegisterItems(false);
                if (personQueue.size() > 0) {
                    processPersonQueue();
                } else {
                    messageQueue = DatabaseProvider.getInstance(this).getDao().getPendingNotificationResponses();
                    if (messageQueue.size() > 0) {
                        processMessageQueue();
                    } else {
                        UploadState.getInstance().running = false;
                        scheduleSync(false);
                    }
                }
            }
        }
    }

    /**
     * Every request carries screenname "P" plus the user id, a token from buildSignature and
     * getLastTimestamp; the other fields come from the current item of the stage the URL names. It
     * runs in the task's doInBackground, reading the fields set before the enqueue.
     */
    public HttpResponse buildRequest(String url) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("screenname", "P"+ userSession.id);
        data.put("token", locationHelper.buildSignature(this, userSession.id, "P"));
        data.put("current_timestamp", locationHelper.getLastTimestamp());
        // Suffixes tell the endpoints apart: persona/registro/new ends with registro/new,
        // registrar/persona/new with persona/new and registro/especial/salud with salud, so each
        // URL matches one branch.
        if (url.endsWith("registro/new")) {
            data.put("id", currentRegistration.id);
            data.put("titulo", currentRegistration.title);
            data.put("descripcion", currentRegistration.description);
        } else if (url.endsWith("registro/remove")) {
            data.put("id", currentRegistration.id);
        }
        if (url.endsWith("persona/new") || url.endsWith("salud")) {
            data.put("id", currentPerson.registerId);
            data.put("tipo", String.valueOf(currentPerson.type));
            data.put("fecha", currentPerson.date);
            data.put("datos", currentPerson.extraInfo);
            data.put("cedula", currentPerson.cedula);
            data.put("carnet", currentPerson.carnet);
            // Coordinates are sent only for an item that has a location.
            if (currentPerson.location != null) {
                data.put("lat", String.valueOf(currentPerson.location.latitude));
                data.put("lon", String.valueOf(currentPerson.location.longitude));
            }
        } else if (url.endsWith("persona/remove")) {
            data.put("id", currentPerson.registerId);
            data.put("cedula", currentPerson.cedula);
            data.put("tipo", String.valueOf(currentPerson.type));
        }

        // Both market endpoints send the codebar of the head entry; only mercado/producto/new adds
        // the product details, so a removal is keyed by codebar alone.
        if (url.contains("mercado/producto/")) {
            MercadoEntry entry = mercadoQueue.get(0);
            data.put("codebar", entry.codebar);
            if (url.endsWith("new")) {
                data.put("rif", entry.rif);
                data.put("descripcion", entry.descripcion);
                data.put("precio", String.valueOf(entry.precio));
                data.put("rubro", entry.rubro);
                data.put("peso", entry.peso);
                data.put("lat", entry.lat);
                data.put("lon", entry.lon);
            }
        }

        // A response is sent with its status under "id", its text under "datos" and its sender
        // under "fecha".
        if (url.endsWith("respuesta/new")) {
            data.put("id", String.valueOf(messageQueue.get(0).status));
            data.put("datos", String.valueOf(messageQueue.get(0).text));
            data.put("fecha", String.valueOf(messageQueue.get(0).sender));
        }

        return new HttpClient().post(url, data);
    }

    private class ResponseTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }


        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // A body of 1 means the server took the response: its pending row is cleared by status
            // and the next one is sent. A body of 0, a body that is not a number or a status other
            // than 200 clears running and leaves the rest for the next run.
            if (result.statusCode == 200) {
                try {
                    switch (Integer.parseInt(result.body)) {
                        case 0:
                            UploadState.getInstance().running = false;
                            break;
                        case 1:
                            DatabaseProvider.getInstance(uploadService.this).getDao().clearPendingResponse(
                                    messageQueue.get(0).status);
                            messageQueue.remove(0);
                            processMessageQueue();
                            break;
                    }
                } catch (Exception e) {
                    UploadState.getInstance().running = false;
                }

            } else {
                UploadState.getInstance().running = false;
            }
        }
    }

    /** The reply is 1 when the server took the product; anything else stops the upload until the next start. */
    private class MercadoUploadTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            // The body is trimmed, so a reply of "1" followed by a line break still counts.
            // processMercadoQueue then reloads both lists from the database instead of removing
            // the entry from mercadoQueue.
            if (result.statusCode == 200 && result.body.trim().equals("1")) {
                DatabaseProvider.getInstance(uploadService.this).getDao().markMercadoUploaded(mercadoQueue.get(0).codebar, mercadoOperation);
                processMercadoQueue();
            } else {
                UploadState.getInstance().running = false;
            }
        }
    }

    private class PersonUploadTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }


        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            if (result.statusCode == 200) {
                // An add is answered with a JSON object whose "op" gives the outcome; a removal is
                // answered with a plain number.
                if (currentPerson.operation == 1) {
                    try {
                        JSONObject saludResult = new JSONObject(result.body);
                        switch (saludResult.getInt("op")) {
                            case 0:
                                // Op 0 is a refusal. An item older than a week is dropped so it
                                // does not block the queue; a newer one stops the chain to be
                                // retried. Example: date 1000000 and now 1700000 give 700000 >
                                // 604800 (7 × 24 × 3600 seconds), so the item is deleted.
                                if (currentPerson.date != null && !currentPerson.date.isEmpty()) {
                                    int timestamp = Integer.valueOf(currentPerson.date);
                                    int current_timestamp = Integer.valueOf(locationHelper.getCurrentTimestamp());
                                    if (current_timestamp - timestamp > 604800) { // week timeout
                                        DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegisterItem(
                                                currentPerson.registerId, currentPerson.cedula);
                                        personQueue.remove(currentPerson);
                                        processPersonQueue();
                                    } else {
                                        UploadState.getInstance().running = false;
                                    }
                                } else {
                                    UploadState.getInstance().running = false;
                                }
                                break;
                            case 1:
                                // On success the pending row is replaced by a stored item carrying
                                // the name the server returned in "nombres", and a NameRecord
                                // links that name to the cedula with the current time.
                                DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegisterItem(currentPerson.registerId, currentPerson.cedula);
                                currentPerson.name = saludResult.getString("nombres");
                                DatabaseProvider.getInstance(uploadService.this).getDao().insertRegisterItem(currentPerson);
                                NameRecord measure = new NameRecord();
                                measure.name = currentPerson.name;
                                measure.cedula = currentPerson.cedula;
                                measure.date = locationHelper.getCurrentTimestamp();
                                DatabaseProvider.getInstance(uploadService.this).getDao().insertNameRecord(measure);
                                personQueue.remove(currentPerson);
                                processPersonQueue();
                                break;
                        }
                    } catch (JSONException e){
                        UploadState.getInstance().running = false;
                    }
                } else {
                    try {
                        switch (Integer.parseInt(result.body)) {
                            case 0:
                                if (currentPerson.date != null && !currentPerson.date.isEmpty()) {
                                    int timestamp = Integer.valueOf(currentPerson.date);
                                    int current_timestamp = Integer.valueOf(locationHelper.getCurrentTimestamp());
                                    if (current_timestamp - timestamp > 604800) { // week timeout
                                        DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegisterItem(
                                                currentPerson.registerId, currentPerson.cedula);
                                        personQueue.remove(currentPerson);
                                        processPersonQueue();
                                    } else {
                                        UploadState.getInstance().running = false;
                                    }
                                } else {
                                    UploadState.getInstance().running = false;
                                }
                                break;
                            case 1:
                                DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegisterItem(
                                        currentPerson.registerId, currentPerson.cedula);
                                personQueue.remove(currentPerson);
                                processPersonQueue();
                                break;
                        }
                    } catch (Exception e) {
                        UploadState.getInstance().running = false;
                    }
                }
            }  else if (result.statusCode == 400) {
                // Error en el formulario
                DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegisterItem(
                        currentPerson.registerId, currentPerson.cedula);
                // After a 400 the item is deleted and skipped rather than retried, so it cannot
                // hold back the items behind it.
                personQueue.remove(currentPerson);
                processPersonQueue();
            } else {
                // Any other status stops the chain with the item still pending for the next alarm
                // run.
                UploadState.getInstance().running = false;
            }

        }
    }

    private class RegistrationUploadTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... urls) {
            return buildRequest(urls[0]);
        }


        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();
            if (result.statusCode == 200) {

                try {
                    // Same replies as person removals: 1 accepted and 0 refused, with a refused
                    // registration older than 604800 seconds (a week) deleted and skipped.
                    switch (Integer.parseInt(result.body)) {
                        case 0:
                            if (currentRegistration.date != null && !currentRegistration.date.isEmpty()) {
                                int timestamp = Integer.valueOf(currentRegistration.date);
                                int current_timestamp = Integer.valueOf(locationHelper.getCurrentTimestamp());
                                if (current_timestamp - timestamp > 604800) { // week timeout
                                    DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegister(currentRegistration.id);
                                    registrationQueue.remove(currentRegistration);
                                    processNext();
                                } else {
                                    UploadState.getInstance().running = false;
                                }
                            } else {
                                UploadState.getInstance().running = false;
                            }
                            break;
                        case 1:
                            // On success the pending row is deleted; only an added registration
                            // (version 1) is stored again as a registration, so a removal leaves
                            // nothing behind.
                            DatabaseProvider.getInstance(uploadService.this).getDao().deletePendingRegister(currentRegistration.id);
                            if (currentRegistration.version == 1) {
                                DatabaseProvider.getInstance(uploadService.this).getDao().insertRegister(currentRegistration);
                            }
                            registrationQueue.remove(currentRegistration);
                            processNext();
                            break;
                    }
                } catch (Exception e) {
                    UploadState.getInstance().running = false;
                }
            } else {
                UploadState.getInstance().running = false;
            }
        }
    }
}
