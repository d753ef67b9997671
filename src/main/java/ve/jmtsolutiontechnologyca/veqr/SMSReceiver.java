/*
 * Joins the parts of an incoming SMS into one text and, when that text contains both marker
 * strings, opens RegisterActivityConfirm with the whole text in the "sms" extra. The screen opens
 * only if the Report parsed from the Base64-decoded "tkf" preference has an empty url.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import ve.jmtsolutiontechnologyca.veqr.activities.accessUser.RegisterActivityConfirm;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Report;

/**
 * Clase que captura un mensaje sms, de ser de nuestro interes genera un nuevo evento.
 */
public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            StringBuilder bodyBuilder = new StringBuilder();
            // A long SMS arrives as several PDUs; appending each part's body in order rebuilds the
            // full text before any check is made.
            for (Object pdu : pdusObj) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                bodyBuilder.append(message.getMessageBody());
            }
            String messageBody = bodyBuilder.toString();
            if (messageBody.contains("confirm-sender.example") &&
                    messageBody.contains("codigo de confirmacion")) {
                QrHelper locationHelper = new QrHelper();
                Report userSession = locationHelper.parseCitizen(QrHelper.base64Decode(
                        locationHelper.getPrefString(context, "tkf")));
                if (userSession.url.isEmpty()) {
                    Intent mIntent = new Intent(context, RegisterActivityConfirm.class);
                    mIntent.putExtra("sms", messageBody);
                    // A receiver has no activity task of its own, so starting an activity from its
                    // context needs FLAG_ACTIVITY_NEW_TASK.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mIntent);
                }
            }
        }
    }

}
