/*
 * Returns PackageInfo.getLongVersionCode, available from API level 28 on.
 */
package unnamed;

import android.content.pm.PackageInfo;

public final class PackageInfoApi28 {
    private PackageInfoApi28() {
    }

    static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
