package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * Called through LoadTask.notifyListener when a listener has been set.
 */
public interface TaskCallback {
    void onDone();
}
