/*
 * Exposes the device's Android API level, read once at class load, as a boxed Integer.
 */
package unnamed;

import android.os.Build;

public final class BuildInfo {
    public static final Integer sdkInt = Build.VERSION.SDK_INT;

    private BuildInfo() {
    }
}
