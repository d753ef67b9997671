package ve.jmtsolutiontechnologyca.veqr.Activities.Special.BonoNavidad;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.executor.AppState;
import ve.jmtsolutiontechnologyca.veqr.executor.PrimaryStore;
import ve.jmtsolutiontechnologyca.veqr.executor.RequestQueue;
import ve.jmtsolutiontechnologyca.veqr.listeners.ProgressListener;
import ve.jmtsolutiontechnologyca.veqr.model.Contact;
import ve.jmtsolutiontechnologyca.veqr.model.LoadTask;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.QueuedRequest;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.net.FormClient;

public class BonoNavidadRegistrar {
    private Context context;
    private QrHelper utils;
    ProgressListener listener;
    private Report userModel;
    private RegisterItem2 registerData;

    public BonoNavidadRegistrar(Context context) {
        this.context = context;

        utils = new QrHelper();
        userModel = utils.parseCitizen(QrHelper.base64Decode(utils.getPrefString(context, "tkf")));
    }

    /**
     * Service Method process*
     */
    public Contact postRegister(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screenname", "P" + userModel.userId);
        params.put("token", utils.buildSignature(context, userModel.userId, "P"));
        params.put("current_timestamp", utils.getLastTimestamp());
        params.put("id", registerData.registerId);
        params.put("cedula", registerData.cedula);
        params.put("carnet", registerData.carnet);
        params.put("fecha", registerData.date);
        params.put("datos", registerData.extraInfo);
        if (registerData.location != null) {
            params.put("lat", String.valueOf(registerData.location.latitude));
            params.put("lon", String.valueOf(registerData.location.longitude));
        }

        return new FormClient().post(url, params);
    }


    /**
     * Callbacks and listener methods.
     */
    private class SendRegisterTask extends LoadTask {
        @Override
        protected Contact load(String... params) {
            return postRegister(params[0]);
        }

        @Override
        protected void onResult(Contact result) {
            super.notifyListener();

            boolean result_op = false;

            if (result.rank == 200) {
                JSONObject resultData;

                try {
                    resultData = new JSONObject(result.label);
                    int id = resultData.getInt("op");
                    switch (id) {
                        case 1:
                            PrimaryStore storer = PrimaryStore.getInstance(context);
                            storer.getStore().saveRegister(registerData.registerId, registerData.cedula, AppState.getInstance().report.model);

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
                listener.showProgress();
            } else {
                listener.hideProgress();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return load((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Contact) result);
        }
    }

    public void sendRegistration(ProgressListener listener) {
        this.listener = listener;

        registerData = new RegisterItem2();
        registerData.registerId = context.getString(R.string.s_bono);
        registerData.cedula = AppState.getInstance().report.carrier;
        registerData.carnet = AppState.getInstance().report.extra;
        registerData.date = utils.getCurrentTimestamp();
        JSONObject jsobject = new JSONObject();

        try {
            jsobject.put("telf", AppState.getInstance().report.model);
        } catch (JSONException ex) {
        }

        JSONObject json = new JSONObject();
        try {
            if (AppState.getInstance().report.info != null){
                json.put("numero", AppState.getInstance().report.info.accountNumber);
                json.put("tipo", AppState.getInstance().report.info.accountType);
            }

            jsobject.put("cuenta", json.toString());
        } catch (JSONException ex) {

        }

        registerData.extraInfo = jsobject.toString();

        RequestQueue.getInstance().enqueue(new QueuedRequest(new SendRegisterTask(), "bonoNaviSendRegister"+registerData.cedula, QueuedRequest.Priority.HIGH, context.getResources().getString(R.string.service_url)+"registro/especial/bonos"));
    }
}
