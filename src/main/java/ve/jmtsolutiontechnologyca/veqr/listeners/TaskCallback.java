package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * Called through ServiceTask.finishTask when a listener has been set.
 */
public interface TaskCallback {
    void onDone();
}
