package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import com.android.packageinstaller.SystemInstaller;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class ApkInstallTest {
    private static final String APK = "com.brinerex.update_all/apk";
    private UpdateAllHarness h;

    @Before
    public void start() {
        h = new UpdateAllHarness();
    }

    private UpdateAllHarness.Reply install(String path, boolean session) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", path);
        arguments.put("session", session);
        return h.call(APK, "install", arguments);
    }

    /** Installs a session to the commit, then gives the installer's verdict. */
    private UpdateAllHarness.Reply installWithVerdict(int status) throws Exception {
        UpdateAllHarness.Reply reply = install(h.download("update_all/app.apk", "apk").getPath(), true);
        h.plugin.apkInstaller.executor.submit(() -> { }).get();
        SystemInstaller.verdict(h.activity, status, "status " + status);
        UpdateAllHarness.idle();
        return reply;
    }

    @Test
    public void answersAbiBaseApkAndDirectory() throws Exception {
        assertEquals(Build.SUPPORTED_ABIS[0], h.call(APK, "abi", null).value);
        assertEquals(h.activity.getApplicationInfo().sourceDir, h.call(APK, "baseApk", null).value);
        assertEquals(new File(h.activity.getCacheDir(), "update_all").getCanonicalPath(), h.call(APK, "directory", null).value);

        shadowOf(h.activity.getPackageManager()).getInternalMutablePackageInfo(h.activity.getPackageName()).requestedPermissions = new String[0];
        assertEquals("PERMISSION_DENIED", h.call(APK, "directory", null).error);
    }

    @Test
    public void sessionInstallReportsProgressAndVerdict() throws Exception {
        String path = h.download("update_all/app.apk", "apk").getPath();
        UpdateAllHarness.Reply first = install(path, true);
        assertEquals("ALREADY_RUNNING", install(path, true).error);
        h.plugin.apkInstaller.executor.submit(() -> { }).get();
        int session = h.plugin.apkInstaller.sessionId;
        shadowOf(h.activity.getPackageManager().getPackageInstaller()).setSessionProgress(session, 0.5f);
        UpdateAllHarness.idle();
        assertTrue(h.received("installProgress {\"path\":\"" + path.replace("/", "\\/") + "\",\"percent\":null}"));
        assertTrue(h.received("\"percent\":50"));
        assertFalse(first.done);

        SystemInstaller.verdict(h.activity, PackageInstaller.STATUS_SUCCESS, null);
        UpdateAllHarness.idle();
        assertEquals("installed", first.value);
        assertEquals(-1, h.plugin.apkInstaller.sessionId);
    }

    @Test
    public void withoutSessionLaunchesSystemInstallerWithServedUri() throws Exception {
        File apk = h.download("update_all/app.apk", "the apk's bytes");
        assertEquals("launched", install(apk.getPath(), false).value);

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
        h.download("update_all/app.apk", "apk");
        String[] refused = {
            h.download("other.apk", "apk").getPath(),
            h.download("update_all2/app.apk", "apk").getPath(),
            new File(h.activity.getCacheDir(), "update_all/../other.apk").getPath(),
            new File(h.activity.getCacheDir(), "update_all/missing.apk").getPath(),
            new File(h.activity.getCacheDir(), "update_all").getPath(),
            null,
        };
        for (String path : refused) {
            assertEquals(path, "INSTALL_ERROR", install(path, true).error);
        }
        assertEquals(-1, h.plugin.apkInstaller.sessionId);
    }

    @Test
    public void engineDetachAbandonsQueuedSession() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        h.plugin.apkInstaller.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException stopped) {
                // shutdownNow interrupts it.
            }
        });
        UpdateAllHarness.Reply reply = install(h.download("update_all/app.apk", "apk").getPath(), true);
        int session = h.plugin.apkInstaller.sessionId;
        PackageInstaller installer = h.activity.getPackageManager().getPackageInstaller();
        assertEquals(session, installer.getSessionInfo(session).getSessionId());

        h.controller.pause().stop().destroy();
        UpdateAllHarness.idle();
        assertEquals("DETACHED", reply.error);
        assertNull(installer.getSessionInfo(session));
    }

    @Test
    public void receiverAnswersEachVerdict() throws Exception {
        UpdateAllHarness.Reply reply = installWithVerdict(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(h.activity).getNextStartedActivity().getAction());
        assertFalse(reply.done);
        SystemInstaller.verdict(h.activity, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        UpdateAllHarness.idle();
        assertEquals("canceled", reply.value);

        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("PERMISSION_DENIED", installWithVerdict(PackageInstaller.STATUS_FAILURE_BLOCKED).error);
        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("INSTALL_ERROR", installWithVerdict(PackageInstaller.STATUS_FAILURE_BLOCKED).error);
        reply = installWithVerdict(PackageInstaller.STATUS_FAILURE_INVALID);
        assertEquals("INSTALL_ERROR", reply.error);
        assertNull(reply.value);
        assertEquals("installed", installWithVerdict(PackageInstaller.STATUS_SUCCESS).value);
    }
}
