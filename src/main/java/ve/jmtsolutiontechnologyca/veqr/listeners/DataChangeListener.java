package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * Told when a sync has changed the data a screen lists, so it reads it again.
 */
public interface DataChangeListener {
    void onDataChanged();
}
