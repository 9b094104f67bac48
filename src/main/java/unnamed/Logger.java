/*
 * Writes to the Android log: info uses the instance's tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    /**
     * A static warning that always uses the fixed tag FileProvider; the message is prefix followed
     * by subject.
     */
    public static void warn(Object subject, String prefix) {
        Log.w("FileProvider", prefix + subject);
    }
}
