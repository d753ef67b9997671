package ve.jmtsolutiontechnologyca.veqr;

/**
 * Device account facts for the PLUS edition (its device serial, sent as "psn") and its silent
 * install. This build is the standard edition: there is no serial and no silent install.
 */
public class AccountManager {
    private static AccountManager instance = null;

    private AccountManager() {
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** The PLUS device's serial; "" here. */
    public String getPsn() {
        return "";
    }

    /** Whether the device can install an APK without asking; false here. */
    public static boolean isSilentInstallSupported() {
        return false;
    }

    /** Installs the APK at path without asking; only called when isSilentInstallSupported. */
    public static void installSilently(String path) {
    }
}
