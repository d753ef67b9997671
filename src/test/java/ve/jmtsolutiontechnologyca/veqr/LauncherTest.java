/*
 * Checks that the manifest's launcher activity is IntroActivity, that it shows both welcome
 * options, and that each of its two buttons starts the next screen with a different "patria"
 * extra.
 */
package ve.jmtsolutiontechnologyca.veqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ve.jmtsolutiontechnologyca.veqr.activities.IntroActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsWelcomeWithBothWaysIn() throws Exception {
        // No session is saved here, so the launcher stays on the welcome screen instead of
        // forwarding.
        Activity activity = Launcher.launch(null).get();
        assertTrue(activity instanceof IntroActivity);
        List<String> texts = new ArrayList<>();
        Launcher.visibleTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(activity.getString(R.string.welcome_scan_carnet)));
        assertTrue(texts.contains(activity.getString(R.string.welcome_user_pass)));

        activity.findViewById(R.id.button_user_pass).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith(".accessUser.AccessActivity"));
        // Uses false as the default, so the assertion passes only if the extra is actually set to
        // true.
        assertTrue(next.getBooleanExtra("patria", false));
        activity.findViewById(R.id.button_scan_carnet).performClick();
        // Uses true as the default, so the scan button must set "patria" to false explicitly.
        assertEquals(false, Shadows.shadowOf(activity).getNextStartedActivity().getBooleanExtra("patria", true));
    }
}
