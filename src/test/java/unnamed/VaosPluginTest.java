package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinerex.app.MainActivity;
import com.brinerex.vaos.VaosApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.env.BEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaosPluginTest {
    private static final String PKG = "com.example.demo";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private File v1;
    private File v2;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        v1 = VaosCalls.apk(folder.getRoot(), 1);
        v2 = VaosCalls.apk(folder.getRoot(), 2);
    }

    @After
    public void resetStartup() {
        EngineHelper.startupError = null;
    }

    private Object call(String method, Object... keysAndValues) throws Exception {
        return VaosCalls.call(activity, "vaos", method, args(keysAndValues));
    }

    private String error(String method, Object... keysAndValues) throws Exception {
        return VaosCalls.error(activity, "vaos", method, args(keysAndValues));
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private EngineInstance instance(String id) throws Exception {
        return new PlatformChannelHandler(activity).loadInstance(id);
    }

    private File zip(String... namesAndTexts) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return zip;
    }

    @Test
    public void installsForUserZeroAndIntoEngineInstances() throws Exception {
        Map<?, ?> plain = (Map<?, ?>) call("installApk", "apkPath", v1.getPath());
        assertEquals(true, plain.get("success"));
        assertEquals(PKG, plain.get("packageName"));
        assertEquals("", plain.get("message"));
        assertNull(plain.get("projectStorageDirectory"));
        assertEquals(BEnvironment.getDataFilesDir(PKG, 0).getAbsolutePath(), plain.get("dataFilesDirectory"));
        assertTrue(BEnvironment.getDataFilesDir(PKG, 0).isDirectory());

        assertTrue(((String) ((Map<?, ?>) call("installApk", "apkPath", v1.getPath(), "instanceId", "a")).get("dataFilesDirectory")).contains("/user/100/"));
        assertTrue(((String) ((Map<?, ?>) call("installApk", "apkPath", v2.getPath(), "instanceId", "b")).get("dataFilesDirectory")).contains("/user/101/"));
        EngineInstance a = instance("a");
        assertEquals(EngineHelper.checksum(v1), a.checksum);
        assertFalse(Files.getPosixFilePermissions(a.apkFile.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // An installed instance keeps its stored APK.
        call("installApk", "apkPath", v2.getPath(), "instanceId", "a");
        assertEquals(EngineHelper.checksum(v1), EngineHelper.checksum(instance("a").apkFile));

        // While the engine runs the package, instance "c" is stored but not installed; installing
        // it again with another APK replaces the stored copy.
        call("launchApk", "packageName", PKG);
        assertEquals("VAOS_INSTALL_FAILED Save and close the running engine before installing or switching its version",
                error("installApk", "apkPath", v1.getPath(), "instanceId", "c"));
        call("stopApk", "packageName", PKG);
        call("installApk", "apkPath", v2.getPath(), "instanceId", "c");
        assertArrayEquals(Files.readAllBytes(v2.toPath()), Files.readAllBytes(instance("c").apkFile.toPath()));
        assertEquals(102, instance("c").userId);
    }

    @Test
    public void launchesChecksStopsAndUninstalls() throws Exception {
        call("installApk", "apkPath", v1.getPath());
        assertNull(call("launchApk", "apkPath", v1.getPath()));
        assertEquals(true, call("isApkRunning", "packageName", PKG));
        call("stopApk", "packageName", PKG);
        assertEquals(false, call("isApkRunning", "packageName", PKG));

        Map<String, Object> strings = new HashMap<>();
        strings.put("level", "2");
        Map<String, Object> flags = new HashMap<>();
        flags.put("demo", true);
        call("launchApk", "packageName", PKG, "componentName", ".SecondActivity", "stringExtras", strings, "boolExtras", flags);
        List<ShadowLog.LogItem> starts = ShadowLog.getLogsForTag("BlackBox");
        String started = starts.get(starts.size() - 1).msg;
        assertTrue(started, started.contains("component=com.example.demo/.SecondActivity;")
                && started.contains(";S.level=2;") && started.contains(";B.demo=true;"));
        assertEquals(true, call("isApkRunning", "packageName", PKG));
        Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) call("getRuntimeStatus")).get("lastLaunch");
        assertEquals(PKG, status.get("packageName"));
        assertEquals("VAOS_LAUNCH_FAILED No activity com.example.demo.Missing in com.example.demo",
                error("launchApk", "apkPath", v1.getPath(), "componentName", ".Missing"));

        call("uninstallApk", "packageName", PKG);
        assertFalse(BEnvironment.getBaseApkDir(PKG).exists());
        // An uninstalled package is not launched; the failure is only logged.
        assertNull(call("launchApk", "packageName", PKG));
        assertEquals(false, call("isApkRunning", "packageName", PKG));
    }

    @Test
    public void instanceLaunchChecksTheStoredApk() throws Exception {
        call("installApk", "apkPath", v1.getPath(), "instanceId", "a");
        call("installApk", "apkPath", v2.getPath(), "instanceId", "b");
        // The engine holds b's APK now: launching "a" verifies a's stored copy and installs it again.
        call("launchApk", "packageName", PKG, "instanceId", "a");
        assertEquals(true, call("isApkRunning", "packageName", PKG, "instanceId", "a"));
        assertArrayEquals(Files.readAllBytes(v1.toPath()), Files.readAllBytes(BEnvironment.getBaseApkDir(PKG).toPath()));
        assertTrue(error("launchApk", "packageName", PKG, "instanceId", "b").startsWith("VAOS_LAUNCH_FAILED Save and close"));
        call("stopApk", "packageName", PKG, "instanceId", "a");
        call("launchApk", "packageName", PKG, "instanceId", "b");
        call("stopApk", "packageName", PKG, "instanceId", "b");

        File stored = instance("a").apkFile;
        stored.setWritable(true);
        Files.write(stored.toPath(), Files.readAllBytes(v2.toPath()));
        assertNull(call("launchApk", "packageName", PKG, "instanceId", "a"));
        assertEquals(false, call("isApkRunning", "packageName", PKG, "instanceId", "a"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VAOS");
        assertEquals("Engine instance checksum mismatch", logs.get(logs.size() - 1).msg);

        // Uninstalling an instance removes its files; the package stays for the other users.
        call("uninstallApk", "packageName", PKG, "instanceId", "a");
        assertFalse(stored.getParentFile().exists());
        assertEquals(false, call("isApkRunning", "packageName", PKG, "instanceId", "a"));
        assertTrue(BlackBoxCore.get().isInstalled(PKG, 101));
    }

    @Test
    public void extractsZipsIntoTheDataFilesDirectory() throws Exception {
        call("installApk", "apkPath", v1.getPath());
        File files = BEnvironment.getDataFilesDir(PKG, 0);
        File archive = zip("pack/a.txt", "A", "pack/dir/b.txt", "B");
        Map<?, ?> result = (Map<?, ?>) call("extractZipToDataFilesDir", "packageName", PKG, "archivePath", archive.getPath(), "targetRelativePath", "content");
        assertEquals(2, result.get("entriesExtracted"));
        assertEquals("B", Files.readString(new File(files, "content/dir/b.txt").toPath()));
        call("extractZipToDataFilesDir", "packageName", PKG, "archivePath", archive.getPath(), "targetRelativePath", "raw", "stripTopLevelDirectory", false);
        assertEquals("A", Files.readString(new File(files, "raw/pack/a.txt").toPath()));

        File unsafe = zip("pack/new.txt", "N", "pack/..", "X");
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED Unsafe archive entry: pack/..",
                error("extractZipToDataFilesDir", "packageName", PKG, "archivePath", unsafe.getPath(), "targetRelativePath", "content"));
        assertEquals(Arrays.asList("a.txt", "dir"), Arrays.asList(new File(files, "content").list()).stream().sorted().toList());
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED Unsafe target relative path: ../x",
                error("extractZipToDataFilesDir", "packageName", PKG, "archivePath", archive.getPath(), "targetRelativePath", "../x"));
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED com.example.demo is not installed.",
                error("extractZipToDataFilesDir", "packageName", PKG, "archivePath", archive.getPath(), "targetRelativePath", "x", "instanceId", "none"));
    }

    @Test
    public void runtimeStatusReportsAFailedAttach() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion"));
        Map<?, ?> status = (Map<?, ?>) call("getRuntimeStatus");
        assertEquals(true, status.get("initialized"));
        assertEquals(true, status.get("packageServiceAvailable"));

        // A file where the engine keeps its data makes attaching fail; the main process goes on.
        File root = BlackBoxCore.getRoot();
        Files.walk(root.toPath()).sorted((x, y) -> y.compareTo(x)).forEach(path -> path.toFile().delete());
        assertTrue(root.createNewFile());
        new VaosApplication().attachBaseContext(activity.getApplicationContext());
        assertEquals("VAOS_INITIALIZATION_FAILED VAOS runtime is unavailable", error("getRuntimeStatus"));
        assertEquals("VAOS_INSTALL_FAILED VAOS runtime is unavailable", error("installApk", "apkPath", v1.getPath()));
    }

    @Test
    public void answersTheArgumentAndFileErrorCodes() throws Exception {
        assertEquals("VAOS_BAD_ARGUMENT apkPath is required.", error("installApk", "apkPath", " "));
        assertEquals("VAOS_BAD_ARGUMENT apkPath or packageName is required.", error("launchApk"));
        for (String method : new String[] {"stopApk", "isApkRunning", "uninstallApk", "extractZipToDataFilesDir"}) {
            assertEquals("VAOS_BAD_ARGUMENT packageName is required.", error(method, "packageName", ""));
        }
        assertEquals("VAOS_BAD_ARGUMENT archivePath is required.", error("extractZipToDataFilesDir", "packageName", PKG));
        assertEquals("VAOS_BAD_ARGUMENT targetRelativePath is required.", error("extractZipToDataFilesDir", "packageName", PKG, "archivePath", "a.zip"));
        assertEquals("VAOS_ARCHIVE_NOT_FOUND Archive does not exist: a.zip",
                error("extractZipToDataFilesDir", "packageName", PKG, "archivePath", "a.zip", "targetRelativePath", "x"));
        assertEquals("VAOS_APK_NOT_FOUND APK file does not exist: x.apk", error("installApk", "apkPath", "x.apk"));
        assertEquals("VAOS_APK_NOT_FOUND APK file does not exist: x.apk", error("launchApk", "apkPath", "x.apk"));
        File notAnApk = folder.newFile("text.apk");
        assertEquals("VAOS_PACKAGE_UNKNOWN Could not resolve package name for " + notAnApk, error("launchApk", "apkPath", notAnApk.getPath()));
        assertEquals("VAOS_INSTALL_FAILED Invalid engine APK", error("installApk", "apkPath", notAnApk.getPath(), "instanceId", "a"));
    }

    @Test
    public void interruptedTransactionsAreRecovered() throws Exception {
        call("installApk", "apkPath", v1.getPath(), "instanceId", "a");
        File directory = instance("a").apkFile.getParentFile();
        // A replacement interrupted after activation: the old instance sits in the journal's backup.
        File journal = new File(directory.getParentFile(), ".vaos-txn-" + directory.getName());
        journal.mkdirs();
        assertTrue(directory.renameTo(new File(journal, "backup")));
        assertTrue(new File(journal, "activated").createNewFile());
        assertTrue(new File(directory, "partial").mkdirs());
        assertEquals(false, call("isApkRunning", "packageName", PKG, "instanceId", "a"));
        assertFalse(journal.exists());
        assertFalse(new File(directory, "partial").exists());
        assertEquals(100, instance("a").userId);

        // An extraction interrupted after activating a target that had nothing to back up.
        call("installApk", "apkPath", v1.getPath());
        File target = new File(BEnvironment.getDataFilesDir(PKG, 0), "content");
        File extraction = new File(target.getParentFile(), ".vaos-txn-content");
        extraction.mkdirs();
        new File(extraction, "activated").createNewFile();
        new File(target, "half").mkdirs();
        error("extractZipToDataFilesDir", "packageName", PKG, "archivePath", zip("a/..", "X").getPath(), "targetRelativePath", "content");
        assertFalse(target.exists());
    }
}
