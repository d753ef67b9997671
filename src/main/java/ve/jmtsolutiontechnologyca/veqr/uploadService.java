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

import ve.jmtsolutiontechnologyca.veqr.Utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.executor.AppFlags;
import ve.jmtsolutiontechnologyca.veqr.executor.PrimaryStore;
import ve.jmtsolutiontechnologyca.veqr.executor.RequestQueue;
import ve.jmtsolutiontechnologyca.veqr.model.Account;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.Measure;
import ve.jmtsolutiontechnologyca.veqr.model.Message;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.ServerResponse;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;

/**
 * Clase que gestiona subida de informacion de registro, salud y datos de personas,
 * hacia el servidor
 */
public class uploadService extends IntentService {

    Contact currentPerson;
    Account currentRegistration;
    List<Contact> personQueue;
    List<Account> registrationQueue;
    List<Message> messageQueue;
    QrHelper locationHelper;
    Report userSession;

    public uploadService() {
        super("uploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppFlags.getInstance().enabled = true;
        scheduleSync(true);
        locationHelper = new QrHelper();
        userSession = locationHelper.parseCitizen(
                locationHelper.base64Decode(locationHelper.getPrefString(this, "tkf")));
        registrationQueue = PrimaryStore.getInstance(this).getStore().getPendingRegistrations();
        processNext();
    }

    private void processNext() {
        if (registrationQueue.size() > 0) {
            currentRegistration = registrationQueue.get(0);
            if (currentRegistration.version == 1) {
                RequestQueue.getInstance().enqueue(new QueuedRequest(new RegistrationUploadTask(),
                        "uploadServiceAdd" + currentRegistration.name, QueuedRequest.Priority.MEDIUM,
                        getResources().getString(R.string.service_url)+"persona/registro/new"));
            } else if (currentRegistration.version == 0) {
                RequestQueue.getInstance().enqueue(new QueuedRequest(new RegistrationUploadTask(),
                        "uploadServiceRemove" + currentRegistration.name, QueuedRequest.Priority.MEDIUM,
                        getResources().getString(R.string.service_url)+"persona/registro/remove"));
            }

        } else {
            personQueue = PrimaryStore.getInstance(this).getStore().getPendingPersons();
            if (personQueue.size() > 0) {
                processPersonQueue();
            } else {
                messageQueue = PrimaryStore.getInstance(this).getStore().getPendingMessages();
                if (messageQueue.size() > 0) {
                    processMessageQueue();
                } else {
                    AppFlags.getInstance().enabled = false;
                    scheduleSync(false);
                }
            }
        }

    }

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
            RequestQueue.getInstance().enqueue(new QueuedRequest(new ResponseTask(),
                    "uploadServiceNotificationResponse"+messageQueue.get(0).status, QueuedRequest.Priority.MEDIUM,
                    getResources().getString(R.string.service_url) + "mensajes/respuesta/new"));
        } else {
            AppFlags.getInstance().enabled = false;
        }
    }

    private void processPersonQueue() {
        if (personQueue.size() > 0) {
            currentPerson = personQueue.get(0);
            if (currentPerson.minZoom == 1) {
                if (!currentPerson.title.contentEquals(getString(R.string.s_sal_r)) &&
                        !currentPerson.title.contentEquals(getString(R.string.s_sal_e))) {
                    RequestQueue.getInstance().enqueue(new QueuedRequest(new PersonUploadTask(),
                            "uploadServiceAddItem"+currentPerson.title+currentPerson.category, QueuedRequest.Priority.MEDIUM,
                            getResources().getString(R.string.service_url)+"registrar/persona/new"));
                } else {
                    RequestQueue.getInstance().enqueue(new QueuedRequest(new PersonUploadTask(),
                            "saludAddItem"+currentPerson.title+currentPerson.category, QueuedRequest.Priority.MEDIUM,
                            getResources().getString(R.string.service_url)+"registro/especial/salud"));
                }
            } else if (currentPerson.minZoom == 0) {
                RequestQueue.getInstance().enqueue(new QueuedRequest(new PersonUploadTask(),
                        "uploadServiceRemoveItem"+currentPerson.title+currentPerson.category, QueuedRequest.Priority.MEDIUM,
                        getResources().getString(R.string.service_url)+"registrar/persona/remove"));
            }
        } else {
            registrationQueue = PrimaryStore.getInstance(this).getStore().getPendingRegistrations();
            if (registrationQueue.size() > 0) {
                processNext();
            } else {
                personQueue = PrimaryStore.getInstance(this).getStore().getPendingPersons();
                if (personQueue.size() > 0) {
                    processPersonQueue();
                } else {
                    messageQueue = PrimaryStore.getInstance(this).getStore().getPendingMessages();
                    if (messageQueue.size() > 0) {
                        processMessageQueue();
                    } else {
                        AppFlags.getInstance().enabled = false;
                        scheduleSync(false);
                    }
                }
            }
        }
    }

    public ServerResponse buildRequest(String url) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("screenname", "P"+ userSession.url);
        data.put("token", locationHelper.buildSignature(this, userSession.url, "P"));
        data.put("current_timestamp", locationHelper.getLastTimestamp());
        if (url.endsWith("registro/new")) {
            data.put("id", currentRegistration.name);
            data.put("titulo", currentRegistration.email);
            data.put("descripcion", currentRegistration.token);
        } else if (url.endsWith("registro/remove")) {
            data.put("id", currentRegistration.name);
        }
        if (url.endsWith("persona/new") || url.endsWith("salud")) {
            data.put("id", currentPerson.title);
            data.put("tipo", String.valueOf(currentPerson.maxZoom));
            data.put("fecha", currentPerson.label);
            data.put("datos", currentPerson.color);
            data.put("cedula", currentPerson.category);
            data.put("carnet", currentPerson.icon);
            if (currentPerson.position != null) {
                data.put("lat", String.valueOf(currentPerson.position.latitude));
                data.put("lon", String.valueOf(currentPerson.position.longitude));
            }
        } else if (url.endsWith("persona/remove")) {
            data.put("id", currentPerson.title);
            data.put("cedula", currentPerson.category);
            data.put("tipo", String.valueOf(currentPerson.maxZoom));
        }

        if (url.endsWith("respuesta/new")) {
            data.put("id", String.valueOf(messageQueue.get(0).status));
            data.put("datos", String.valueOf(messageQueue.get(0).text));
            data.put("fecha", String.valueOf(messageQueue.get(0).sender));
        }

        return new FormClient().post(url, data);
    }

    private class ResponseTask extends LoadTask {
        @Override
        protected ServerResponse load(String... urls) {
            return buildRequest(urls[0]);
        }


        @Override
        protected void onResult(ServerResponse result) {
            super.notifyListener();
            if (result.rank == 200) {
                try {
                    switch (Integer.parseInt(result.label)) {
                        case 0:
                            AppFlags.getInstance().enabled = false;
                            break;
                        case 1:
                            PrimaryStore.getInstance(uploadService.this).getStore().deleteMessage(
                                    messageQueue.get(0).status);
                            messageQueue.remove(0);
                            processMessageQueue();
                            break;
                    }
                } catch (Exception e) {
                    AppFlags.getInstance().enabled = false;
                }

            } else {
                AppFlags.getInstance().enabled = false;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return load((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ServerResponse) result);
        }
    }

    private class PersonUploadTask extends LoadTask {
        @Override
        protected ServerResponse load(String... urls) {
            return buildRequest(urls[0]);
        }


        @Override
        protected void onResult(ServerResponse result) {
            super.notifyListener();
            if (result.rank == 200) {
                if (currentPerson.minZoom == 1) {
                    try {
                        JSONObject saludResult = new JSONObject(result.label);
                        switch (saludResult.getInt("op")) {
                            case 0:
                                if (currentPerson.label != null && !currentPerson.label.isEmpty()) {
                                    int timestamp = Integer.valueOf(currentPerson.label);
                                    int current_timestamp = Integer.valueOf(locationHelper.getCurrentTimestamp());
                                    if (current_timestamp - timestamp > 604800) { // week timeout
                                        PrimaryStore.getInstance(uploadService.this).getStore().deletePerson(
                                                currentPerson.title, currentPerson.category);
                                        personQueue.remove(currentPerson);
                                        processPersonQueue();
                                    } else {
                                        AppFlags.getInstance().enabled = false;
                                    }
                                } else {
                                    AppFlags.getInstance().enabled = false;
                                }
                                break;
                            case 1:
                                PrimaryStore.getInstance(uploadService.this).getStore().deletePerson(currentPerson.title, currentPerson.category);
                                currentPerson.notes = saludResult.getString("nombres");
                                PrimaryStore.getInstance(uploadService.this).getStore().insertPerson(currentPerson);
                                Measure measure = new Measure();
                                measure.value = currentPerson.notes;
                                measure.label = currentPerson.category;
                                measure.unit = locationHelper.getCurrentTimestamp();
                                PrimaryStore.getInstance(uploadService.this).getStore().insertMeasure(measure);
                                personQueue.remove(currentPerson);
                                processPersonQueue();
                                break;
                        }
                    } catch (JSONException e){
                        AppFlags.getInstance().enabled = false;
                    }
                } else {
                    try {
                        switch (Integer.parseInt(result.label)) {
                            case 0:
                                if (currentPerson.label != null && !currentPerson.label.isEmpty()) {
                                    int timestamp = Integer.valueOf(currentPerson.label);
                                    int current_timestamp = Integer.valueOf(locationHelper.getCurrentTimestamp());
                                    if (current_timestamp - timestamp > 604800) { // week timeout
                                        PrimaryStore.getInstance(uploadService.this).getStore().deletePerson(
                                                currentPerson.title, currentPerson.category);
                                        personQueue.remove(currentPerson);
                                        processPersonQueue();
                                    } else {
                                        AppFlags.getInstance().enabled = false;
                                    }
                                } else {
                                    AppFlags.getInstance().enabled = false;
                                }
                                break;
                            case 1:
                                PrimaryStore.getInstance(uploadService.this).getStore().deletePerson(
                                        currentPerson.title, currentPerson.category);
                                personQueue.remove(currentPerson);
                                processPersonQueue();
                                break;
                        }
                    } catch (Exception e) {
                        AppFlags.getInstance().enabled = false;
                    }
                }
            }  else if (result.rank == 400) {
                // Error en el formulario
                PrimaryStore.getInstance(uploadService.this).getStore().deletePerson(
                        currentPerson.title, currentPerson.category);
                personQueue.remove(currentPerson);
                processPersonQueue();
            } else {
                AppFlags.getInstance().enabled = false;
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return load((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ServerResponse) result);
        }
    }

    private class RegistrationUploadTask extends LoadTask {
        @Override
        protected ServerResponse load(String... urls) {
            return buildRequest(urls[0]);
        }


        @Override
        protected void onResult(ServerResponse result) {
            super.notifyListener();
            if (result.rank == 200) {

                try {
                    switch (Integer.parseInt(result.label)) {
                        case 0:
                            if (currentRegistration.nickname != null && !currentRegistration.nickname.isEmpty()) {
                                int timestamp = Integer.valueOf(currentRegistration.nickname);
                                int current_timestamp = Integer.valueOf(locationHelper.getCurrentTimestamp());
                                if (current_timestamp - timestamp > 604800) { // week timeout
                                    PrimaryStore.getInstance(uploadService.this).getStore().deleteRegistration(currentRegistration.name);
                                    registrationQueue.remove(currentRegistration);
                                    processNext();
                                } else {
                                    AppFlags.getInstance().enabled = false;
                                }
                            } else {
                                AppFlags.getInstance().enabled = false;
                            }
                            break;
                        case 1:
                            PrimaryStore.getInstance(uploadService.this).getStore().deleteRegistration(currentRegistration.name);
                            if (currentRegistration.version == 1) {
                                PrimaryStore.getInstance(uploadService.this).getStore().insertRegistration(currentRegistration);
                            }
                            registrationQueue.remove(currentRegistration);
                            processNext();
                            break;
                    }
                } catch (Exception e) {
                    AppFlags.getInstance().enabled = false;
                }
            } else {
                AppFlags.getInstance().enabled = false;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return load((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ServerResponse) result);
        }
    }
}
