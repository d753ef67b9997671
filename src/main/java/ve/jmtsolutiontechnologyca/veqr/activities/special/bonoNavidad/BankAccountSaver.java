/*
 * save() copies the Session person's data into a RegisterItem2 and queues a high-priority
 * SendRegisterTask. The task's background step calls postRegister, which adds the signed-in user's
 * credentials and posts everything. Its completion step reads the "op" code, stores the bono row
 * on 1 and calls the listener. registerData, phone and listener are fields shared by these steps,
 * so save() must run before postRegister. A second save() before the first reply replaces all
 * three for that reply too.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.bonoNavidad;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.listeners.ActionResultListener;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.network.HttpClient;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.services.Session;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * Sends the Christmas bonus registration of the person held in Session (cedula, carnet, phone and
 * bank account) and, once the server accepts it, keeps the cedula and phone in the bono table.
 * The listener hears onSuccess or onFailure.
 */
public class BankAccountSaver {
    private Context context;
    /**
     * Set by save(), and it must be non-null when the reply arrives, since both outcomes call it.
     */
    ActionResultListener listener;
    /**
     * Built by save(), then read by postRegister on the background thread and by the completion
     * step.
     */
    private RegisterItem2 registerData;
    /** The phone sent, kept with the cedula once the server accepts the registration. */
    private String phone = "";

    public BankAccountSaver(Context context) {
        this.context = context;
    }

    /**
     * Service Method process*
     */
    public HttpResponse postRegister(String url) {
        // Needs save() to have filled registerData first. The screen name and token come from
        // AppSession's signed-in user, while cedula and carnet come from the Session person.
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + AppSession.getInstance().user.id);
        params.put("token", AppUtils.generateToken(context, AppSession.getInstance().user.id, "P"));
        params.put("current_timestamp", AppUtils.getCurrentTimestamp());
        params.put("id", registerData.registerId);
        params.put("cedula", registerData.cedula);
        params.put("carnet", registerData.carnet);
        params.put("fecha", registerData.date);
        params.put("datos", registerData.extraInfo);
        // Coordinates are sent only when the register carries a location, and save() sets none
        // itself.
        if (registerData.location != null) {
            params.put("lat", String.valueOf(registerData.location.latitude));
            params.put("lon", String.valueOf(registerData.location.longitude));
        }

        return new HttpClient().post(url, params);
    }


    /**
     * Callbacks and listener methods.
     */
    private class SendRegisterTask extends ServiceTask {
        @Override
        protected HttpResponse doInBackground(String... params) {
            return postRegister(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.finishTask();

            // Starts false, so a non-200 status goes to onFailure without any parsing.
            boolean result_op = false;

            if (result.statusCode == 200) {
                JSONObject resultData;

                try {
                    resultData = new JSONObject(result.body);
                    // A body without an integer "op" throws JSONException and counts as failure.
                    // Only 1 succeeds: {"op":1} stores the row, while {"op":0} calls onFailure.
                    int id = resultData.getInt("op");
                    switch (id) {
                        case 1:
                            // Written only after the server accepts, with the same register id,
                            // cedula and phone that were sent.
                            DatabaseProvider.getInstance(context).getDao().insertBono(registerData.registerId, registerData.cedula, phone);

                            result_op = true;
                            break;
                        default:
                            result_op = false;
                            break;
                    }
                } catch (JSONException e) {
                    result_op = false;
                }
            }

            if (result_op) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }

    public void save(ActionResultListener listener) {
        this.listener = listener;

        ScannedPerson person = Session.getInstance().user;
        // Kept in a field as well as in the extra JSON, for the bono row written on success.
        phone = person.phone;
        registerData = new RegisterItem2();
        // The register id comes from the s_bono string resource, not from the person.
        registerData.registerId = context.getString(R.string.s_bono);
        registerData.cedula = person.cedula;
        registerData.carnet = person.carnet;
        registerData.date = AppUtils.getCurrentDate();
        JSONObject jsobject = new JSONObject();

        try {
            jsobject.put("telf", person.phone);
        } catch (JSONException ex) {
        }

        JSONObject json = new JSONObject();
        try {
            if (person.bankAccount != null){
                json.put("numero", person.bankAccount.number);
                json.put("tipo", person.bankAccount.accountType);
            }

            // "cuenta" holds the account object serialized to a string, so it travels as a JSON
            // string inside the outer JSON. With no bank account it is the string "{}".
            jsobject.put("cuenta", json.toString());
        } catch (JSONException ex) {

        }

        registerData.extraInfo = jsobject.toString();

        // The tag ends with the cedula, so requests for different people carry different tags.
        RequestManager.getInstance().enqueue(new ServiceRequest(new SendRegisterTask(), "bonoNaviSendRegister"+registerData.cedula, ServiceRequest.RequestPriority.HIGH, context.getResources().getString(R.string.service_url)+"registro/especial/bonos"));
    }
}
