// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package top.drararen.blackbox.fake.frameworks;
import top.drararen.blackbox.entity.am.RunningAppProcessInfo;
public final class BActivityManager {
    public RunningAppProcessInfo getRunningAppProcesses(String packageName, int userId) { throw new UnsupportedOperationException(); }
}
