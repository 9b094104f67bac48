// Stand-in for the BlackBox engine's package manager: reads launch activities from the base APKs.
package top.drararen.blackbox.fake.frameworks;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.env.BEnvironment;

public final class BPackageManager {
    /** The first exported activity, else the first one: an archive's info carries no intent filters. */
    public Intent getLaunchIntentForPackage(String packageName, int userId) {
        if (!BlackBoxCore.get().isInstalled(packageName, userId)) {
            return null;
        }
        PackageInfo info = BlackBoxCore.archiveInfo(BEnvironment.getBaseApkDir(packageName));
        if (info == null || info.activities == null || info.activities.length == 0) {
            return null;
        }
        ActivityInfo launch = info.activities[0];
        for (ActivityInfo activity : info.activities) {
            if (activity.exported) {
                launch = activity;
                break;
            }
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(packageName, launch.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
