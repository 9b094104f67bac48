// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package top.drararen.blackbox;
import java.io.File;
import top.drararen.blackbox.entity.pm.InstallResult;
import top.drararen.blackbox.fake.frameworks.BActivityManager;
public final class BlackBoxCore {
    public static BlackBoxCore get() { throw new UnsupportedOperationException(); }
    public static BActivityManager getBActivityManager() { throw new UnsupportedOperationException(); }
    public InstallResult installPackageAsUser(File apk, int userId) { throw new UnsupportedOperationException(); }
}
