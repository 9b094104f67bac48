package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinerex.vaos.VaosApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.env.BEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaosPluginTest {
    private static final String PKG = "com.example.demo";
    private static final String EXTRACT = "extractZipToDataFilesDir";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppHarness h = new AppHarness();
    private File v1;
    private File v2;

    @Before
    public void makeApks() throws Exception {
        v1 = apk(1);
        v2 = apk(2);
    }

    @After
    public void resetStartup() {
        EngineHelper.startupError = null;
    }

    /** An APK of com.example.demo, made by aapt2, with a launcher activity and a second one. */
    private File apk(int version) throws Exception {
        File manifest = folder.newFile();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + PKG + "\" android:versionCode=\"" + version + "\"><application>"
                + "<activity android:name=\".MainActivity\" android:exported=\"true\"/>"
                + "<activity android:name=\".SecondActivity\"/></application></manifest>");
        File apk = new File(folder.getRoot(), "demo" + version + ".apk");
        assertEquals(0, new ProcessBuilder("/usr/bin/aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.getPath(), "-o", apk.getPath()).inheritIO().start().waitFor());
        return apk;
    }

    private Object call(String method, Object... keysAndValues) throws Exception {
        return h.call("vaos", method, AppHarness.args(keysAndValues));
    }

    private String error(String method, Object... keysAndValues) {
        CodedError e = h.error("vaos", method, AppHarness.args(keysAndValues));
        return e.code + " " + e.getMessage();
    }

    private Object install(File apk, String instanceId) throws Exception {
        return call("installApk", "apkPath", apk.getPath(), "instanceId", instanceId);
    }

    /** A call on the package, in the engine instance when one is given. */
    private Object onPackage(String method, String instanceId) throws Exception {
        return call(method, "packageName", PKG, "instanceId", instanceId);
    }

    private EngineInstance instance(String id) throws Exception {
        return new PlatformChannelHandler(h.activity).loadInstance(id);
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

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void installsForUserZeroAndIntoEngineInstances() throws Exception {
        File files = BEnvironment.getDataFilesDir(PKG, 0);
        assertEquals("{dataFilesDirectory=" + files.getAbsolutePath() + ", message=, packageName=" + PKG
                + ", projectStorageDirectory=null, success=true}", new TreeMap<>((Map<?, ?>) install(v1, null)).toString());

        assertTrue(install(v1, "a").toString().contains("/user/100/"));
        assertTrue(install(v2, "b").toString().contains("/user/101/"));
        EngineInstance a = instance("a");
        assertEquals(EngineHelper.checksum(v1), a.checksum);
        assertFalse(Files.getPosixFilePermissions(a.apkFile.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // An installed instance keeps its stored APK.
        install(v2, "a");
        assertEquals(EngineHelper.checksum(v1), EngineHelper.checksum(instance("a").apkFile));

        // While the engine runs the package, instance "c" is stored but not installed; installing
        // it again with another APK replaces the stored copy.
        onPackage("launchApk", null);
        assertTrue(error("installApk", "apkPath", v1.getPath(), "instanceId", "c").startsWith("VAOS_INSTALL_FAILED Save and close"));
        onPackage("stopApk", null);
        install(v2, "c");
        assertEquals(EngineHelper.checksum(v2), EngineHelper.checksum(instance("c").apkFile));
    }

    @Test
    public void launchesChecksStopsAndUninstalls() throws Exception {
        install(v1, null);
        assertNull(call("launchApk", "apkPath", v1.getPath()));
        assertEquals(true, onPackage("isApkRunning", null));
        onPackage("stopApk", null);
        assertEquals(false, onPackage("isApkRunning", null));

        call("launchApk", "packageName", PKG, "componentName", ".SecondActivity", "stringExtras", Map.of("level", "2"), "boolExtras", Map.of("demo", true));
        String started = lastLog("BlackBox");
        assertTrue(started, started.contains("component=com.example.demo/.SecondActivity;")
                && started.contains(";S.level=2;") && started.contains(";B.demo=true;"));
        assertEquals(PKG, ((Map<?, ?>) ((Map<?, ?>) call("getRuntimeStatus")).get("lastLaunch")).get("packageName"));
        assertEquals("VAOS_LAUNCH_FAILED No activity com.example.demo.Missing in com.example.demo",
                error("launchApk", "apkPath", v1.getPath(), "componentName", ".Missing"));

        onPackage("uninstallApk", null);
        assertFalse(BEnvironment.getBaseApkDir(PKG).exists());
        // An uninstalled package is not launched; the failure is only logged.
        assertNull(onPackage("launchApk", null));
        assertEquals(false, onPackage("isApkRunning", null));
    }

    @Test
    public void instanceLaunchChecksTheStoredApk() throws Exception {
        install(v1, "a");
        install(v2, "b");
        // The engine holds b's APK now: launching "a" verifies a's stored copy and installs it again.
        onPackage("launchApk", "a");
        assertEquals(true, onPackage("isApkRunning", "a"));
        assertArrayEquals(Files.readAllBytes(v1.toPath()), Files.readAllBytes(BEnvironment.getBaseApkDir(PKG).toPath()));
        assertTrue(error("launchApk", "packageName", PKG, "instanceId", "b").startsWith("VAOS_LAUNCH_FAILED Save and close"));
        onPackage("stopApk", "a");
        onPackage("launchApk", "b");
        onPackage("stopApk", "b");

        File stored = instance("a").apkFile;
        stored.setWritable(true);
        Files.write(stored.toPath(), Files.readAllBytes(v2.toPath()));
        assertNull(onPackage("launchApk", "a"));
        assertEquals("Engine instance checksum mismatch", lastLog("VAOS"));

        // Uninstalling an instance removes its files; the package stays for the other users.
        onPackage("uninstallApk", "a");
        assertFalse(stored.getParentFile().exists());
        assertTrue(BlackBoxCore.get().isInstalled(PKG, 101));
    }

    @Test
    public void extractsZipsIntoTheDataFilesDirectory() throws Exception {
        install(v1, null);
        File files = BEnvironment.getDataFilesDir(PKG, 0);
        String archive = zip("pack/a.txt", "A", "pack/dir/b.txt", "B").getPath();
        assertEquals(2, ((Map<?, ?>) call(EXTRACT, "packageName", PKG, "archivePath", archive,
                "targetRelativePath", "content")).get("entriesExtracted"));
        assertEquals("B", Files.readString(new File(files, "content/dir/b.txt").toPath()));
        call(EXTRACT, "packageName", PKG, "archivePath", archive, "targetRelativePath", "raw", "stripTopLevelDirectory", false);
        assertEquals("A", Files.readString(new File(files, "raw/pack/a.txt").toPath()));

        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED Unsafe archive entry: pack/..", error(EXTRACT, "packageName", PKG,
                "archivePath", zip("pack/new.txt", "N", "pack/..", "X").getPath(), "targetRelativePath", "content"));
        assertEquals(List.of("a.txt", "dir"), List.of(new File(files, "content").list()).stream().sorted().toList());
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED Unsafe target relative path: ../x",
                error(EXTRACT, "packageName", PKG, "archivePath", archive, "targetRelativePath", "../x"));
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED com.example.demo is not installed.", error(EXTRACT,
                "packageName", PKG, "archivePath", archive, "targetRelativePath", "x", "instanceId", "none"));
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
        new VaosApplication().attachBaseContext(h.activity.getApplicationContext());
        assertEquals("VAOS_INITIALIZATION_FAILED VAOS runtime is unavailable", error("getRuntimeStatus"));
        assertEquals("VAOS_INSTALL_FAILED VAOS runtime is unavailable", error("installApk", "apkPath", v1.getPath()));
    }

    @Test
    public void answersTheArgumentAndFileErrorCodes() throws Exception {
        assertEquals("VAOS_BAD_ARGUMENT apkPath is required.", error("installApk", "apkPath", " "));
        assertEquals("VAOS_BAD_ARGUMENT apkPath or packageName is required.", error("launchApk"));
        for (String method : new String[] {"stopApk", "isApkRunning", "uninstallApk", EXTRACT}) {
            assertEquals("VAOS_BAD_ARGUMENT packageName is required.", error(method, "packageName", ""));
        }
        assertEquals("VAOS_BAD_ARGUMENT archivePath is required.", error(EXTRACT, "packageName", PKG));
        assertEquals("VAOS_BAD_ARGUMENT targetRelativePath is required.", error(EXTRACT, "packageName", PKG, "archivePath", "a.zip"));
        assertEquals("VAOS_ARCHIVE_NOT_FOUND Archive does not exist: a.zip", error(EXTRACT, "packageName", PKG, "archivePath", "a.zip", "targetRelativePath", "x"));
        assertEquals("VAOS_APK_NOT_FOUND APK file does not exist: x.apk", error("installApk", "apkPath", "x.apk"));
        assertEquals("VAOS_APK_NOT_FOUND APK file does not exist: x.apk", error("launchApk", "apkPath", "x.apk"));
        File notAnApk = folder.newFile("text.apk");
        assertEquals("VAOS_PACKAGE_UNKNOWN Could not resolve package name for " + notAnApk, error("launchApk", "apkPath", notAnApk.getPath()));
        assertEquals("VAOS_INSTALL_FAILED Invalid engine APK", error("installApk", "apkPath", notAnApk.getPath(), "instanceId", "a"));
    }

    @Test
    public void interruptedTransactionsAreRecovered() throws Exception {
        install(v1, "a");
        File directory = instance("a").apkFile.getParentFile();
        // A replacement interrupted after activation: the old instance sits in the journal's backup.
        File journal = new File(directory.getParentFile(), ".vaos-txn-" + directory.getName());
        journal.mkdirs();
        assertTrue(directory.renameTo(new File(journal, "backup")));
        assertTrue(new File(journal, "activated").createNewFile());
        assertTrue(new File(directory, "partial").mkdirs());
        assertEquals(false, onPackage("isApkRunning", "a"));
        assertFalse(journal.exists());
        assertFalse(new File(directory, "partial").exists());
        assertEquals(100, instance("a").userId);

        // An extraction interrupted after activating a target that had nothing to back up.
        install(v1, null);
        File target = new File(BEnvironment.getDataFilesDir(PKG, 0), "content");
        File extraction = new File(target.getParentFile(), ".vaos-txn-content");
        extraction.mkdirs();
        new File(extraction, "activated").createNewFile();
        new File(target, "half").mkdirs();
        error(EXTRACT, "packageName", PKG, "archivePath", zip("a/..", "X").getPath(), "targetRelativePath", "content");
        assertFalse(target.exists());
    }
}
