package ve.jmtsolutiontechnologyca.veqr.network;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.activities.special.qrTelefonoSmsPreguntas.QrTelefonoSmsPreguntaValidateRegisterPhone;
import ve.jmtsolutiontechnologyca.veqr.listeners.ReportCallback;
import ve.jmtsolutiontechnologyca.veqr.model.HttpResponse;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceRequest;
import ve.jmtsolutiontechnologyca.veqr.model.ServiceTask;
import ve.jmtsolutiontechnologyca.veqr.services.AppSession;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;

/**
 * The step after a qtsp register's questions: asks the server which phone it holds for the person
 * scanned (registro/especial/obtener/telefono) and hands the phone-check screen's Intent, with the
 * reply in its extras ("tp" phone, "tt" its label, "t" html text, "pt" prompt type), to
 * ReportCallback.startWithExtras; the caller adds the answers and the code. Any failure goes to
 * ReportCallback.showError as a message.
 */
public class ReportSender {

    private final Activity activity;
    private final ReportCallback callback;

    public ReportSender(Activity activity, ReportCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * code is the scanned code when there is one, else the cedula; a code from which a cedula can
     * be taken is sent as "carnet", anything else as "cedula".
     */
    public void send(RegisterModel registerModel, String code) {
        RequestManager.getInstance().enqueue(new ServiceRequest(new PhoneTask(registerModel, code),
                "ReportSender" + registerModel.id + code, ServiceRequest.RequestPriority.MEDIUM,
                activity.getString(R.string.service_url) + "registro/especial/obtener/telefono"));
    }

    private class PhoneTask extends ServiceTask {
        private final RegisterModel registerModel;
        private final String code;

        PhoneTask(RegisterModel registerModel, String code) {
            this.registerModel = registerModel;
            this.code = code;
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            HashMap<String, String> values = new HashMap<>();
            values.put("screenname", "P" + AppSession.getInstance().user.id);
            values.put("token", AppUtils.generateToken(activity, AppSession.getInstance().user.id, "P"));
            values.put("current_timestamp", AppUtils.getCurrentTimestamp());
            values.put("id", registerModel.id);
            String cedula = "";
            try {
                cedula = AppUtils.extractCedula(code, registerModel.config);
            } catch (Exception ignored) {
            }
            if (!cedula.isEmpty()) {
                values.put("carnet", code);
                values.put("cedula", cedula);
            } else {
                values.put("cedula", code);
            }
            return new HttpClient().post(params[0], values);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.finishTask();

            if (response.body.isEmpty()) {
                if (response.statusCode == 426) {
                    callback.showError(activity.getString(R.string.service_error));
                    AppUtils.showUpdateRequired(activity);
                } else if (response.statusCode == 408) {
                    callback.showError(activity.getString(R.string.network_fast_required));
                } else if (response.statusCode != 400 && !AppUtils.isNetworkAvailable(activity)) {
                    callback.showError(activity.getString(R.string.network_connection_required));
                } else {
                    callback.showError(activity.getString(R.string.connection_service_error));
                }
                return;
            }
            if (response.statusCode != 200 && response.statusCode != 400) {
                callback.showError(activity.getString(R.string.service_error));
                return;
            }
            try {
                JSONObject json = new JSONObject(response.body);
                if (json.getInt("op") != 1) {
                    callback.showError(json.optString("m", activity.getString(R.string.service_error)));
                    return;
                }
                // The phone-check screen of the qtsp registers, which reads the extras named above.
                Intent intent = new Intent(activity, QrTelefonoSmsPreguntaValidateRegisterPhone.class);
                intent.putExtra("tp", json.optString("tp", ""));
                intent.putExtra("tt", json.optString("tt", ""));
                intent.putExtra("t", json.optString("t", ""));
                intent.putExtra("pt", json.optInt("pt", 0));
                callback.startWithExtras(intent);
            } catch (Exception e) {
                callback.showError(activity.getString(R.string.service_error));
            }
        }
    }
}
