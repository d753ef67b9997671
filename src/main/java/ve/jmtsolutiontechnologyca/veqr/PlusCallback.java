package ve.jmtsolutiontechnologyca.veqr;

/**
 * Results of AppConfig's hardware-reader (PLUS edition) flows. Callers override only what they
 * use; in the standard edition nothing calls it.
 */
public interface PlusCallback {
    /**
     * A reader registration finished: whether the register is valid for the reader, whether the
     * operation succeeded, and the reader's extra data (JSON).
     */
    default void onSyncCompleted(boolean registerValid, boolean isSuccess, String extra) {
    }
}
