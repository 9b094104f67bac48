// The start command: runs the app under Robolectric and plays the Dart side, sending the method
// calls read from a file (one per line: CHANNEL METHOD JSON_ARGUMENTS) and printing every reply.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.UiModeManager;
import android.net.Uri;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.window.BackEvent;

import com.android.documentsui.DocumentPicker;
import com.android.externalstorage.ExternalStorageProvider;

import com.android.packageinstaller.SystemInstaller;

import com.brinerex.app.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.CodedError;
import unnamed.JavaScriptChannel;
import unnamed.MethodCodecs;
import unnamed.PlatformChannelHandler;
import unnamed.StandardCodec;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SystemInstaller.class)
public class Runner {
    private static final long TIME_LIMIT_MS = 30_000;
    private static ActivityController<MainActivity> controller;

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
        controller = Robolectric.buildActivity(MainActivity.class).setup();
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
                        ? StandardCodec.JSON_CODEC.encodeMessage(value) : MethodCodecs.STANDARD.encodeMessage(toJava(value)));
                break;
            case "key": {
                // !key down|up NAME: the user presses or releases KEYCODE_NAME; the window shows
                // whether the app let it through.
                activity.content.requestFocus();
                activity.content.setOnKeyListener((view, code, event) -> {
                    System.out.println("window got " + KeyEvent.keyCodeToString(code) + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
                    return false;
                });
                long now = SystemClock.uptimeMillis();
                activity.dispatchKeyEvent(new KeyEvent(now, now, parts[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.keyCodeFromString("KEYCODE_" + parts[2]), 0));
                break;
            }
            case "back": {
                // !back start|progress X Y PROGRESS EDGE, !back commit|cancel: the system's back gesture.
                String[] event = parts.length > 2 ? parts[2].split("\\s+") : new String[0];
                switch (parts[1]) {
                    case "start":
                        activity.backCallback.onBackStarted(backEvent(event));
                        break;
                    case "progress":
                        activity.backCallback.onBackProgressed(backEvent(event));
                        break;
                    case "commit":
                        activity.backCallback.onBackInvoked();
                        break;
                    default:
                        activity.backCallback.onBackCancelled();
                }
                break;
            }
            case "config":
                // !config QUALIFIERS: the device's configuration changes (e.g. +night, fr-rFR).
                RuntimeEnvironment.setQualifiers(parts[1]);
                controller.configurationChange();
                break;
            case "contrast":
                // !contrast VALUE: the user's contrast setting, from -1 to 1.
                Shadows.shadowOf(activity.getSystemService(UiModeManager.class)).setContrast(Float.parseFloat(parts[1]));
                break;
            case "type": {
                // !type TEXT: the IME commits TEXT through the focused view's input connection.
                InputConnection connection = activity.content.onCreateInputConnection(new EditorInfo());
                if (connection == null) {
                    System.out.println("no text input client");
                } else {
                    connection.commitText(command.substring(command.indexOf(' ') + 1), 1);
                }
                break;
            }
            case "window": {
                // !window: prints what the system channels changed in the window.
                Window window = activity.getWindow();
                View decor = window.getDecorView();
                PointerIcon icon = decor.getPointerIcon();
                System.out.println("window: orientation " + activity.getRequestedOrientation()
                        + ", system UI 0x" + Integer.toHexString(decor.getSystemUiVisibility())
                        + ", status bar #" + Integer.toHexString(window.getStatusBarColor())
                        + ", bars appearance " + window.getInsetsController().getSystemBarsAppearance()
                        + ", pointer " + (icon == null ? "none" : PointerIcon.typeToString(icon.getType()))
                        + ", soft input " + (Shadows.shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible() ? "shown" : "hidden")
                        + ", accessibility flags " + io.flutter.view.AccessibilityBridge.accessibilityFeatureFlags);
                break;
            }
            case "touch": {
                // !touch down|move|up X Y: a touch on the screen; prints the id it is kept under.
                String[] xy = parts[2].split("\\s+");
                int action = parts[1].equals("down") ? MotionEvent.ACTION_DOWN : parts[1].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                long now = SystemClock.uptimeMillis();
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                System.out.println("touch kept as motion event " + activity.motionEventId);
                break;
            }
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
            case "documents":
                // !documents DIR: the folder DIR, emptied, is the external storage that the system's
                // documents provider serves.
                File storage = new File(parts[1]).getAbsoluteFile();
                ExternalStorageProvider.delete(storage);
                storage.mkdirs();
                ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
                ExternalStorageProvider.register("com.android.externalstorage.documents", storage);
                break;
            case "file":
                // !file PATH TEXT: a file with that text, in new folders if needed.
                File file = new File(parts[1]);
                file.getAbsoluteFile().getParentFile().mkdirs();
                Files.write(file.toPath(), parts[2].getBytes(StandardCharsets.UTF_8));
                break;
            case "pick":
                // !pick RESULT_CODE URI...: the user's answer to the next file dialog (-1 picks the
                // documents, 0 cancels; a save dialog creates its document in the folder URI).
                List<Uri> picked = new ArrayList<>();
                for (String uri : parts.length > 2 ? parts[2].split("\\s+") : new String[0]) {
                    picked.add(Uri.parse(uri));
                }
                DocumentPicker.answerNext(activity, Integer.parseInt(parts[1]), picked);
                break;
            case "install": {
                // !install NAME JSON: the Dart side downloads NAME into the update folder and asks to
                // install it with these arguments; the reply prints when it comes.
                File apk = new File(activity.getCacheDir(), "update_all/" + parts[1]);
                apk.getParentFile().mkdirs();
                Files.write(apk.toPath(), new byte[100_000]);
                @SuppressWarnings("unchecked")
                Map<String, Object> arguments = (Map<String, Object>) toJava(new JSONTokener(parts.length > 2 ? parts[2] : "{}").nextValue());
                arguments.put("path", apk.getPath());
                activity.engine.send("com.brinerex.update_all/apk", MethodCodecs.STANDARD.encodeMethodCall(new PlatformChannelHandler(1, arguments, "install")),
                        reply -> System.out.println("install " + parts[1] + " -> " + describeReply(MethodCodecs.STANDARD, reply)));
                break;
            }
            case "install-verdict":
                // !install-verdict STATUS [MESSAGE]: the system installer's verdict on the committed session.
                SystemInstaller.verdict(activity, Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null);
                break;
            case "package-installer": {
                // !package-installer: the activity the app started last; an APK it hands over is read.
                Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
                boolean apk = started != null && "content".equals(started.getScheme());
                System.out.println("started " + (started == null ? "nothing" : started.getAction() + " " + started.getData())
                        + (apk ? ": read " + SystemInstaller.read(activity, started.getData()) + " bytes" : ""));
                break;
            }
            case "requested-permissions":
                // !requested-permissions [P1,P2...]: the permissions this build of the app requests.
                Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                        .requestedPermissions = parts.length > 1 ? parts[1].split(",") : new String[0];
                break;
            case "pigeon":
                // !pigeon API.METHOD JSON: a pigeon message from Dart ({"$ref": n} is instance n);
                // its reply is printed when it comes, which for an asynchronous call is later.
                String pigeon = parts[1];
                activity.engine.send("com.abandoft.pigeon.webview_all_android." + pigeon,
                        DartPigeonCodec.INSTANCE.encodeMessage(toJava(new JSONTokener(parts.length > 2 ? parts[2] : "null").nextValue())),
                        reply -> System.out.println(pigeon + " -> " + describePigeonReply(reply)));
                break;
            case "platformview": {
                // !platformview CHANNEL JSON: Dart creates a platform view; "params" goes as the standard codec's bytes.
                Map<String, Object> view = (Map<String, Object>) toJava(new JSONTokener(parts[2]).nextValue());
                ByteBuffer params = MethodCodecs.STANDARD.encodeMessage(view.get("params"));
                byte[] bytes = new byte[params.remaining()];
                params.get(bytes);
                view.put("params", bytes);
                activity.engine.send(parts[1], MethodCodecs.STANDARD.encodeMethodCall(new PlatformChannelHandler(1, view, "create")),
                        reply -> System.out.println(parts[1] + " create -> " + describeReply(MethodCodecs.STANDARD, reply)));
                break;
            }
            case "js":
                // !js VALUE: the shown web page answers the last evaluateJavascript with this JSON value.
                Shadows.shadowOf(shownWebView(activity.content)).getLastEvaluatedJavascriptCallback()
                        .onReceiveValue(command.substring(2).trim());
                break;
            case "post":
                // !post CHANNEL MESSAGE: the shown web page posts a message on a JavaScript channel.
                ((JavaScriptChannel) Shadows.shadowOf(shownWebView(activity.content)).getJavascriptInterface(parts[1]))
                        .postMessage(parts[2]);
                break;
            case "browser": {
                // !browser PACKAGE [customtabs]: an installed browser for http(s) links, which may offer custom tabs.
                ShadowPackageManager pm = Shadows.shadowOf(activity.getPackageManager());
                ComponentName browser = new ComponentName(parts[1], parts[1] + ".Browser");
                IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
                links.addCategory(Intent.CATEGORY_DEFAULT);
                links.addDataScheme("http");
                links.addDataScheme("https");
                pm.addActivityIfNotPresent(browser);
                pm.addIntentFilterForActivity(browser, links);
                if (parts.length > 2) {
                    ComponentName tabs = new ComponentName(parts[1], parts[1] + ".Tabs");
                    pm.addServiceIfNotPresent(tabs);
                    pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
                }
                break;
            }
            case "checkActivities":
                // !checkActivities: starting an activity that nothing handles fails, as on a device.
                Shadows.shadowOf(activity.getApplication()).checkActivities(true);
                break;
            case "started": {
                // !started: prints the activities the app started since the last look.
                Intent started;
                while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                    System.out.println("started " + started.toUri(0));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown host action: " + command);
        }
        idle();
    }

    private static BackEvent backEvent(String[] event) {
        return new BackEvent(Float.parseFloat(event[0]), Float.parseFloat(event[1]), Float.parseFloat(event[2]), Integer.parseInt(event[3]));
    }

    /** [result], or "error CODE MESSAGE" for [code, message, details]; "no handler" when none answered. */
    private static String describePigeonReply(ByteBuffer reply) {
        Object decoded = reply == null ? null : DartPigeonCodec.INSTANCE.decodeMessage(reply);
        if (decoded instanceof List && ((List<?>) decoded).size() == 3) {
            return "error " + ((List<?>) decoded).get(0) + " " + ((List<?>) decoded).get(1);
        }
        return decoded == null ? "no handler" : String.valueOf(JSONObject.wrap(decoded));
    }

    private static WebView shownWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describeReply(StandardCodec codec, ByteBuffer reply) {
        if (reply == null) {
            return "notImplemented";
        }
        try {
            Object result = codec.decodeEnvelope(reply);
            // A map with other than string keys (the keyboard state) has no JSON form.
            Object json = JSONObject.wrap(result);
            return "ok " + (json == null ? result : json);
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
