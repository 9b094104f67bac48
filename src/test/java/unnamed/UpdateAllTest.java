/*
 * Robolectric tests drive the update_all plugin through AppHarness on two channels: "play", for
 * in-app updates answered by a scripted AppUpdateService, and "apk", for installing an APK from
 * the cache's update_all folder either through a PackageInstaller session or by launching the
 * system installer. Each test checks the channel answers and also reads the plugin's own fields,
 * such as the manager's preferences record, requestCounter, the listener registry and the
 * installer's sessionId. Session tests wait on the installer's executor before they set progress
 * or send a verdict through the SystemInstaller shadow.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.packageinstaller.SystemInstaller;
import com.android.vending.AppUpdateService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** update_all: APK self-update and Google Play in-app updates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInstaller.class)
public class UpdateAllTest {
    private static final String APK = "com.brinerex.update_all/apk";
    private static final String PLAY = "com.brinerex.update_all/play";
    /**
     * Not final because one test swaps in a fresh harness; the fields below were taken from the
     * first harness and keep pointing at its plugin.
     */
    private AppHarness h = new AppHarness();
    /**
     * Field initializers run in textual order, so h must be declared before these lookups.
     */
    private final ApkInstaller installer = h.plugin(UpdateAllPlugin.class).apkInstaller;
    private final PlayUpdateManager manager = h.plugin(UpdateAllPlugin.class).updateHandler;
    /**
     * Each offer() on this service scripts what the next flow or check will see.
     */
    private final AppUpdateService service = (AppUpdateService) manager.appUpdateManager.client.service;
    /**
     * The manager keeps its "type" and "version" record here, and the tests read it directly.
     */
    private final SharedPreferences preferences = manager.preferences;

    private Object play(String method) throws Exception {
        return h.call(PLAY, method, null);
    }

    private String playError(String method) {
        // Code and details are joined so one assertEquals checks both; missing details print as
        // "null", as in "ALREADY_RUNNING null".
        CodedError e = h.error(PLAY, method, null);
        return e.code + " " + e.details;
    }

    /** Starts a flow that the user accepted, whose answer waits for the download. */
    private AtomicReference<Object> waiting(String method) {
        // send returns at once, and idle runs the main looper so the flow can get as far as it
        // goes; WAITING means no answer has been sent yet.
        AtomicReference<Object> reply = h.send(PLAY, method, null);
        AppHarness.idle();
        assertSame(AppHarness.WAITING, reply.get());
        return reply;
    }

    /**
     * UpdateInfo reads these Bundle keys, and the argument order (availability, install status,
     * version) is the one the update-type cases use.
     */
    private static UpdateInfo info(int availability, int installStatus, int version) {
        Bundle values = new Bundle();
        values.putInt("update.availability", availability);
        values.putInt("install.status", installStatus);
        values.putInt("version.code", version);
        return new UpdateInfo(values);
    }

    @Test
    public void checkAnswersTheServiceInfo() throws Exception {
        Map<?, ?> info = (Map<?, ?>) play("check");
        // The three map fields are joined into one string so that a single comparison checks the
        // service's answer.
        assertEquals("1 false com.brinerex.app", info.get("updateAvailability") + " " + info.get("immediateAllowed") + " " + info.get("packageName"));
    }

    @Test
    public void immediateAndFlexibleFlowsAnswerAndStoreTheUpdate() throws Exception {
        // With nothing offered yet, the immediate flow fails with -6 and stores nothing.
        assertEquals("PLAY_ERROR -6", playError("immediate"));
        // An accepted immediate flow records type 1 with the offered version 8; a canceled
        // flexible flow then removes the record.
        service.offer(8, 2, 1000, 1);
        assertEquals("accepted", play("immediate"));
        assertEquals("1 8", preferences.getInt("type", -1) + " " + preferences.getInt("version", -1));
        service.offer(9, 2, 1000, 2);
        assertEquals("canceled", play("flexible"));
        assertFalse(preferences.contains("type"));
        service.offer(9, 2, 1000, 3);
        assertEquals("PLAY_ERROR 1", playError("immediate"));

        // A flexible flow that is waiting for its download records type 0 and makes any second
        // flow fail with ALREADY_RUNNING until it ends.
        service.offer(9, 2, 1000, 1);
        waiting("flexible");
        assertEquals(0, preferences.getInt("type", -1));
        assertEquals("ALREADY_RUNNING null", playError("immediate"));
    }

    @Test
    public void flexibleDownloadStatesReachListeners() throws Exception {
        // The install-state listener is registered while the Dart side listens or a flexible flow runs.
        ListenerRegistry registry = manager.appUpdateManager.listenerRegistry;
        String progress = "com.brinerex.update_all/playProgress";
        // Listening on the progress channel registers the manager's stateListener, and cancel
        // removes it again.
        h.call(progress, "listen", null);
        assertTrue(registry.listeners.contains(manager.stateListener));
        // The longer offer lists the states the download passes through, and each one reaches Dart
        // as a JSON event: first 333 of 1000 bytes with status 2, then 1000 bytes with status 11.
        service.offer(8, 2, 1000, 1, 2, 2, 11);
        assertEquals("accepted", play("flexible"));
        assertTrue(h.received("playProgress event {\"totalBytesToDownload\":1000,\"bytesDownloaded\":333,\"installStatus\":2,\"installErrorCode\":0}"));
        assertTrue(h.received("\"bytesDownloaded\":1000,\"installStatus\":11"));
        h.call(progress, "cancel", null);
        assertFalse(registry.listeners.contains(manager.stateListener));

        // A download ending in status 6 answers canceled and one ending in 5 fails with -100; once
        // they are done, with no Dart listener, the state listener is not left registered.
        service.offer(8, 2, 1000, 1, 2, 6);
        assertEquals("canceled", play("flexible"));
        service.offer(8, 2, 1000, 1, 5);
        assertEquals("PLAY_ERROR -100", playError("flexible"));
        assertFalse(registry.listeners.contains(manager.stateListener));
    }

    @Test
    public void completeInstallsTheDownloadedUpdate() throws Exception {
        // complete fails with -7 until a flexible flow has reached status 11, and afterwards it
        // answers null.
        assertEquals("PLAY_ERROR -7", playError("complete"));
        service.offer(8, 2, 1000, 1, 11);
        play("flexible");
        assertNull(play("complete"));
    }

    @Test
    public void resumeRechecksAndDetachingFailsTheWaitingCall() throws Exception {
        service.offer(8, 2, 1000, 1);
        play("immediate");
        service.offer(8, 3, 1000, 1);
        long started = manager.requestCounter;
        // Each pause and resume rechecks the service: requestCounter grows by exactly one, and a
        // later offer that no longer matches clears the stored record.
        h.controller.pause().resume();
        AppHarness.idle();
        assertEquals(started + 1, manager.requestCounter);
        service.offer(8, 1, 0, 1);
        h.controller.pause().resume();
        AppHarness.idle();
        assertFalse(preferences.contains("type"));

        service.offer(8, 2, 1000, 1);
        AtomicReference<Object> engine = waiting("flexible");
        // Destroying the plugins while a flexible flow waits answers it NO_ACTIVITY instead of
        // leaving it pending; the activity-destroy case needs a new harness whose own service gets
        // the offer.
        h.activity.plugins.destroy();
        assertEquals("NO_ACTIVITY", ((CodedError) engine.get()).code);
        h = new AppHarness();
        ((AppUpdateService) h.plugin(UpdateAllPlugin.class).updateHandler.appUpdateManager.client.service).offer(8, 2, 1000, 1);
        AtomicReference<Object> activity = waiting("flexible");
        h.controller.pause().stop().destroy();
        assertEquals("NO_ACTIVITY", ((CodedError) activity.get()).code);
    }

    @Test
    public void updateTypeFollowsStoredRecordAndInstallStatus() {
        // With type 0 stored for version 8: availability 3 answers 0 for version 8 and 1 for
        // version 9 unless the status is 11; availability 2 answers 0 for statuses 11, 1 and 2,
        // and -1 for status 3.
        preferences.edit().putInt("type", 0).putInt("version", 8).commit();
        assertEquals(0, manager.getUpdateType(info(3, 0, 8)));
        assertEquals(1, manager.getUpdateType(info(3, 0, 9)));
        assertEquals(0, manager.getUpdateType(info(3, 11, 9)));
        for (int status : new int[] {11, 1, 2}) {
            assertEquals(0, manager.getUpdateType(info(2, status, 8)));
        }
        assertEquals(-1, manager.getUpdateType(info(2, 3, 8)));

        preferences.edit().putInt("type", 1).putInt("version", 8).commit();
        // Clearing needs both version and type to match, so (7,1) and (8,0) keep the record, while
        // (8,1) empties every preference.
        manager.clearPreferencesIfMatch(7, 1);
        manager.clearPreferencesIfMatch(8, 0);
        assertTrue(preferences.contains("type"));
        manager.clearPreferencesIfMatch(8, 1);
        assertTrue(preferences.getAll().isEmpty());
    }

    /** A file the Dart side downloaded into the cache. */
    private String download(String name, String content) throws Exception {
        File file = new File(h.activity.getCacheDir(), name);
        // Names like "update_all/app.apk" need their folder created first.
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
        // Awaiting an empty task on the installer's executor is the same step the progress test
        // takes before it touches the session.
        installer.executor.submit(() -> { }).get();
        SystemInstaller.verdict(h.activity, status, "status " + status);
        AppHarness.idle();
        return reply;
    }

    @Test
    public void answersAbiBaseApkAndDirectory() throws Exception {
        // abi answers the first supported ABI, and directory answers the canonical update_all
        // cache folder; once the package requests no permissions, directory fails
        // PERMISSION_DENIED.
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
        // A second install while the first session runs is refused, and the first keeps waiting.
        assertEquals("ALREADY_RUNNING", code(install(path, true)));
        installer.executor.submit(() -> { }).get();
        shadowOf(h.activity.getPackageManager().getPackageInstaller()).setSessionProgress(installer.sessionId, 0.5f);
        AppHarness.idle();
        // The first event has a null percent, and a session progress of 0.5 becomes percent 50;
        // JSON escapes each "/" in the path as "\/".
        assertTrue(h.received("installProgress {\"path\":\"" + path.replace("/", "\\/") + "\",\"percent\":null}"));
        assertTrue(h.received("\"percent\":50"));
        assertSame(AppHarness.WAITING, first.get());
        SystemInstaller.verdict(h.activity, PackageInstaller.STATUS_SUCCESS, null);
        // A success verdict answers installed and resets sessionId to -1.
        assertEquals("installed", AppHarness.await(first));
        assertEquals(-1, installer.sessionId);
    }

    @Test
    public void withoutSessionLaunchesSystemInstallerWithServedUri() throws Exception {
        // Without a session, the file is served through the app's content provider, and the intent
        // grants read access, so the installer can read exactly the file's bytes.
        assertEquals("launched", AppHarness.await(install(download("update_all/app.apk", "the apk's bytes"), false)));
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.parse("content://com.brinerex.app.update_all.files/update_all/app.apk"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = h.activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals("the apk's bytes".getBytes(), in.readAllBytes());
        }
    }

    @Test
    public void refusesPathsOutsideTheUpdateFolder() throws Exception {
        // other.apk exists, so the ".." path is refused for where it points rather than for being
        // missing; the update_all2 sibling checks that a plain prefix match is not enough.
        download("other.apk", "apk");
        // A sibling folder with the same prefix, a way out through "..", a missing file, no path.
        for (String path : new String[] {download("update_all2/app.apk", "apk"), h.activity.getCacheDir() + "/update_all/../other.apk",
                h.activity.getCacheDir() + "/update_all/missing.apk", null}) {
            assertEquals(path, "INSTALL_ERROR", code(install(path, true)));
        }
        // No refused path opens a session.
        assertEquals(-1, installer.sessionId);
    }

    @Test
    public void engineDetachAbandonsQueuedSession() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // The latch is never counted down, so the executor stays busy and the install's queued
        // work cannot run until shutdown interrupts it.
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
        // Destroying the activity answers the pending install DETACHED and abandons the session
        // already created, so PackageInstaller no longer knows it.
        h.controller.pause().stop().destroy();
        AppHarness.idle();
        assertEquals("DETACHED", code(reply));
        assertNull(packageInstaller.getSessionInfo(session));
    }

    @Test
    public void receiverAnswersEachVerdict() throws Exception {
        // Pending user action starts the confirm activity and keeps the reply waiting; a later
        // abort answers canceled.
        AtomicReference<Object> reply = installWithVerdict(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(h.activity).getNextStartedActivity().getAction());
        assertSame(AppHarness.WAITING, reply.get());
        SystemInstaller.verdict(h.activity, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("canceled", AppHarness.await(reply));

        // A blocked verdict answers PERMISSION_DENIED when the app may not request installs, and
        // INSTALL_ERROR otherwise.
        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("PERMISSION_DENIED", code(installWithVerdict(PackageInstaller.STATUS_FAILURE_BLOCKED)));
        shadowOf(h.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("INSTALL_ERROR", code(installWithVerdict(PackageInstaller.STATUS_FAILURE_BLOCKED)));
    }
}
