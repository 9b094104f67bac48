/*
 * Chooses one platform implementation at class load: the legacy one when the recorded SDK level is
 * known and below Android 14, otherwise the modern one, including when the level is unknown.
 */
package unnamed;

import android.os.Build;

public abstract class AndroidVersionHelper {
    public static final PlatformApi platformImpl;

    static {
        Integer sdkInt = BuildInfo.sdkInt;
        platformImpl = (sdkInt != null && sdkInt.intValue() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ? new LegacyPlatformImpl() : new ModernPlatformImpl();
    }

    public AndroidVersionHelper() {
    }

    public AndroidVersionHelper(int i) {
    }
}
