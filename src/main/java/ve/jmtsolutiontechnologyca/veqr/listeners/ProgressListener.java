/*
 * Pair of callbacks that show and hide a progress indicator.
 */
package ve.jmtsolutiontechnologyca.veqr.listeners;

public interface ProgressListener {
    void showProgress();
    void hideProgress();
}
