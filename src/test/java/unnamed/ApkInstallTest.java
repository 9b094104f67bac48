package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import com.android.packageinstaller.SystemInstaller;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class ApkInstallTest {
    private static final String APK = "com.brinerex.update_all/apk";
    private final AppHarness h = new AppHarness();
    private final ApkInstaller installer = h.plugin(UpdateAllPlugin.class).apkInstaller;

    /** A file the Dart side downloaded into the cache. */
    private String download(String name, String content) throws Exception {
        File file = new File(h.activity.getCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file.getPath();
    }

    private AtomicReference<Object> install(String path, boolean session) {
        AtomicReference<Object> reply = h.send(APK, "install", AppHarness.args("path", path, "session", session));
        AppHarness.idle();
        return reply;
    }

    private static String code(AtomicReference<Object> reply) {
        return ((CodedError) reply.get()).code;
    }

    /** Gives the installer's verdict on a session install written to its commit. */
    private AtomicReference<Object> installWithVerdict(int status) throws Exception {
        AtomicReference<Object> reply = install(download("update_all/app.apk", "apk"), true);
        installer.executor.submit(() -> { }).get();
        SystemInstaller.verdict(h.activity, status, "status " + status);
        AppHarness.idle();
        return reply;
    }

    @Test
    public void answersAbiBaseApkAndDirectory() throws Exception {
        assertEquals(Build.SUPPORTED_ABIS[0], h.call(APK, "abi", null));
        assertEquals(h.activity.getApplicationInfo().sourceDir, h.call(APK, "baseApk", null));
        assertEquals(new File(h.activity.getCacheDir(), "update_all").getCanonicalPath(), h.call(APK, "directory", null));
        shadowOf(h.activity.getPackageManager()).getInternalMutablePackageInfo("com.brinerex.app").requestedPermissions = new String[0];
        assertEquals("PERMISSION_DENIED", h.error(APK, "directory", null).code);
    }

    @Test
    public void sessionInstallReportsProgressAndVerdict() throws Exception {
        String path = download("update_all/app.apk", "apk");
        AtomicReference<Object> first = install(path, true);
        assertEquals("ALREADY_RUNNING", code(install(path, true)));
        installer.executor.submit(() -> { }).get();
        shadowOf(h.activity.getPackageManager().getPackageInstaller()).setSessionProgress(installer.sessionId, 0.5f);
        AppHarness.idle();
        assertTrue(h.received("installProgress {\"path\":\"" + path.replace("/", "\\/") + "\",\"percent\":null}"));
        assertTrue(h.received("\"percent\":50"));
        assertSame(AppHarness.WAITING, first.get());
        SystemInstaller.verdict(h.activity, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installed", AppHarness.await(first));
        assertEquals(-1, installer.sessionId);
    }

    @Test
    public void withoutSessionLaunchesSystemInstallerWithServedUri() throws Exception {
        assertEquals("launched", AppHarness.await(install(download("update_all/app.apk", "the apk's bytes"), false)));
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.parse("content://com.brinerex.app.update_all.files/update_all/app.apk"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = h.activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals("the apk's bytes".getBytes(), in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", h.activity.getContentResolver().getType(intent.getData()));
    }

    @Test
    public void refusesPathsOutsideTheUpdateFolder() throws Exception {
        download("other.apk", "apk");
        // A sibling folder with the same prefix, a way out through "..", a missing file, no path.
        for (String path : new String[] {download("update_all2/app.apk", "apk"), h.activity.getCacheDir() + "/update_all/../other.apk",
                h.activity.getCacheDir() + "/update_all/missing.apk", null}) {
            assertEquals(path, "INSTALL_ERROR", code(install(path, true)));
        }
        assertEquals(-1, installer.sessionId);
    }

    @Test
    public void engineDetachAbandonsQueuedSession() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        installer.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException stopped) {
                // shutdownNow interrupts it.
            }
        });
        AtomicReference<Object> reply = install(download("update_all/app.apk", "apk"), true);
        int session = installer.sessionId;
        PackageInstaller packageInstaller = h.activity.getPackageManager().getPackageInstaller();
        assertEquals(session, packageInstaller.getSessionInfo(session).getSessionId());
        h.controller.pause().stop().destroy();
        AppHarness.idle();
        assertEquals("DETACHED", code(reply));
        assertNull(packageInstaller.getSessionInfo(session));
    }

    @Test
    public void receiverAnswersEachVerdict() throws Exception {
        AtomicReference<Object> reply = installWithVerdict(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(h.activity).getNextStartedActivity().getAction());
        assertSame(AppHarness.WAITING, reply.get());
        SystemInstaller.verdict(h.activity, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("canceled", AppHarness.await(reply));

        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("PERMISSION_DENIED", code(installWithVerdict(PackageInstaller.STATUS_FAILURE_BLOCKED)));
        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("INSTALL_ERROR", code(installWithVerdict(PackageInstaller.STATUS_FAILURE_BLOCKED)));
        CodedError invalid = (CodedError) installWithVerdict(PackageInstaller.STATUS_FAILURE_INVALID).get();
        assertEquals("INSTALL_ERROR null", invalid.code + " " + invalid.details);
    }
}
