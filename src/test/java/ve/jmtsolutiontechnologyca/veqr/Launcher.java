package ve.jmtsolutiontechnologyca.veqr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import androidx.recyclerview.widget.RecyclerView;

import ve.jmtsolutiontechnologyca.veqr.activities.MainActivity;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.RequestManager;

/** Starts the activity that the manifest names as launcher, the way the host does. */
public final class Launcher {
    private Launcher() {
    }

    public static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
        resetSingletons();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        if (extras != null) {
            main.putExtras(extras);
        }
        // The host creates the manifest's content providers before the app runs; Firebase's sets up its app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Robolectric.buildActivity(launcher, main).setup().visible();
    }

    /**
     * The app keeps its state in singletons; each test starts from none, as a fresh process
     * would (Robolectric gives every test a new Application but keeps static fields).
     */
    public static void resetSingletons() throws Exception {
        // The host creates the manifest's content providers at process start; Firebase's sets up its app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Nor has it a camera running: stop the frame threads of scanners that earlier tests left open.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CameraSource")) {
                thread.interrupt();
            }
        }
        String[] names = {"services.AppSession", "services.Session", "services.DatabaseProvider", "services.RequestManager",
                "services.UploadState", "services.InactivityTimer", "services.DisplayInfo", "services.SharedState",
                "services.MessageBadgeManager", "services.DatabaseHelper", "services.DataSync",
                "activities.listSuscripcion.SubscriptionSync", "activities.misQr.MisQrLoader", "managers.ActiveFragmentHolder",
                "executor.SyncManager", "managers.DataProvider", "activities.special.salud.SaludDrugCache", "services.DrugCart"};
        for (String name : names) {
            for (Field field : Class.forName("ve.jmtsolutiontechnologyca.veqr." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("instance")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds; requests run on worker threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Work already posted (a fragment resuming, a reply's callback) runs before the first look.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the app's request queue has run all it was given. */
    public static void awaitRequests() throws Exception {
        Field pending = RequestManager.class.getDeclaredField("pending");
        pending.setAccessible(true);
        await(() -> {
            try {
                return ((List<?>) pending.get(RequestManager.getInstance())).isEmpty();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * From the launcher's start of a signed-in user: the main screen, its register section, and a
     * tap on the card titled title once the sync has stored register registerId. Returns the
     * Intent that the tap started.
     */
    public static Intent tapRegisterCard(Activity intro, String registerId, String title) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(intro).getNextStartedActivity())
                .setup().visible().get();
        awaitRequests();
        main.findViewById(R.id.lay_register).performClick();
        await(() -> DatabaseProvider.getInstance(main).getDao().getRegisterModel(registerId) != null);
        awaitRequests();
        RecyclerView cards = main.findViewById(R.id.rv);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            TextView subtitle = card.findViewById(R.id.main_item_subtitle);
            if (subtitle != null && title.equals(subtitle.getText().toString())) {
                card.findViewById(R.id.main_item_container).performClick();
            }
        }
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** The texts of the visible TextViews (buttons included), in layout order. */
    public static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The QR code of text, black on white, 300 by 300 pixels: what a test puts in front of the camera. */
    public static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    /**
     * Under Robolectric the scanner's preview surface never reports itself created, so the camera
     * never starts; the test fires that callback, as the device would once the surface is up.
     */
    public static void cameraReady(Activity scanner) {
        SurfaceView sv = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.scanner_preview)).getChildAt(0);
        for (SurfaceHolder.Callback cb : Shadows.shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
    }
}
