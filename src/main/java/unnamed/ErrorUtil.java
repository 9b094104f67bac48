/*
 * Raises or logs a message: fail and report throw IllegalStateException, reject throws
 * IllegalArgumentException, and the two log methods write at error level under different tags.
 */
package unnamed;

import android.util.Log;

public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void log(String message) {
        Log.e("ErrorUtil", message);
    }

    /** Logs a failed requirement that the caller answers with a null result. */
    public static void logError(String message) {
        Log.e("VAOS", message);
    }
}
