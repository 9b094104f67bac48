/*
 * Bridges a Flutter method channel named "vaos" to package operations: launching, installing,
 * uninstalling, stopping and checking APKs, extracting an archive into a package's data files, and
 * reporting runtime status. onAttachedToEngine must run first, because it stores the Context and
 * registers this object as the channel's handler. onMethodCall then checks arguments on the
 * calling thread and answers bad input at once with an error code. Valid requests go to a task
 * queued on the shared single-thread EXECUTOR, wrapped in a DeferredTask that carries the
 * MethodResult and a failure code for that operation.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApkPlugin implements FlutterPlugin, CallHandler {
    public NamedChannel channel;
    public Context context;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so every plugin instance shares it. Its single worker runs queued tasks one at a
     * time in submission order, so a long extraction delays a later launch or status request.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onAttachedToEngine(NamedChannel flutterPluginBinding) {
        this.context = flutterPluginBinding.context;
        this.channel = new NamedChannel(flutterPluginBinding.messenger, "vaos");
        this.channel.setHandler(this);
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        // The method name picks the operation, and a name with no case gets notImplemented. A
        // value that is not a String would throw ClassCastException here.
        switch ((String) call.channel) {
            case "getPlatformVersion" -> result.success(
                    "Android " + android.os.Build.VERSION.RELEASE);
            case "launchApk" -> {
                String apkPath = (String) call.getValue("apkPath");
                String packageName = (String) call.getValue("packageName");
                // packageName wins when it is given. apkPath is read only when packageName is
                // absent, and then it must name an existing file whose package name is read from
                // the archive.
                if (packageName == null) {
                    if (apkPath == null || StringUtils.isBlank(apkPath)) {
                        result.error("VAOS_BAD_ARGUMENT", "apkPath or packageName is required.", null);
                        return;
                    }
                    if (!new File(apkPath).isFile()) {
                        result.error("VAOS_APK_NOT_FOUND", "APK file does not exist: " + apkPath, null);
                        return;
                    }
                    PackageManager pm = context.getPackageManager();
                    // Flags 0 asks for no extra details. getPackageArchiveInfo returns null when
                    // the file cannot be parsed as a package, which leaves packageName null and
                    // leads to VAOS_PACKAGE_UNKNOWN below.
                    PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
                    packageName = info != null ? info.packageName : null;
                }
                // This also catches a packageName that was passed but blank. For example,
                // packageName "  " with no apkPath fails here with the message "Could not resolve
                // package name for null" rather than VAOS_BAD_ARGUMENT.
                if (packageName == null || StringUtils.isBlank(packageName)) {
                    result.error("VAOS_PACKAGE_UNKNOWN", "Could not resolve package name for " + apkPath, null);
                    return;
                }
                // The trailing number picks the action EngineInstanceTask performs. Each case passes a
                // different value, so keep them distinct.
                executeWithCallback(this, result, "VAOS_LAUNCH_FAILED", new EngineInstanceTask(this, packageName, call, 3));
            }
            case "installApk" -> {
                String apkPath = (String) call.getValue("apkPath");
                if (apkPath == null || StringUtils.isBlank(apkPath)) {
                    result.error("VAOS_BAD_ARGUMENT", "apkPath is required.", null);
                    return;
                }
                File apk = new File(apkPath);
                if (!apk.isFile()) {
                    result.error("VAOS_APK_NOT_FOUND", "APK file does not exist: " + apkPath, null);
                    return;
                }
                // Unlike the other cases, the task gets the checked File rather than a package
                // name, with action 4.
                executeWithCallback(this, result, "VAOS_INSTALL_FAILED", new EngineInstanceTask(this, apk, call, 4));
            }
            case "uninstallApk" -> {
                String packageName = (String) call.getValue("packageName");
                if (packageName == null || StringUtils.isBlank(packageName)) {
                    result.error("VAOS_BAD_ARGUMENT", "packageName is required.", null);
                    return;
                }
                executeWithCallback(this, result, "VAOS_UNINSTALL_FAILED", new EngineInstanceTask(this, packageName, call, 2));
            }
            case "stopApk" -> {
                String packageName = (String) call.getValue("packageName");
                if (packageName == null || StringUtils.isBlank(packageName)) {
                    result.error("VAOS_BAD_ARGUMENT", "packageName is required.", null);
                    return;
                }
                executeWithCallback(this, result, "VAOS_STOP_FAILED", new EngineInstanceTask(this, packageName, call, 0));
            }
            case "isApkRunning" -> {
                String packageName = (String) call.getValue("packageName");
                if (packageName == null || StringUtils.isBlank(packageName)) {
                    result.error("VAOS_BAD_ARGUMENT", "packageName is required.", null);
                    return;
                }
                executeWithCallback(this, result, "VAOS_RUNNING_CHECK_FAILED", new EngineInstanceTask(this, packageName, call, 1));
            }
            case "extractZipToDataFilesDir" -> {
                String packageName = (String) call.getValue("packageName");
                String archivePath = (String) call.getValue("archivePath");
                String targetRelativePath = (String) call.getValue("targetRelativePath");
                Boolean stripTopLevelDirectoryValue = (Boolean) call.getValue("stripTopLevelDirectory");
                // A missing stripTopLevelDirectory counts as true, so only an explicit false turns
                // stripping off.
                boolean stripTopLevelDirectory =
                        stripTopLevelDirectoryValue == null || stripTopLevelDirectoryValue.booleanValue();
                // The three string arguments are checked in order, so the first missing one is the
                // one reported. The archive's existence is checked last.
                if (packageName == null || StringUtils.isBlank(packageName)) {
                    result.error("VAOS_BAD_ARGUMENT", "packageName is required.", null);
                    return;
                }
                if (archivePath == null || StringUtils.isBlank(archivePath)) {
                    result.error("VAOS_BAD_ARGUMENT", "archivePath is required.", null);
                    return;
                }
                if (targetRelativePath == null || StringUtils.isBlank(targetRelativePath)) {
                    result.error("VAOS_BAD_ARGUMENT", "targetRelativePath is required.", null);
                    return;
                }
                File archiveFile = new File(archivePath);
                if (!archiveFile.isFile()) {
                    result.error("VAOS_ARCHIVE_NOT_FOUND", "Archive does not exist: " + archivePath, null);
                    return;
                }
                executeWithCallback(this, result, "VAOS_ARCHIVE_EXTRACT_FAILED", new ArchiveExtractor(
                        this,
                        packageName,
                        archiveFile,
                        targetRelativePath,
                        call,
                        stripTopLevelDirectory
                ));
            }
            case "getRuntimeStatus" -> {
                RuntimeTask statusTask = new RuntimeTask(1, this);
                // This is built directly rather than through executeWithCallback, which always
                // passes true as the first DeferredTask argument; here it is false. No arguments
                // are needed, so nothing is checked before queuing.
                DeferredTask deferredTask = new DeferredTask(false, this, statusTask, "VAOS_INITIALIZATION_FAILED", result);
                EXECUTOR.execute(deferredTask);
            }
            default -> result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(NamedChannel binding) {
        // Only the handler is detached; channel and context stay set. Calling this before
        // onAttachedToEngine would throw NullPointerException, since channel is still null.
        this.channel.setHandler(null);
    }

    /**
     * Returns right away without answering result itself. The result and errorCode travel with the
     * DeferredTask queued on EXECUTOR.
     */
    public static void executeWithCallback(ApkPlugin plugin, MethodResult result, String errorCode, Task task) {
        DeferredTask deferredTask = new DeferredTask(true, plugin, task, errorCode, result);
        EXECUTOR.execute(deferredTask);
    }
}
