package ve.jmtsolutiontechnologyca.veqr;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as Robolectric runs it in tests (it takes "Test" + the manifest's application class).
 * After each test the app's request queue runs to its end, so no reply of one test lands in the
 * next one, or between the two, where no application is set up.
 */
public class TestveQrApp extends veQrApp implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Launcher.awaitRequests();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
