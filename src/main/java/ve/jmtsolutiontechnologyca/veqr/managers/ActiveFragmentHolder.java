package ve.jmtsolutiontechnologyca.veqr.managers;

import ve.jmtsolutiontechnologyca.veqr.fragments.QrFormFragment;

/**
 * Holds the QR form fragment AddManualQrActivity is showing, so its buttons submit that form and
 * its result reads that form's content.
 */
public class ActiveFragmentHolder {
    private static ActiveFragmentHolder instance = null;

    public QrFormFragment fragment;

    private ActiveFragmentHolder() {
    }

    public static synchronized ActiveFragmentHolder getInstance() {
        if (instance == null) {
            instance = new ActiveFragmentHolder();
        }
        return instance;
    }
}
