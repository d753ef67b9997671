package ve.jmtsolutiontechnologyca.veqr.activities.misQr;

import android.content.Context;

import ve.jmtsolutiontechnologyca.veqr.listeners.QrDetailView;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;

/**
 * Loads one saved QR record again for the screen that shows it.
 */
public class MisQrLoader {
    private static MisQrLoader instance = null;
    private final Context context;

    private MisQrLoader(Context context) {
        this.context = context;
    }

    public static synchronized MisQrLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MisQrLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Answers onDataRefreshed while the record with this id is stored, and onQrDeleted once it is
     * gone.
     */
    public void load(QrDetailView view, String id) {
        if (DatabaseProvider.getInstance(context).getDao().findQr(id) != null) {
            view.onDataRefreshed();
        } else {
            view.onQrDeleted();
        }
    }
}
