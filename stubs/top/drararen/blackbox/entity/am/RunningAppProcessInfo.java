// Stand-in for the BlackBox engine's list of running processes of a package.
package top.drararen.blackbox.entity.am;

import android.app.ActivityManager;

import java.util.List;

public final class RunningAppProcessInfo {
    public List<ActivityManager.RunningAppProcessInfo> mAppProcessInfoList;
}
