package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinerex.app.MainActivity;

import io.flutter.embedding.engine.DartPeer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as ./run does and calls its channels as the Dart side does. */
public final class AppHarness {
    public static final Object WAITING = new Object();
    public final ActivityController<MainActivity> controller;
    /** A test that recreates the activity sets the new one. */
    public MainActivity activity;

    public AppHarness() {
        // The update component that an earlier test shared holds its application.
        AppUpdateComponentHolder.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Sends a call with the channel's codec; the reply holds WAITING, then the answer, a CodedError or "notImplemented". */
    public AtomicReference<Object> send(String channel, String method, Object arguments) {
        StandardCodec codec = DartPeer.JSON_CHANNELS.contains(channel) ? StandardCodec.JSON_CODEC : MethodCodecs.STANDARD;
        AtomicReference<Object> reply = new AtomicReference<>(WAITING);
        activity.engine.send(channel, codec.encodeMethodCall(new PlatformChannelHandler(1, arguments, method)), bytes -> {
            try {
                reply.set(bytes == null ? "notImplemented" : codec.decodeEnvelope(bytes));
            } catch (CodedError e) {
                reply.set(e);
            }
        });
        return reply;
    }

    /** Runs the main looper until the answer comes (10 s at most); an error answer is thrown. */
    public static Object await(AtomicReference<Object> reply) throws InterruptedException {
        idle();
        for (int i = 0; i < 2000 && reply.get() == WAITING; i++) {
            Thread.sleep(5);
            idle();
        }
        assertNotSame("no reply", WAITING, reply.get());
        if (reply.get() instanceof CodedError) {
            throw (CodedError) reply.get();
        }
        return reply.get();
    }

    public Object call(String channel, String method, Object arguments) throws InterruptedException {
        return await(send(channel, method, arguments));
    }

    public CodedError error(String channel, String method, Object arguments) {
        return assertThrows(CodedError.class, () -> call(channel, method, arguments));
    }

    /** The keys and values given in turn, as a map. */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public <T> T plugin(Class<T> type) {
        List<?> plugins = ReflectionHelpers.getField(activity.plugins, "plugins");
        return type.cast(plugins.stream().filter(type::isInstance).findFirst().get());
    }

    /** Whether the Dart side got a message containing the text. */
    public boolean received(String text) {
        synchronized (activity.engine.received) {
            return activity.engine.received.stream().anyMatch(line -> line.contains(text));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
