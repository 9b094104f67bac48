// Stand-in for the BlackBox engine's activity manager: answers from the core's process records.
package top.drararen.blackbox.fake.frameworks;

import android.os.RemoteException;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.am.RunningAppProcessInfo;

public final class BActivityManager {
    public RunningAppProcessInfo getRunningAppProcesses(String packageName, int userId) throws RemoteException {
        RunningAppProcessInfo info = new RunningAppProcessInfo();
        info.mAppProcessInfoList = BlackBoxCore.get().processesOf(packageName, userId);
        return info;
    }
}
