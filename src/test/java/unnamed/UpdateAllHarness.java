package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinerex.app.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the runner does and plays the Dart side of the update_all channels. */
final class UpdateAllHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final UpdateAllPlugin plugin;

    UpdateAllHarness() {
        // The shared component of an earlier test holds that test's application.
        AppUpdateComponentHolder.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        UpdateAllPlugin found = null;
        for (Object plugin : (List<?>) ReflectionHelpers.getField(activity.plugins, "plugins")) {
            if (plugin instanceof UpdateAllPlugin) {
                found = (UpdateAllPlugin) plugin;
            }
        }
        plugin = found;
    }

    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.engine.send(channel, MethodCodecs.STANDARD.encodeMethodCall(new PlatformChannelHandler(1, arguments, method)), reply);
        idle();
        return reply;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    File download(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    boolean received(String text) {
        synchronized (activity.engine.received) {
            return activity.engine.received.stream().anyMatch(line -> line.contains(text));
        }
    }

    static final class Reply implements ByteReply {
        boolean done;
        Object value;
        String error;

        @Override
        public void reply(ByteBuffer reply) {
            done = true;
            if (reply == null) {
                error = "notImplemented";
                return;
            }
            try {
                value = MethodCodecs.STANDARD.decodeEnvelope(reply);
            } catch (CodedError e) {
                error = e.code;
                value = e.details;
            }
        }
    }
}
