/*
 * Deletes one register from the app database when a broadcast carries a non-empty "register_id"
 * extra, then shows a "Clear task" toast. A broadcast without that id does neither.
 */
package ve.jmtsolutiontechnologyca.veqr.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

public class ClearDataBaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //EJECUTA ACA LA TAREA
        String idRegister = intent.getStringExtra("register_id");
        if(idRegister!= null && !idRegister.isEmpty()) {
            DatabaseProvider.getInstance(context).getDao().deleteRegister(idRegister);
            Toast.makeText(context, "Clear task", Toast.LENGTH_LONG).show();
        }
    }
}
