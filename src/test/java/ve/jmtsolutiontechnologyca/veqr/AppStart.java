/*
 * Starts a BackendServer on port 18080 and launches the app through Launcher. It prints the class
 * of the activity shown and the visible texts under its decor view, then renders that view into a
 * 360 by 640 PNG under target. The finally block stops the server even when launching or drawing
 * throws.
 */
package ve.jmtsolutiontechnologyca.veqr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the backend stand-in on
 * 127.0.0.1, launches the manifest's launcher under Robolectric, prints the activity shown and its
 * visible texts, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(18080);
        try {
            Activity activity = Launcher.launch(null).get();
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            Launcher.visibleTexts(root, texts);
            System.out.println("Activity shown: " + activity.getClass().getName());
            for (String text : texts) {
                System.out.println("  " + text);
            }
            // The configured qualifiers give an mdpi screen, where one dp is one pixel, so 360 by
            // 640 matches both the screen and the bitmap. Draw needs a measured and laid-out tree,
            // so measure and layout come first.
            root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 360, 640);
            Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
            // The bitmap starts white, so areas the views leave transparent come out white in the
            // PNG.
            bitmap.eraseColor(Color.WHITE);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen written to " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
