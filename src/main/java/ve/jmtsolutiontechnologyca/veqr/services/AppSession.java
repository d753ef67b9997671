package ve.jmtsolutiontechnologyca.veqr.services;

import android.content.Context;
import android.content.SharedPreferences;

import ve.jmtsolutiontechnologyca.veqr.model.ScannedPerson;
import ve.jmtsolutiontechnologyca.veqr.veQrApp;

/**
 * The signed-in user's session. user is kept as JSON in its own preferences file: getInstance
 * loads it the first time, save writes it, clear wipes it at sign-out. A new install starts with
 * an empty user.
 */
public class AppSession {
    private static final String PREFS_NAME = "app_session";
    private static final String KEY_USER = "user";

    private static AppSession instance = null;

    public ScannedPerson user = new ScannedPerson();
    /** True while MainActivity is in use after sign-in; kept in memory only, so it starts false. */
    public boolean active = false;

    private AppSession() {
    }

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
            instance.load();
        }
        return instance;
    }

    /**
     * Writes user to the preferences file.
     */
    public void save() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putString(KEY_USER, user.toJson()).apply();
        }
    }

    /**
     * Sign-out: an empty user, not active, and nothing left in the preferences file.
     */
    public void clear() {
        user = new ScannedPerson();
        active = false;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    private void load() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            user = ScannedPerson.fromJson(prefs.getString(KEY_USER, ""));
        }
    }

    /**
     * Null before the Application has started, in which case the session lives in memory only.
     */
    private SharedPreferences getPreferences() {
        Context context = veQrApp.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
