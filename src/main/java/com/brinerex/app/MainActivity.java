/*
 * Serves two platform channel calls from the host activity: the app's version name, and whether
 * the installer package name equals com.android.vending. Any other method name gets
 * notImplemented.
 */
package com.brinerex.app;

import android.os.Build;

import java.util.Objects;

import unnamed.PlatformChannelHandler;
import unnamed.HostActivity;
import unnamed.MethodResult;

public final class MainActivity extends HostActivity {
    public static void handleMethodCall(MainActivity activity, PlatformChannelHandler call, MethodResult result) {
        try {
            String method = (String) call.channel;
            if (method.equals("getAppVersion")) {
                result.success(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                return;
            }
            if (method.equals("usesPlayUpdates")) {
                // From API 30 the installer name comes from getInstallSourceInfo, and before that
                // from getInstallerPackageName; Objects.equals turns a null installer name into
                // false.
                result.success(Objects.equals(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? activity.getPackageManager().getInstallSourceInfo(activity.getPackageName())
                        .getInstallingPackageName()
                        : activity.getPackageManager().getInstallerPackageName(activity.getPackageName()),
                        "com.android.vending"));
                return;
            }
            result.notImplemented();
        } catch (Throwable exception) {
            // Checked package manager exceptions pass through sneakyThrow unwrapped, so the caller
            // sees their original type.
            throw sneakyThrow(exception);
        }
    }

    // Rethrows checked package manager exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
