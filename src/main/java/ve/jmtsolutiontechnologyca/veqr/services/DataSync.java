package ve.jmtsolutiontechnologyca.veqr.services;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.model.ScannedItem;

/**
 * Images waiting to be downloaded into the local database. Callers add to pending and then call
 * flush, which hands each one to ServiceGetImage.
 */
public class DataSync {
    private static DataSync instance = null;
    private final Context context;

    /** Each item: the image URL (value), its type and the id of the record that receives it. */
    public List<ScannedItem> pending = new ArrayList<>();

    private DataSync(Context context) {
        this.context = context;
    }

    public static synchronized DataSync getInstance(Context context) {
        if (instance == null) {
            instance = new DataSync(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts one ServiceGetImage download per pending image (extras "url", "id", "type"), in the
     * order they were added, and empties the queue.
     */
    public void flush() {
        for (ScannedItem item : pending) {
            Intent intent = new Intent();
            intent.setClassName(context, "ve.jmtsolutiontechnologyca.veqr.ServiceGetImage");
            intent.putExtra("url", item.value);
            intent.putExtra("id", item.ownerId);
            intent.putExtra("type", item.type);
            context.startService(intent);
        }
        pending.clear();
    }
}
