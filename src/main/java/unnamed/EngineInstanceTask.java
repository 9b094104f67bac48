/*
 * Runs one engine-instance operation against the BlackBoxCore virtual package environment, chosen
 * by label: 0 stops a package, 1 reports whether it is running, 2 uninstalls it and deletes its
 * instance files, 3 launches it, and any other label installs an APK file. Each branch reads an
 * optional "instanceId" from the handler, initializes EngineHelper with the plugin's context, and
 * loads the matching EngineInstance. When an id resolves, the instance's package name must equal
 * the requested one and its userId is used; without an id, work targets user 0. Any throwable
 * leaves run() unwrapped through sneakyThrow.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.env.BEnvironment;
import top.drararen.blackbox.entity.am.RunningAppProcessInfo;
import top.drararen.blackbox.entity.pm.InstallResult;
import top.drararen.blackbox.utils.DirectoryTransaction;

/**
 * A task with one fixed operation: the constructor stores the branch selector, the plugin that
 * supplies the Android context, the input value and the handler that supplies named arguments, and
 * run() reads them back once.
 */
public final class EngineInstanceTask implements Task {
    /**
     * Branch selector for run(): 0 stop, 1 running query, 2 uninstall, 3 launch, and every other
     * value install.
     */
    public final int label;
    public final ApkPlugin holder;
    /**
     * Cast without a check in run(): a package name String for labels 0 to 3, an APK File
     * otherwise; a wrong type throws ClassCastException, which run() rethrows.
     */
    public final Object input;
    /**
     * Source of the named arguments read by run(): instanceId, componentName and the three extras
     * maps.
     */
    public final PlatformChannelHandler parameters;

    public EngineInstanceTask(ApkPlugin apkPlugin, Object input, PlatformChannelHandler handler, int label) {
        this.label = label;
        this.holder = apkPlugin;
        this.input = input;
        this.parameters = handler;
    }

    /**
     * Returns null, a Boolean for label 1, or a result map for the install branch; most failures
     * are logged and give null, while launch and install errors can also surface as thrown
     * exceptions.
     */
    @Override
    public final Object run() {
        try {
            PlatformChannelHandler platformChannelHandler = this.parameters;
            Object obj = this.input;
            ApkPlugin apkPlugin = this.holder;
            switch (this.label) {
                case 0:
                    String str = (String) obj;
                    EngineHelper engineHelper = EngineHelper.INSTANCE;
                    Context context = apkPlugin.context;
                    // Every branch checks the context first and returns before touching the engine
                    // when it is absent.
                    if (context == null) {
                        ResourceUtils.reportMissing("context");
                        return null;
                    }
                    String str2 = (String) platformChannelHandler.getValue("instanceId");
                    // The helper is initialized before any instance lookup or BlackBoxCore call in
                    // this branch.
                    engineHelper.init(context);
                    EngineInstance engineInstance = null;
                    if (str2 != null) {
                        engineInstance = new PlatformChannelHandler(context).loadInstance(str2);
                    }
                    // Proceeds when no id was given or the id resolved; an id that matches no
                    // instance falls through and returns null without stopping anything.
                    if (str2 == null || engineInstance != null) {
                        if (engineInstance != null && !engineInstance.packageName.equals(str)) {
                            ErrorUtil.logError("Failed requirement.");
                        } else {
                            // With no id this stops the package for user 0.
                            BlackBoxCore.get().stopPackage(str, engineInstance != null ? engineInstance.userId : 0);
                        }
                    }
                    return null;
                case 1:
                    String str3 = (String) obj;
                    EngineHelper engineHelper2 = EngineHelper.INSTANCE;
                    Context context2 = apkPlugin.context;
                    if (context2 == null) {
                        ResourceUtils.reportMissing("context");
                        return false;
                    }
                    String str4 = (String) platformChannelHandler.getValue("instanceId");
                    engineHelper2.init(context2);
                    EngineInstance loadInstance = str4 != null ? new PlatformChannelHandler(context2).loadInstance(str4) : null;
                    // An unknown instance id answers Boolean.FALSE, while a package mismatch below
                    // answers null.
                    if (str4 == null || loadInstance != null) {
                        if (loadInstance == null || loadInstance.packageName.equals(str3)) {
                            int userId = loadInstance != null ? loadInstance.userId : 0;
                            RunningAppProcessInfo runningAppProcesses = BlackBoxCore.getBActivityManager().getRunningAppProcesses(str3, userId);
                            // A failed query yields null, which is distinct from the FALSE
                            // returned for a package that is simply not running.
                            if (runningAppProcesses == null) {
                                VaosLog.log("VAOS running-process query failed");
                                return null;
                            }
                            List list = runningAppProcesses.mAppProcessInfoList;
                            // Running means at least one listed process or a package task still
                            // active; an empty process list with a live task still gives true.
                            return Boolean.valueOf((list != null && !list.isEmpty()) || BlackBoxCore.get().isPackageTaskRunning(str3, userId));
                        }
                        ErrorUtil.logError("Failed requirement.");
                        return null;
                    }
                    return Boolean.FALSE;
                case 2:
                    String str5 = (String) obj;
                    EngineHelper engineHelper3 = EngineHelper.INSTANCE;
                    Context context3 = apkPlugin.context;
                    if (context3 == null) {
                        ResourceUtils.reportMissing("context");
                        return null;
                    }
                    String str6 = (String) platformChannelHandler.getValue("instanceId");
                    engineHelper3.init(context3);
                    PlatformChannelHandler platformChannelHandler2 = new PlatformChannelHandler(context3);
                    EngineInstance loadInstance2 = str6 != null ? platformChannelHandler2.loadInstance(str6) : null;
                    if (str6 == null || loadInstance2 != null) {
                        // Without an id only the user-0 package is uninstalled and no instance
                        // files are deleted.
                        if (loadInstance2 == null) {
                            BlackBoxCore.get().uninstallPackageAsUser(str5, 0);
                        } else if (!loadInstance2.packageName.equals(str5)) {
                            ErrorUtil.logError("Failed requirement.");
                        } else {
                            BlackBoxCore blackBoxCore = BlackBoxCore.get();
                            String packageName = loadInstance2.packageName;
                            int userId = loadInstance2.userId;
                            // The package is stopped before uninstalling.
                            blackBoxCore.stopPackage(packageName, userId);
                            if (blackBoxCore.isInstalled(packageName, userId)) {
                                blackBoxCore.uninstallPackageAsUser(packageName, userId);
                            }
                            // Installation is checked again instead of trusting the uninstall
                            // call, so instance files are deleted only once the package is really
                            // gone for that user.
                            if (!blackBoxCore.isInstalled(packageName, userId)) {
                                // The instance directory is taken as the folder holding the
                                // instance's APK file.
                                File instanceDir = loadInstance2.apkFile.getParentFile();
                                RecursiveFileIterator recursiveFileIterator = new RecursiveFileIterator(new FileTreeRoot(instanceDir));
                                // Every file is attempted; the result records whether all of them are gone.
                                boolean allDeleted = true;
                                while (recursiveFileIterator.hasNext()) {
                                    File file = recursiveFileIterator.next();
                                    // delete() is evaluated before the running flag, so later
                                    // files are still attempted after one fails; a file that no
                                    // longer exists counts as removed.
                                    allDeleted = (file.delete() || !file.exists()) && allDeleted;
                                }
                                if (!allDeleted) {
                                    VaosLog.log("Could not remove engine instance");
                                }
                            } else {
                                VaosLog.log("Engine is still installed");
                            }
                        }
                    }
                    return null;
                case 3:
                    String str8 = (String) obj;
                    EngineHelper engineHelper4 = EngineHelper.INSTANCE;
                    Context context4 = apkPlugin.context;
                    if (context4 == null) {
                        ResourceUtils.reportMissing("context");
                        return null;
                    }
                    String str9 = (String) platformChannelHandler.getValue("instanceId");
                    // The package must match the requested instance before any launch argument is
                    // read; otherwise only a not-installed message is logged.
                    if (!engineHelper4.matchesInstance(str8, str9, context4)) {
                        VaosLog.log(str8.concat(" is not installed."));
                        return null;
                    }
                    Context context5 = apkPlugin.context;
                    if (context5 == null) {
                        ResourceUtils.reportMissing("context");
                        return null;
                    }
                    String str10 = (String) platformChannelHandler.getValue("instanceId");
                    String str11 = (String) platformChannelHandler.getValue("componentName");
                    Map map = (Map) platformChannelHandler.getValue("stringExtras");
                    // Absent extras become empty maps, so the emptiness test that picks the plain
                    // launch path works without null checks.
                    if (map == null) {
                        map = EmptyMaps.INSTANCE;
                    }
                    Map map2 = (Map) platformChannelHandler.getValue("stringArrayExtras");
                    if (map2 == null) {
                        map2 = EmptyMaps.INSTANCE;
                    }
                    Map map3 = (Map) platformChannelHandler.getValue("boolExtras");
                    if (map3 == null) {
                        map3 = EmptyMaps.INSTANCE;
                    }
                    engineHelper4.init(context5);
                    BlackBoxCore blackBoxCore2 = BlackBoxCore.get();
                    PlatformChannelHandler platformChannelHandler3 = new PlatformChannelHandler(context5);
                    EngineInstance loadInstance3 = null;
                    if (str10 != null) {
                        loadInstance3 = platformChannelHandler3.loadInstance(str10);
                        // A given but unknown id stops the launch here, whereas no id at all
                        // launches for user 0.
                        if (loadInstance3 == null) {
                            VaosLog.log("Engine instance is not installed");
                            return null;
                        }
                    }
                    // Leaving this labeled block with break skips the checksum check of the stored
                    // APK and the reinstall; falling through its end means the instance was
                    // reinstalled.
                    verified:
                    if (loadInstance3 != null) {
                        if (!loadInstance3.packageName.equals(str8)) {
                            ErrorUtil.logError("Failed requirement.");
                            return null;
                        }
                        File instanceApk = loadInstance3.apkFile;
                        String checksum = loadInstance3.checksum;
                        BlackBoxCore blackBoxCore3 = BlackBoxCore.get();
                        int userId = loadInstance3.userId;
                        File baseApk = BEnvironment.getBaseApkDir(str8);
                        // The fast path applies only when the package is installed for the
                        // instance user and its base APK exists as a regular file.
                        if (blackBoxCore3.isInstalled(str8, userId) && baseApk.isFile()) {
                            StructStat stat = Os.stat(baseApk.getPath());
                            // Read-only means no write bit for owner, group or others: mode 0444
                            // gives true, 0644 gives false.
                            boolean readOnly = (stat.st_mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP | OsConstants.S_IWOTH)) == 0;
                            File apkDir = baseApk.getParentFile();
                            // Marker that caches a verified checksum for this exact read-only base APK
                            File marker = new File(apkDir, ".vaos-verified-" + checksum + '-' + stat.st_dev + '-' + stat.st_ino + '-' + stat.st_size + '-' + stat.st_ctime + '-' + stat.st_mtime);
                            // A matching marker on a read-only file skips hashing entirely.
                            if (readOnly && marker.isFile()) {
                                break verified;
                            }
                            // A marker is written only for a read-only file whose ctime second is
                            // earlier than the current second; a file changed within the current
                            // second is hashed again on the next launch.
                            boolean writeMarker = readOnly && stat.st_ctime < System.currentTimeMillis() / 1000;
                            if (EngineHelper.checksum(baseApk).equals(checksum)) {
                                if (writeMarker) {
                                    try {
                                        // Failing to create the marker is ignored; the only effect
                                        // is that the next launch hashes the base APK again.
                                        marker.createNewFile();
                                    } catch (IOException e) {
                                    }
                                }
                                break verified;
                            }
                        }
                        // When the installed base APK is missing or differs, the instance's own
                        // APK must match the stored checksum before it is installed; a mismatch
                        // aborts the launch.
                        if (!EngineHelper.checksum(instanceApk).equals(checksum)) {
                            VaosLog.log("Engine instance checksum mismatch");
                            return null;
                        }
                        // Called with the package before the instance APK is reinstalled for its
                        // user.
                        platformChannelHandler3.checkRunningEngines(str8);
                        InstallResult installPackageAsUser = blackBoxCore3.installPackageAsUser(instanceApk, userId);
                        // Installer failure throws with the installer's message, or a default when
                        // it has none, and the exception leaves run().
                        if (!installPackageAsUser.success) {
                            String message = installPackageAsUser.msg;
                            if (message == null) {
                                message = "Engine activation failed";
                            }
                            throw new IllegalStateException(message);
                        }
                    }
                    int i5 = loadInstance3 != null ? loadInstance3.userId : 0;
                    // A blank component counts as absent; with no component and no extras the
                    // engine's own launch is used.
                    if ((str11 == null || StringUtils.isBlank(str11)) && map.isEmpty() && map2.isEmpty() && map3.isEmpty()) {
                        // When launchApk returns false, execution falls to the no-launch-activity
                        // log at the end.
                        if (blackBoxCore2.launchApk(str8, i5)) {
                            EngineHelper.recordLaunch(i5, str8);
                            return null;
                        }
                    } else {
                        // Custom path: the package's launch intent is fetched and rewritten with
                        // the requested component and extras.
                        blackBoxCore2.onBeforeMainLaunchApk(str8, i5);
                        Intent launchIntentForPackage = BlackBoxCore.getBPackageManager().getLaunchIntentForPackage(str8, i5);
                        if (launchIntentForPackage != null) {
                            // The intent becomes a MAIN action without the launcher category.
                            launchIntentForPackage.setAction(Intent.ACTION_MAIN);
                            launchIntentForPackage.removeCategory(Intent.CATEGORY_LAUNCHER);
                            if (!(str11 == null || StringUtils.isBlank(str11))) {
                                // The component class name is used as given, paired with the
                                // requested package.
                                launchIntentForPackage.setComponent(new ComponentName(str8, str11));
                            }
                            launchIntentForPackage.setPackage(str8);
                            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                                launchIntentForPackage.putExtra((String) entry.getKey(), (String) entry.getValue());
                            }
                            for (Map.Entry entry2 : (Set<Map.Entry>) map2.entrySet()) {
                                // String-array extras are expected as lists and converted to
                                // String arrays.
                                List<String> list2 = (List) entry2.getValue();
                                launchIntentForPackage.putExtra((String) entry2.getKey(), (String[]) list2.toArray(new String[0]));
                            }
                            for (Map.Entry entry3 : (Set<Map.Entry>) map3.entrySet()) {
                                launchIntentForPackage.putExtra((String) entry3.getKey(), ((Boolean) entry3.getValue()).booleanValue());
                            }
                            // Any data URI from the launch intent is cleared before starting it.
                            launchIntentForPackage.setData(null);
                            blackBoxCore2.startActivity(launchIntentForPackage, i5);
                            EngineHelper.recordLaunch(i5, str8);
                            return null;
                        }
                    }
                    // Reached when launchApk fails or the package has no launch intent.
                    VaosLog.log("No launch activity for ".concat(str8));
                    return null;
                default:
                    // Here the input is the APK file to install.
                    File file6 = (File) obj;
                    EngineHelper engineHelper5 = EngineHelper.INSTANCE;
                    Context context6 = apkPlugin.context;
                    if (context6 == null) {
                        ResourceUtils.reportMissing("context");
                        return null;
                    }
                    String str17 = (String) platformChannelHandler.getValue("instanceId");
                    engineHelper5.init(context6);
                    InstallResult installPackageAsUser2;
                    // Without an id the APK is installed straight into user 0.
                    if (str17 == null) {
                        installPackageAsUser2 = BlackBoxCore.get().installPackageAsUser(file6, 0);
                    } else {
                        PlatformChannelHandler platformChannelHandler4 = new PlatformChannelHandler(context6);
                        // An id that is blank or longer than 512 characters is rejected; a
                        // 600-character id logs an error and returns null.
                        if (StringUtils.isBlank(str17) || str17.length() > 512) {
                            ErrorUtil.logError("Invalid engine instance ID");
                            return null;
                        }
                        EngineInstance loadInstance4 = platformChannelHandler4.loadInstance(str17);
                        if (loadInstance4 != null) {
                            String str18 = loadInstance4.packageName;
                            String str19 = loadInstance4.checksum;
                            File file7 = loadInstance4.apkFile;
                            // An instance already reported as installed goes straight to
                            // installInstance.
                            if (PlatformChannelHandler.isInstalled(loadInstance4)) {
                                installPackageAsUser2 = platformChannelHandler4.installInstance(loadInstance4);
                            } else if (file7.isFile() && EngineHelper.checksum(file6).equals(str19) && EngineHelper.checksum(file7).equals(str19)) {
                                installPackageAsUser2 = platformChannelHandler4.installInstance(loadInstance4);
                            } else {
                                // Otherwise the instance directory is rebuilt from the new APK.
                                platformChannelHandler4.checkRunningEngines(str18);
                                File file = file7.getParentFile();
                                if (file == null) {
                                    VaosLog.log("Required value was null.");
                                    return null;
                                }
                                // A new instance is built in a staging directory, activated, and
                                // committed only after installation succeeds; closeFinally runs on
                                // both normal and exceptional exit and receives the throwable when
                                // there is one.
                                DirectoryTransaction directoryTransaction = new DirectoryTransaction(file);
                                try {
                                    File staging = directoryTransaction.staging();
                                    EngineInstance createInstance = platformChannelHandler4.createInstance(staging, str17, loadInstance4.userId, file6);
                                    // The new APK must keep the instance's package name; this
                                    // throws before activate() is reached.
                                    if (!createInstance.packageName.equals(str18)) {
                                        throw new IllegalArgumentException("Engine instance package changed");
                                    }
                                    directoryTransaction.activate();
                                    // The instance is reloaded after activation so installation
                                    // uses the activated files.
                                    EngineInstance loadInstance5 = platformChannelHandler4.loadInstance(str17);
                                    if (loadInstance5 == null) {
                                        throw new IllegalStateException("Required value was null.");
                                    }
                                    installPackageAsUser2 = platformChannelHandler4.installInstance(loadInstance5);
                                    if (installPackageAsUser2.success) {
                                        directoryTransaction.commit();
                                    }
                                } catch (Throwable th2) {
                                    ResourceUtils.closeFinally(directoryTransaction, th2);
                                    throw th2;
                                }
                                ResourceUtils.closeFinally(directoryTransaction, null);
                            }
                        } else {
                            // A new instance gets the highest existing userId plus one, or 100
                            // when none exist: users 100, 101 and 105 give 106.
                            Iterator it = platformChannelHandler4.listInstances().iterator();
                            Integer maxUserId;
                            if (it.hasNext()) {
                                maxUserId = ((EngineInstance) it.next()).userId;
                                while (it.hasNext()) {
                                    Integer userId = ((EngineInstance) it.next()).userId;
                                    if (maxUserId.compareTo(userId) < 0) {
                                        maxUserId = userId;
                                    }
                                }
                            } else {
                                maxUserId = null;
                            }
                            int newUserId = (maxUserId != null ? maxUserId.intValue() : 99) + 1;
                            // The limit is 19999; when the current maximum is already 19999, the
                            // next id would be 20000 and is refused.
                            if (newUserId >= 20000) {
                                VaosLog.log("Too many engine instances");
                                return null;
                            }
                            // The handler's state is used as the parent directory for instance
                            // folders.
                            File instancesDir = (File) platformChannelHandler4.state;
                            byte[] bytes = str17.getBytes(StandardCharsets.UTF_8);
                            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                            // The folder is named from the SHA-256 digest of the UTF-8 id, not the
                            // raw id, so any characters in the id are kept out of the file name.
                            DirectoryTransaction directoryTransaction2 = new DirectoryTransaction(new File(instancesDir, EngineHelper.toHex(digest)));
                            try {
                                File staging2 = directoryTransaction2.staging();
                                platformChannelHandler4.createInstance(staging2, str17, newUserId, file6);
                                directoryTransaction2.activate();
                                // Unlike the update path, the new instance is committed before
                                // installation, so a failed install still leaves it on disk.
                                directoryTransaction2.commit();
                            } catch (Throwable th4) {
                                ResourceUtils.closeFinally(directoryTransaction2, th4);
                                throw th4;
                            }
                            ResourceUtils.closeFinally(directoryTransaction2, null);
                            // The freshly committed instance is reloaded so installInstance gets
                            // its stored form.
                            EngineInstance loadInstance6 = platformChannelHandler4.loadInstance(str17);
                            if (loadInstance6 == null) {
                                VaosLog.log("Required value was null.");
                                return null;
                            }
                            installPackageAsUser2 = platformChannelHandler4.installInstance(loadInstance6);
                        }
                    }
                    // Holds the user id to report, set only after a successful install that names
                    // a package.
                    Number number = null;
                    if (installPackageAsUser2.success) {
                        String str20 = installPackageAsUser2.packageName;
                        if (str20 != null) {
                            Context context7 = apkPlugin.context;
                            if (context7 == null) {
                                ResourceUtils.reportMissing("context");
                                return null;
                            }
                            String str21 = (String) platformChannelHandler.getValue("instanceId");
                            EngineInstance engineInstance2 = null;
                            if (str21 != null) {
                                engineInstance2 = new PlatformChannelHandler(context7).loadInstance(str21);
                            }
                            // The instance is resolved again from the handler, and the installed
                            // package must match it before a user id is reported.
                            if (str21 != null && engineInstance2 == null) {
                                VaosLog.log("Engine instance is not installed");
                                return null;
                            }
                            if (engineInstance2 != null && !engineInstance2.packageName.equals(str20)) {
                                ErrorUtil.logError("Failed requirement.");
                                return null;
                            }
                            // With no id the reported user is 0.
                            number = Integer.valueOf(engineInstance2 != null ? engineInstance2.userId : 0);
                        }
                    }
                    // The result map always has five entries; the two directory entries are null
                    // when no user id was resolved.
                    KeyValue[] pairArr = new KeyValue[5];
                    pairArr[0] = new KeyValue("success", Boolean.valueOf(installPackageAsUser2.success));
                    String str22 = installPackageAsUser2.packageName;
                    // If the installer did not name the package, the APK archive itself is parsed;
                    // this can still leave the name null.
                    if (str22 == null) {
                        Context context8 = apkPlugin.context;
                        if (context8 == null) {
                            ResourceUtils.reportMissing("context");
                            return null;
                        }
                        PackageInfo packageArchiveInfo = context8.getPackageManager().getPackageArchiveInfo(file6.getAbsolutePath(), 0);
                        str22 = packageArchiveInfo != null ? packageArchiveInfo.packageName : null;
                    }
                    pairArr[1] = new KeyValue("packageName", str22);
                    String str23 = installPackageAsUser2.msg;
                    // A missing installer message is reported as an empty string.
                    pairArr[2] = new KeyValue("message", str23 == null ? "" : str23);
                    pairArr[3] = new KeyValue("dataFilesDirectory", number != null ? BEnvironment.getDataFilesDir(installPackageAsUser2.packageName, number.intValue()).getAbsolutePath() : null);
                    // The storage directory is reported only below Android R (API 30); from R
                    // upward the entry is null.
                    pairArr[4] = new KeyValue("projectStorageDirectory", (number != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ? BEnvironment.getExternalUserDir(number.intValue()).getAbsolutePath() : null);
                    return MapUtil.mapOf(pairArr);
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw only satisfies the compiler, and the original
            // throwable leaves run() with its own type.
            throw sneakyThrow(throwable);
        }
    }

    // Lets checked exceptions pass through run() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased to Throwable at run time, so it never fails; the declared
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
