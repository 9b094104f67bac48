package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.AppUpdateService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayUpdateTest {
    private static final String PLAY = "com.brinerex.update_all/play";
    private static final String PROGRESS = "com.brinerex.update_all/playProgress";
    private UpdateAllHarness h;
    private PlayUpdateManager manager;
    private AppUpdateService service;
    private SharedPreferences preferences;

    @Before
    public void start() {
        h = new UpdateAllHarness();
        manager = h.plugin.updateHandler;
        service = (AppUpdateService) manager.appUpdateManager.client.service;
        preferences = manager.preferences;
    }

    private static UpdateInfo info(int availability, int installStatus, int version) {
        Bundle values = new Bundle();
        values.putInt("update.availability", availability);
        values.putInt("install.status", installStatus);
        values.putInt("version.code", version);
        return new UpdateInfo(values);
    }

    private void store(int type, int version) {
        preferences.edit().putInt("type", type).putInt("version", version).commit();
    }

    @Test
    public void checkAnswersTheServiceInfo() {
        Map<?, ?> info = (Map<?, ?>) h.call(PLAY, "check", null).value;
        assertEquals(1, info.get("updateAvailability"));
        assertEquals(false, info.get("immediateAllowed"));
        assertEquals("com.brinerex.app", info.get("packageName"));
    }

    @Test
    public void immediateAndFlexibleFlowsAnswerAndStoreTheUpdate() {
        UpdateAllHarness.Reply none = h.call(PLAY, "immediate", null);
        assertEquals("PLAY_ERROR", none.error);
        assertEquals(-6, none.value);

        service.offer(8, 2, 1000, -1);
        assertEquals("accepted", h.call(PLAY, "immediate", null).value);
        assertEquals(1, preferences.getInt("type", -1));
        assertEquals(8, preferences.getInt("version", -1));

        service.offer(9, 2, 1000, 0);
        assertEquals("canceled", h.call(PLAY, "flexible", null).value);
        assertFalse(preferences.contains("type"));

        service.offer(9, 2, 1000, 1);
        UpdateAllHarness.Reply failed = h.call(PLAY, "immediate", null);
        assertEquals("PLAY_ERROR", failed.error);
        assertEquals(1, failed.value);

        service.offer(9, 2, 1000, -1);
        UpdateAllHarness.Reply flexible = h.call(PLAY, "flexible", null);
        assertFalse(flexible.done);
        assertEquals(0, preferences.getInt("type", -1));
        assertEquals("ALREADY_RUNNING", h.call(PLAY, "immediate", null).error);
    }

    @Test
    public void flexibleDownloadStatesReachListenersAndEndTheCall() {
        assertTrue(h.call(PROGRESS, "listen", null).done);
        assertTrue(h.received("playProgress event {\"totalBytesToDownload\":0,\"bytesDownloaded\":0,\"installStatus\":0,\"installErrorCode\":0}"));

        service.offer(8, 2, 1000, -1, 2, 2, 11);
        assertEquals("accepted", h.call(PLAY, "flexible", null).value);
        assertTrue(h.received("{\"totalBytesToDownload\":1000,\"bytesDownloaded\":333,\"installStatus\":2,\"installErrorCode\":0}"));
        assertTrue(h.received("{\"totalBytesToDownload\":1000,\"bytesDownloaded\":1000,\"installStatus\":11,\"installErrorCode\":0}"));

        service.offer(8, 2, 1000, -1, 2, 6);
        assertEquals("canceled", h.call(PLAY, "flexible", null).value);
        service.offer(8, 2, 1000, -1, 5);
        UpdateAllHarness.Reply failed = h.call(PLAY, "flexible", null);
        assertEquals("PLAY_ERROR", failed.error);
        assertEquals(-100, failed.value);
    }

    @Test
    public void completeInstallsTheDownloadedUpdate() {
        UpdateAllHarness.Reply early = h.call(PLAY, "complete", null);
        assertEquals("PLAY_ERROR", early.error);
        assertEquals(-7, early.value);

        service.offer(8, 2, 1000, -1, 11);
        h.call(PLAY, "flexible", null);
        UpdateAllHarness.Reply complete = h.call(PLAY, "complete", null);
        assertTrue(complete.done);
        assertNull(complete.error);
    }

    @Test
    public void resumeRechecksStoredImmediateUpdate() {
        service.offer(8, 2, 1000, -1);
        h.call(PLAY, "immediate", null);
        service.offer(8, 3, 1000, -1);
        h.controller.pause().resume();
        UpdateAllHarness.idle();
        assertEquals(2, service.flows);

        service.offer(8, 1, 0, -1);
        h.controller.pause().resume();
        UpdateAllHarness.idle();
        assertFalse(preferences.contains("type"));
    }

    @Test
    public void detachingFailsTheWaitingCall() {
        service.offer(8, 2, 1000, -1);
        UpdateAllHarness.Reply engine = h.call(PLAY, "flexible", null);
        h.activity.plugins.destroy();
        assertEquals("NO_ACTIVITY", engine.error);

        h = new UpdateAllHarness();
        ((AppUpdateService) h.plugin.updateHandler.appUpdateManager.client.service).offer(8, 2, 1000, -1);
        UpdateAllHarness.Reply activity = h.call(PLAY, "flexible", null);
        h.controller.pause().stop().destroy();
        assertEquals("NO_ACTIVITY", activity.error);
    }

    @Test
    public void updateTypeFollowsStoredRecordAndInstallStatus() {
        store(0, 8);
        assertEquals(0, manager.getUpdateType(info(3, 0, 8)));
        assertEquals(1, manager.getUpdateType(info(3, 0, 9)));
        assertEquals(0, manager.getUpdateType(info(3, 11, 9)));
        preferences.edit().clear().commit();
        assertEquals(1, manager.getUpdateType(info(3, 0, 8)));
        for (int status : new int[] {11, 1, 2}) {
            assertEquals(0, manager.getUpdateType(info(2, status, 8)));
        }
        assertEquals(-1, manager.getUpdateType(info(2, 3, 8)));
    }

    @Test
    public void clearPreferencesOnlyOnMatchingRecord() {
        store(1, 8);
        manager.clearPreferencesIfMatch(7, 1);
        manager.clearPreferencesIfMatch(8, 0);
        assertTrue(preferences.contains("type"));
        manager.clearPreferencesIfMatch(8, 1);
        assertFalse(preferences.contains("type"));
        assertFalse(preferences.contains("version"));
    }

    @Test
    public void tasksCompleteOnceAndRunLateListeners() {
        UpdateTask task = new UpdateTask();
        int[] runs = new int[2];
        task.addListener(done -> runs[0]++);
        assertTrue(task.finish(true, "first"));
        assertFalse(task.finish(false, new UpdateException(-100)));
        task.addListener(done -> runs[1]++);
        assertEquals(0, runs[0] + runs[1]);
        UpdateAllHarness.idle();
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
        assertEquals("first", task.result);
    }

    @Test
    public void stateListenerIsRegisteredWhileSomeoneListens() {
        ListenerRegistry registry = manager.appUpdateManager.listenerRegistry;
        h.call(PROGRESS, "listen", null);
        assertTrue(registry.listeners.contains(manager.stateListener));
        h.call(PROGRESS, "cancel", null);
        assertFalse(registry.listeners.contains(manager.stateListener));

        service.offer(8, 2, 1000, -1);
        h.call(PLAY, "flexible", null);
        assertTrue(registry.listeners.contains(manager.stateListener));
        h.activity.sendBroadcast(new android.content.Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", "com.brinerex.app").putExtra("install.status", 11));
        UpdateAllHarness.idle();
        assertFalse(registry.listeners.contains(manager.stateListener));
    }
}
