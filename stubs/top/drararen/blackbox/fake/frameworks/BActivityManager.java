// Stand-in for the BlackBox engine's activity manager: answers from the core's process records.
package top.drararen.blackbox.fake.frameworks;

import android.os.RemoteException;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.am.RunningAppProcessInfo;

public final class BActivityManager {
    /** Null before the engine is created, like a service that is not up yet. */
    public RunningAppProcessInfo getRunningAppProcesses(String packageName, int userId) throws RemoteException {
        BlackBoxCore core = BlackBoxCore.get();
        if (!core.isCreated()) {
            return null;
        }
        RunningAppProcessInfo info = new RunningAppProcessInfo();
        info.mAppProcessInfoList = core.processesOf(packageName, userId);
        return info;
    }
}
