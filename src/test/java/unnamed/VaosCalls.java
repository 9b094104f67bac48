package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinerex.app.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Calls a channel of the running app as Dart would, and makes test APKs with aapt2. */
final class VaosCalls {
    private VaosCalls() {
    }

    /** The decoded answer; an error answer throws CodedError. */
    static Object call(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        activity.engine.send(channel, MethodCodecs.STANDARD.encodeMethodCall(new PlatformChannelHandler(1, arguments, method)), reply::set);
        for (int i = 0; i < 2000 && reply.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (reply.get() == null) {
            fail("no reply to " + method);
        }
        return MethodCodecs.STANDARD.decodeEnvelope(reply.get());
    }

    static String error(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        try {
            fail("answered " + call(activity, channel, method, arguments));
        } catch (CodedError e) {
            return e.code + " " + e.getMessage();
        }
        return null;
    }

    /** An APK of com.example.demo with a launcher activity and a second one. */
    static File apk(File dir, int version) throws Exception {
        File manifest = new File(dir, "manifest" + version + ".xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.demo\" android:versionCode=\"" + version + "\"><application>"
                + "<activity android:name=\".MainActivity\" android:exported=\"true\"/>"
                + "<activity android:name=\".SecondActivity\"/></application></manifest>");
        File apk = new File(dir, "demo" + version + ".apk");
        Process aapt = new ProcessBuilder("/usr/bin/aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.getPath(), "-o", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }
}
