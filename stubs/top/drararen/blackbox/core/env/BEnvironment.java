// Stand-in for the BlackBox engine's path table, under the stand-in core's root.
package top.drararen.blackbox.core.env;

import java.io.File;

import top.drararen.blackbox.BlackBoxCore;

/**
 * Composes Files under BlackBoxCore.getRoot() without creating or checking anything on disk.
 */
public final class BEnvironment {
    private BEnvironment() {
    }

    public static File getBaseApkDir(String packageName) {
        return new File(BlackBoxCore.getRoot(), "data/app/" + packageName + "/base.apk");
    }

    public static File getDataFilesDir(String packageName, int userId) {
        return new File(BlackBoxCore.getRoot(), "data/user/" + userId + "/" + packageName + "/files");
    }

    public static File getExternalUserDir(int userId) {
        return new File(BlackBoxCore.getRoot(), "external/" + userId);
    }
}
