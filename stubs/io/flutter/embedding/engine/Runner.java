// The start command: runs the app under Robolectric and plays the Dart side, sending the method
// calls read from a file (one per line: CHANNEL METHOD JSON_ARGUMENTS) and printing every reply.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brinerex.app.MainActivity;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.CodedError;
import unnamed.MethodCodecs;
import unnamed.PlatformChannelHandler;
import unnamed.StandardCodec;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Runner {
    private static final long TIME_LIMIT_MS = 30_000;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ./run CALLS_FILE");
            System.exit(2);
        }
        System.setProperty("runner.calls", args[0]);
        Result result = JUnitCore.runClasses(Runner.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("runner.calls")));
        // The app was side-loaded: nothing installed it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo(RuntimeEnvironment.getApplication().getPackageName(), null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("!")) {
                host(activity, line.substring(1).trim());
            } else {
                String[] parts = line.split("\\s+", 3);
                call(activity.engine, parts[0], parts[1], parts.length > 2 ? parts[2] : "null");
            }
        }
        controller.pause().stop().destroy();
        idle();
        System.out.println("stopped");
    }

    /** Sends one method call and prints its reply once it arrives. */
    static void call(DartPeer peer, String channel, String method, String json) throws Exception {
        boolean jsonChannel = DartPeer.JSON_CHANNELS.contains(channel);
        Object parsed = new JSONTokener(json).nextValue();
        Object arguments = jsonChannel ? (parsed == JSONObject.NULL ? null : parsed) : toJava(parsed);
        StandardCodec codec = jsonChannel ? StandardCodec.JSON_CODEC : MethodCodecs.STANDARD;
        AtomicReference<String> answer = new AtomicReference<>();
        peer.send(channel, codec.encodeMethodCall(new PlatformChannelHandler(1, arguments, method)), reply -> {
            answer.set(describeReply(codec, reply));
        });
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            idle();
            if (answer.get() == null) {
                Thread.sleep(5);
            }
        }
        idle();
        System.out.println(channel + " " + method + " -> " + (answer.get() == null ? "no reply" : answer.get()));
    }

    /** A part of the host that a job waits for. */
    static void host(MainActivity activity, String command) throws Exception {
        String[] parts = command.split("\\s+", 3);
        switch (parts[0]) {
            case "reply":
                // !reply CHANNEL JSON: the Dart side's answer to later messages on that channel.
                Object value = new JSONTokener(parts[2]).nextValue();
                activity.engine.replies.put(parts[1], DartPeer.JSON_CHANNELS.contains(parts[1])
                        ? StandardCodec.JSON_CODEC.encodeMessage(value)
                        : MethodCodecs.STANDARD.encodeMessage(toJava(value)));
                break;
            case "installer":
                // !installer PACKAGE: the package that installed the app.
                Shadows.shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), parts[1], parts[1]);
                break;
            case "textactivity": {
                // !textactivity CLASS ANSWER: another app's PROCESS_TEXT activity, which answers ANSWER.
                ComponentName component = new ComponentName("com.example.text", parts[1]);
                ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
                packages.addActivityIfNotPresent(component).nonLocalizedLabel = parts[1].substring(parts[1].lastIndexOf('.') + 1);
                IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
                filter.addDataType("text/plain");
                packages.addIntentFilterForActivity(component, filter);
                ShadowInstrumentation.getInstrumentation().addMonitor(filter,
                        new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, parts[2])), true);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown host action: " + command);
        }
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describeReply(StandardCodec codec, ByteBuffer reply) {
        if (reply == null) {
            return "notImplemented";
        }
        try {
            return "ok " + JSONObject.wrap(codec.decodeEnvelope(reply));
        } catch (CodedError e) {
            return "error " + e.code + " " + e.getMessage() + " " + JSONObject.wrap(e.details);
        }
    }

    static Object toJava(Object json) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json;
    }
}
