// Stand-in for the BlackBox virtualization engine's core: keeps its bookkeeping (base APKs, users, processes) and virtualizes nothing.
package top.drararen.blackbox;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import top.drararen.blackbox.core.env.BEnvironment;
import top.drararen.blackbox.entity.pm.InstallResult;
import top.drararen.blackbox.fake.frameworks.BActivityManager;
import top.drararen.blackbox.fake.frameworks.BPackageManager;

public final class BlackBoxCore {
    private static final BlackBoxCore CORE = new BlackBoxCore();
    private static final BActivityManager ACTIVITY_MANAGER = new BActivityManager();
    private static final BPackageManager PACKAGE_MANAGER = new BPackageManager();
    private static volatile Context context;

    private int nextPid = 20000;
    /** Running processes by "userId/package"; they end with the host process. */
    private final HashMap<String, ActivityManager.RunningAppProcessInfo> processes = new HashMap<>();

    public static BlackBoxCore get() {
        return CORE;
    }

    public static Context getContext() {
        return context;
    }

    public static BActivityManager getBActivityManager() {
        return ACTIVITY_MANAGER;
    }

    public static BPackageManager getBPackageManager() {
        return PACKAGE_MANAGER;
    }

    /** The engine's disk root: data/app/PACKAGE/base.apk and data/user/USER/PACKAGE/files. */
    public static File getRoot() {
        return new File(context.getDataDir(), "blackbox");
    }

    public synchronized void doAttachBaseContext(Context base) {
        context = base;
        processes.clear();
        File root = getRoot();
        if (!root.mkdirs() && !root.isDirectory()) {
            throw new IllegalStateException("Cannot create engine root " + root);
        }
    }

    public void doCreate() {
        new File(getRoot(), "data/app").mkdirs();
        new File(getRoot(), "data/user").mkdirs();
    }

    public synchronized InstallResult installPackageAsUser(File apk, int userId) {
        InstallResult result = new InstallResult();
        PackageInfo info = archiveInfo(apk);
        if (info == null) {
            result.msg = "Cannot parse package " + apk;
            return result;
        }
        String pkg = info.packageName;
        processes.keySet().removeIf(key -> key.endsWith("/" + pkg));
        try {
            File base = BEnvironment.getBaseApkDir(pkg);
            base.getParentFile().mkdirs();
            File copy = File.createTempFile("base", ".tmp", base.getParentFile());
            Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(copy.toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            base.setReadOnly();
            File files = BEnvironment.getDataFilesDir(pkg, userId);
            if (!files.mkdirs() && !files.isDirectory()) {
                throw new IOException("Cannot create " + files);
            }
        } catch (IOException e) {
            result.msg = e.getMessage();
            return result;
        }
        result.success = true;
        result.packageName = pkg;
        return result;
    }

    public boolean isInstalled(String pkg, int userId) {
        return BEnvironment.getBaseApkDir(pkg).isFile() && userDir(pkg, userId).isDirectory();
    }

    public synchronized void uninstallPackageAsUser(String pkg, int userId) {
        if (!isInstalled(pkg, userId)) {
            return;
        }
        stopPackage(pkg, userId);
        delete(userDir(pkg, userId));
        File[] users = new File(getRoot(), "data/user").listFiles();
        if (users != null) {
            for (File user : users) {
                if (new File(user, pkg).exists()) {
                    return;
                }
            }
        }
        delete(BEnvironment.getBaseApkDir(pkg).getParentFile());
    }

    public synchronized void stopPackage(String pkg, int userId) {
        processes.remove(userId + "/" + pkg);
    }

    public synchronized boolean isPackageTaskRunning(String pkg, int userId) {
        return processes.containsKey(userId + "/" + pkg);
    }

    /** The processes of a package for a user: none, or the one its launch started. */
    public synchronized List<ActivityManager.RunningAppProcessInfo> processesOf(String pkg, int userId) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        ActivityManager.RunningAppProcessInfo process = processes.get(userId + "/" + pkg);
        if (process != null) {
            list.add(process);
        }
        return list;
    }

    public boolean launchApk(String pkg, int userId) {
        onBeforeMainLaunchApk(pkg, userId);
        Intent intent = getBPackageManager().getLaunchIntentForPackage(pkg, userId);
        if (intent == null) {
            return false;
        }
        startActivity(intent, userId);
        return true;
    }

    public void onBeforeMainLaunchApk(String pkg, int userId) {
        // The engine calls its launch listeners here; the app registers none.
    }

    /**
     * Unlike the real engine, which runs the started activity inside a virtual process, this stub
     * only checks that the stored base APK declares the named activity (a leading dot is expanded
     * with the package name). It then records one process entry per user and package, with a
     * made-up pid counted up from 20000, and logs the intent.
     */
    public synchronized void startActivity(Intent intent, int userId) {
        ComponentName component = intent.getComponent();
        String pkg = component.getPackageName();
        String name = component.getClassName();
        if (name.startsWith(".")) {
            name = pkg + name;
        }
        boolean found = false;
        PackageInfo info = archiveInfo(BEnvironment.getBaseApkDir(pkg));
        if (info != null && info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                found |= activity.name.equals(name);
            }
        }
        if (!found) {
            throw new ActivityNotFoundException("No activity " + name + " in " + pkg);
        }
        String key = userId + "/" + pkg;
        if (!processes.containsKey(key)) {
            processes.put(key, new ActivityManager.RunningAppProcessInfo(pkg, nextPid++, new String[] {pkg}));
        }
        Log.i("BlackBox", "start u" + userId + " " + intent.toUri(0));
    }

    public static PackageInfo archiveInfo(File apk) {
        return context.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
    }

    private static File userDir(String pkg, int userId) {
        return BEnvironment.getDataFilesDir(pkg, userId).getParentFile();
    }

    private static void delete(File dir) {
        if (!dir.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
