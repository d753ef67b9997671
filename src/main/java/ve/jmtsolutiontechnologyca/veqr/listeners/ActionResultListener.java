package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * Told how a request that a screen started ended: the server accepted it, or it failed.
 */
public interface ActionResultListener {
    void onSuccess();

    void onFailure();
}
