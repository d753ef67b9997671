package ve.jmtsolutiontechnologyca.veqr;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's push service (Google Play services behind Firebase messaging), which this host
 * lacks: it hands out one token and keeps the topics the app subscribes to. A test that starts
 * the app with it names both shadows and instrumentedPackages = {"com.google.firebase"}.
 */
public final class PushServiceStandIn {
    public static String token;
    public static final Set<String> topics = new LinkedHashSet<>();

    private PushServiceStandIn() {
    }

    public static void reset(String deviceToken) {
        token = deviceToken;
        topics.clear();
    }

    /** An instance with its shadow, without running its constructor (which needs a configured Firebase app). */
    static <T> T allocate(Class<T> type) {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            T instance = type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
            // Robolectric's instrumentation adds this to every class it shadows; it attaches the shadow.
            Method attachShadow = type.getDeclaredMethod("$$robo$init");
            attachShadow.setAccessible(true);
            attachShadow.invoke(instance);
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
    public static class InstanceId {
        @Implementation
        public static FirebaseInstanceId getInstance() {
            return allocate(FirebaseInstanceId.class);
        }

        @Implementation
        public String getToken() {
            return token;
        }
    }

    @Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
    public static class Messaging {
        @Implementation
        public static FirebaseMessaging getInstance() {
            return allocate(FirebaseMessaging.class);
        }

        @Implementation
        public Task<Void> subscribeToTopic(String topic) {
            topics.add(topic);
            return Tasks.forResult(null);
        }

        @Implementation
        public Task<Void> unsubscribeFromTopic(String topic) {
            topics.remove(topic);
            return Tasks.forResult(null);
        }
    }
}
