package unnamed;

import android.util.Log;

public final class VaosLog {
    private VaosLog() {
    }

    /** Logs a failure that the caller answers with a null result. */
    public static void log(String message) {
        Log.e("VAOS", message);
    }
}
