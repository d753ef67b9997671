package ve.jmtsolutiontechnologyca.veqr;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import ve.jmtsolutiontechnologyca.veqr.utilities.FontUtils;

public class veQrApp extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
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
