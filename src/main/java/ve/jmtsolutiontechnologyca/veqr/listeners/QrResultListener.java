package ve.jmtsolutiontechnologyca.veqr.listeners;

/**
 * The host of a manual QR form: the form calls it once its content is complete, and the host
 * reads the content from the form.
 */
public interface QrResultListener {
    void returnQrResult();
}
