package ve.jmtsolutiontechnologyca.veqr.services;

import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;

/**
 * In-memory scratch state for one flow, lost when the process ends. During sign-in user is the
 * person being registered; it becomes AppSession's user once the server accepts it.
 */
public class Session {
    private static Session instance = null;

    public ScannedPerson user = new ScannedPerson();

    /** Values a phone check keeps between its screens. */
    public Data data = new Data();

    public static class Data {
        /** The SMS code that the code screens show in their field; "" when there is none. */
        public String code = "";
    }

    private Session() {
    }

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }
}
