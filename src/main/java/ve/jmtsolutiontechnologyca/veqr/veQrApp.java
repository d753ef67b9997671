package ve.jmtsolutiontechnologyca.veqr;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.provider.Settings;

import ve.jmtsolutiontechnologyca.veqr.utilities.FontUtils;

public class veQrApp extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The key that PinActivity encrypts the PIN with: this device's Android ID joined to the
     * package name, so the stored PIN only decrypts on the device and app that stored it.
     */
    public static String getSecretKey() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return appContext.getPackageName() + ":" + androidId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(new ConnectivityReceiver(), intentFilter);
        FontUtils.overrideFont(getApplicationContext(), "SERIF", "fonts/Roboto-Regular.ttf");
    }
}
