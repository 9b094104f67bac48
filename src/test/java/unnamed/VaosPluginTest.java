/*
 * Robolectric tests for the "vaos" channel, which installs, launches, stops, checks and uninstalls
 * one package in the BlackBox engine, either for user 0 or in named engine instances, and extracts
 * zips into that package's data files directory. Each test builds real APKs at versions 1 and 2
 * with aapt2 and checks both the answers or error strings and the engine's state, read through
 * BEnvironment, BlackBoxCore and loaded instances. Some tests plant half-done ".vaos-txn-"
 * journals or a broken engine root and expect the next call to recover or fail with a coded error.
 */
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
import java.util.Arrays;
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

    /**
     * Clears EngineHelper.startupError, so every test starts without a stored startup error.
     */
    @After
    public void resetStartup() {
        EngineHelper.startupError = null;
    }

    /** An APK of PKG with two activities, made by aapt2. */
    private File apk(int version) throws Exception {
        File manifest = folder.newFile();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PKG
                + "\" android:versionCode=\"" + version + "\"><application><activity android:name=\".MainActivity\"/>"
                + "<activity android:name=\".SecondActivity\"/></application></manifest>");
        File apk = folder.newFile("demo" + version + ".apk");
        // The tool and framework resources are read from fixed paths, and a nonzero exit fails
        // setup before any test runs.
        assertEquals(0, new ProcessBuilder("/usr/bin/aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.getPath(), "-o", apk.getPath()).inheritIO().start().waitFor());
        return apk;
    }

    private Object call(String method, Object... keysAndValues) throws Exception {
        // Arguments alternate key and value, as AppHarness.args expects.
        return h.call("vaos", method, AppHarness.args(keysAndValues));
    }

    private String error(String method, Object... keysAndValues) {
        CodedError e = h.error("vaos", method, AppHarness.args(keysAndValues));
        return e.code + " " + e.getMessage();
    }

    private Object install(File apk, String instanceId) throws Exception {
        return call("installApk", "apkPath", apk.getPath(), "instanceId", instanceId);
    }

    private Object onPackage(String method, String instanceId) throws Exception {
        return call(method, "packageName", PKG, "instanceId", instanceId);
    }

    private static Object[] extraction(String archive, String target) {
        // Returned as an array so it can fill the varargs of call or error, with more pairs added
        // where needed.
        return new Object[] {"packageName", PKG, "archivePath", archive, "targetRelativePath", target};
    }

    private EngineInstance instance(String id) throws Exception {
        return new PlatformChannelHandler(h.activity).loadInstance(id);
    }

    private String zip(String... namesAndTexts) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The strings come in name/text pairs; only file entries are written, with no separate
            // directory entries.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return zip.getPath();
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Fails with an index error if nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void installsForUserZeroAndIntoEngineInstances() throws Exception {
        assertEquals("{dataFilesDirectory=" + BEnvironment.getDataFilesDir(PKG, 0).getAbsolutePath() + ", message=, packageName=" + PKG
                + ", projectStorageDirectory=null, success=true}", new TreeMap<>((Map<?, ?>) install(v1, null)).toString());
        install(v1, "a");
        // Instance "a" took user 100, as the recovery test shows, so "b" lands under user 101.
        assertTrue(install(v2, "b").toString().contains("/user/101/"));
        EngineInstance a = instance("a");
        assertEquals(EngineHelper.checksum(v1), a.checksum);
        // The stored copy is made read-only, and its checksum matches the installed APK.
        assertFalse(Files.getPosixFilePermissions(a.apkFile.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        install(v2, "a");
        // Reinstalling "a" with v2 updates the stored checksum together with the file.
        assertEquals(a.checksum, EngineHelper.checksum(instance("a").apkFile));

        // With the engine busy, "c" is stored but not installed; installing it again replaces its APK.
        onPackage("launchApk", null);
        assertTrue(error("installApk", "apkPath", v1.getPath(), "instanceId", "c").startsWith("VAOS_INSTALL_FAILED Save and close"));
        onPackage("stopApk", null);
        install(v2, "c");
        assertEquals(EngineHelper.checksum(v2), EngineHelper.checksum(instance("c").apkFile));
    }

    @Test
    public void launchesChecksStopsAndUninstalls() throws Exception {
        install(v1, null);
        // Launching by apkPath answers null and leaves the package running until stopApk.
        assertNull(call("launchApk", "apkPath", v1.getPath()));
        assertEquals(true, onPackage("isApkRunning", null));
        onPackage("stopApk", null);
        assertEquals(false, onPackage("isApkRunning", null));

        // A leading-dot component resolves against the package, and extras appear in the logged
        // intent as S. and B. entries.
        call("launchApk", "packageName", PKG, "componentName", ".SecondActivity", "stringExtras", Map.of("level", "2"), "boolExtras", Map.of("demo", true));
        String started = lastLog("BlackBox");
        assertTrue(started, started.contains("component=com.example.demo/.SecondActivity;")
                && started.contains(";S.level=2;") && started.contains(";B.demo=true;"));
        // An unknown component is refused with its full class name.
        assertEquals("VAOS_LAUNCH_FAILED No activity com.example.demo.Missing in " + PKG, error("launchApk", "apkPath", v1.getPath(), "componentName", ".Missing"));

        onPackage("uninstallApk", null);
        // Uninstalling removes the engine's base APK folder, so a later launch only logs and
        // isApkRunning answers false.
        assertFalse(BEnvironment.getBaseApkDir(PKG).exists());
        // An uninstalled package is not launched; the failure is only logged.
        assertNull(onPackage("launchApk", null));
        assertEquals(PKG + " is not installed.", lastLog("VAOS"));
        assertEquals(false, onPackage("isApkRunning", null));
    }

    @Test
    public void instanceLaunchChecksTheStoredApk() throws Exception {
        install(v1, "a");
        install(v2, "b");
        // The engine holds b's APK now: launching "a" verifies a's stored copy and installs it again.
        onPackage("launchApk", "a");
        assertEquals(true, onPackage("isApkRunning", "a"));
        // The engine's base APK now holds v1's bytes, copied from a's stored file.
        assertArrayEquals(Files.readAllBytes(v1.toPath()), Files.readAllBytes(BEnvironment.getBaseApkDir(PKG).toPath()));
        onPackage("stopApk", "a");
        onPackage("launchApk", "b");
        onPackage("stopApk", "b");

        File stored = instance("a").apkFile;
        // The stored copy is read-only, so it must be made writable before it can be tampered
        // with; the launch then answers null and only logs the checksum mismatch.
        stored.setWritable(true);
        Files.write(stored.toPath(), Files.readAllBytes(v2.toPath()));
        assertNull(onPackage("launchApk", "a"));
        assertEquals("Engine instance checksum mismatch", lastLog("VAOS"));

        // Uninstalling an instance removes its files; the package stays for the other users.
        onPackage("uninstallApk", "a");
        assertFalse(stored.getParentFile().exists());
        // Instance "b" still has the package under user 101.
        assertTrue(BlackBoxCore.get().isInstalled(PKG, 101));
    }

    @Test
    public void extractsZipsIntoTheDataFilesDirectory() throws Exception {
        // The package must be installed for user 0 first, since the target is user 0's data files
        // directory.
        install(v1, null);
        File files = BEnvironment.getDataFilesDir(PKG, 0);
        String archive = zip("pack/a.txt", "A", "pack/dir/b.txt", "B");
        // By default the single top-level folder "pack" is stripped, so pack/dir/b.txt lands at
        // content/dir/b.txt, and both entries count.
        assertEquals(2, ((Map<?, ?>) call(EXTRACT, extraction(archive, "content"))).get("entriesExtracted"));
        assertEquals("B", Files.readString(new File(files, "content/dir/b.txt").toPath()));
        // With stripping off, entries keep their full path under the target.
        call(EXTRACT, "packageName", PKG, "archivePath", archive, "targetRelativePath", "raw", "stripTopLevelDirectory", false);
        assertEquals("A", Files.readString(new File(files, "raw/pack/a.txt").toPath()));

        // Refused; the old target stays.
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED Unsafe archive entry: pack/..", error(EXTRACT, extraction(zip("pack/new.txt", "N", "pack/..", "X"), "content")));
        // The refused archive adds no new.txt, so only a.txt and dir remain.
        assertEquals(List.of("a.txt", "dir"), List.of(new File(files, "content").list()).stream().sorted().toList());
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED Unsafe target relative path: ../x", error(EXTRACT, extraction(archive, "../x")));
        // Unknown instance "none" has no installed package and is refused as not installed.
        assertEquals("VAOS_ARCHIVE_EXTRACT_FAILED com.example.demo is not installed.", error(EXTRACT,
                "packageName", PKG, "archivePath", archive, "targetRelativePath", "x", "instanceId", "none"));
    }

    @Test
    public void runtimeStatusReportsAFailedAttach() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion"));
        Map<?, ?> status = (Map<?, ?>) call("getRuntimeStatus");
        // Both flags are joined into one string so that a single comparison checks them.
        assertEquals("true true", status.get("initialized") + " " + status.get("packageServiceAvailable"));

        // A file where the engine keeps its data makes attaching fail; the main process goes on.
        File root = BlackBoxCore.getRoot();
        // Deepest paths are deleted first, by reverse order, so each folder is already empty when
        // it is deleted.
        Files.walk(root.toPath()).sorted((x, y) -> y.compareTo(x)).forEach(path -> path.toFile().delete());
        assertTrue(root.createNewFile());
        new VaosApplication().attachBaseContext(h.activity.getApplicationContext());
        assertEquals("VAOS_INITIALIZATION_FAILED VAOS runtime is unavailable", error("getRuntimeStatus"));
        // After the failed attach every call reports the runtime as unavailable, each under its
        // own method's code.
        assertEquals("VAOS_INSTALL_FAILED VAOS runtime is unavailable", error("installApk", "apkPath", v1.getPath()));
    }

    @Test
    public void answersTheArgumentAndFileErrorCodes() throws Exception {
        String notAnApk = folder.newFile("text.apk").getPath();
        // Each row holds the expected answer prefix, then the method, then key/value pairs; blank,
        // empty or absent arguments are refused alike, and a file that is not a valid APK is
        // refused by launch and by instance install with different codes.
        String[][] refused = {{"VAOS_BAD_ARGUMENT apkPath", "installApk", "apkPath", " "}, {"VAOS_BAD_ARGUMENT apkPath or packageName", "launchApk"},
            {"VAOS_BAD_ARGUMENT packageName", "stopApk"}, {"VAOS_BAD_ARGUMENT packageName", "isApkRunning", "packageName", ""},
            {"VAOS_BAD_ARGUMENT packageName", "uninstallApk"}, {"VAOS_BAD_ARGUMENT packageName", EXTRACT},
            {"VAOS_BAD_ARGUMENT archivePath", EXTRACT, "packageName", PKG},
            {"VAOS_BAD_ARGUMENT targetRelativePath", EXTRACT, "packageName", PKG, "archivePath", "a.zip"},
            {"VAOS_ARCHIVE_NOT_FOUND", EXTRACT, "packageName", PKG, "archivePath", "a.zip", "targetRelativePath", "x"},
            {"VAOS_APK_NOT_FOUND", "installApk", "apkPath", "x.apk"}, {"VAOS_APK_NOT_FOUND", "launchApk", "apkPath", "x.apk"},
            {"VAOS_PACKAGE_UNKNOWN", "launchApk", "apkPath", notAnApk},
            {"VAOS_INSTALL_FAILED Invalid engine APK", "installApk", "apkPath", notAnApk, "instanceId", "a"}};
        for (String[] c : refused) {
            // The cast passes the copied pairs as the varargs array, not as one element.
            String answer = error(c[1], (Object[]) Arrays.copyOfRange(c, 2, c.length));
            assertTrue(answer, answer.startsWith(c[0]));
        }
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
        // Any call on the instance recovers it first: the journal and the partial folder are gone,
        // and the backup is back with user 100.
        assertEquals(false, onPackage("isApkRunning", "a"));
        assertFalse(journal.exists() || new File(directory, "partial").exists());
        assertEquals(100, instance("a").userId);

        // An extraction interrupted after activating a target that had nothing to back up.
        install(v1, null);
        // The journal has the "activated" marker but no backup, so recovery has nothing to restore
        // and removes the half-made target, even though the extraction itself is refused.
        File target = new File(BEnvironment.getDataFilesDir(PKG, 0), "content");
        File extraction = new File(target.getParentFile(), ".vaos-txn-content");
        extraction.mkdirs();
        new File(extraction, "activated").createNewFile();
        new File(target, "half").mkdirs();
        error(EXTRACT, extraction(zip("a/..", "X"), "content"));
        assertFalse(target.exists());
    }
}
