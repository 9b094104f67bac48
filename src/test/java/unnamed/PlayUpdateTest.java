package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.AppUpdateService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayUpdateTest {
    private static final String PLAY = "com.brinerex.update_all/play";
    private AppHarness h = new AppHarness();
    private final PlayUpdateManager manager = h.plugin(UpdateAllPlugin.class).updateHandler;
    private final AppUpdateService service = (AppUpdateService) manager.appUpdateManager.client.service;
    private final SharedPreferences preferences = manager.preferences;

    private Object play(String method) throws Exception {
        return h.call(PLAY, method, null);
    }

    private String error(String method) {
        CodedError e = h.error(PLAY, method, null);
        return e.code + " " + e.details;
    }

    /** Starts a flow that the user accepted, whose answer waits for the download. */
    private AtomicReference<Object> waiting(String method) {
        AtomicReference<Object> reply = h.send(PLAY, method, null);
        AppHarness.idle();
        assertSame(AppHarness.WAITING, reply.get());
        return reply;
    }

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
        assertEquals("1 false com.brinerex.app", info.get("updateAvailability") + " " + info.get("immediateAllowed") + " " + info.get("packageName"));
    }

    @Test
    public void immediateAndFlexibleFlowsAnswerAndStoreTheUpdate() throws Exception {
        assertEquals("PLAY_ERROR -6", error("immediate"));
        service.offer(8, 2, 1000, -1);
        assertEquals("accepted", play("immediate"));
        assertEquals("1 8", preferences.getInt("type", -1) + " " + preferences.getInt("version", -1));
        service.offer(9, 2, 1000, 0);
        assertEquals("canceled", play("flexible"));
        assertFalse(preferences.contains("type"));
        service.offer(9, 2, 1000, 1);
        assertEquals("PLAY_ERROR 1", error("immediate"));

        service.offer(9, 2, 1000, -1);
        waiting("flexible");
        assertEquals(0, preferences.getInt("type", -1));
        assertEquals("ALREADY_RUNNING null", error("immediate"));
    }

    @Test
    public void flexibleDownloadStatesReachListeners() throws Exception {
        // The install-state listener is registered while the Dart side listens or a flexible flow runs.
        ListenerRegistry registry = manager.appUpdateManager.listenerRegistry;
        h.call("com.brinerex.update_all/playProgress", "listen", null);
        assertTrue(registry.listeners.contains(manager.stateListener));
        service.offer(8, 2, 1000, -1, 2, 2, 11);
        assertEquals("accepted", play("flexible"));
        assertTrue(h.received("playProgress event {\"totalBytesToDownload\":1000,\"bytesDownloaded\":333,\"installStatus\":2,\"installErrorCode\":0}"));
        assertTrue(h.received("\"bytesDownloaded\":1000,\"installStatus\":11"));
        h.call("com.brinerex.update_all/playProgress", "cancel", null);
        assertFalse(registry.listeners.contains(manager.stateListener));

        service.offer(8, 2, 1000, -1, 2, 6);
        assertEquals("canceled", play("flexible"));
        service.offer(8, 2, 1000, -1, 5);
        assertEquals("PLAY_ERROR -100", error("flexible"));
        service.offer(8, 2, 1000, -1);
        waiting("flexible");
        assertTrue(registry.listeners.contains(manager.stateListener));
        h.activity.sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", "com.brinerex.app").putExtra("install.status", 11));
        AppHarness.idle();
        assertFalse(registry.listeners.contains(manager.stateListener));
    }

    @Test
    public void completeInstallsTheDownloadedUpdate() throws Exception {
        assertEquals("PLAY_ERROR -7", error("complete"));
        service.offer(8, 2, 1000, -1, 11);
        play("flexible");
        assertNull(play("complete"));
    }

    @Test
    public void resumeRechecksAndDetachingFailsTheWaitingCall() throws Exception {
        service.offer(8, 2, 1000, -1);
        play("immediate");
        service.offer(8, 3, 1000, -1);
        h.controller.pause().resume();
        AppHarness.idle();
        assertEquals(2, service.flows);
        service.offer(8, 1, 0, -1);
        h.controller.pause().resume();
        AppHarness.idle();
        assertFalse(preferences.contains("type"));

        service.offer(8, 2, 1000, -1);
        AtomicReference<Object> engine = waiting("flexible");
        h.activity.plugins.destroy();
        assertEquals("NO_ACTIVITY", ((CodedError) engine.get()).code);
        h = new AppHarness();
        ((AppUpdateService) h.plugin(UpdateAllPlugin.class).updateHandler.appUpdateManager.client.service).offer(8, 2, 1000, -1);
        AtomicReference<Object> activity = waiting("flexible");
        h.controller.pause().stop().destroy();
        assertEquals("NO_ACTIVITY", ((CodedError) activity.get()).code);
    }

    @Test
    public void updateTypeFollowsStoredRecordAndInstallStatus() {
        preferences.edit().putInt("type", 0).putInt("version", 8).commit();
        assertEquals(0, manager.getUpdateType(info(3, 0, 8)));
        assertEquals(1, manager.getUpdateType(info(3, 0, 9)));
        assertEquals(0, manager.getUpdateType(info(3, 11, 9)));
        preferences.edit().clear().commit();
        for (int status : new int[] {11, 1, 2}) {
            assertEquals(0, manager.getUpdateType(info(2, status, 8)));
        }
        assertEquals(-1, manager.getUpdateType(info(2, 3, 8)));

        preferences.edit().putInt("type", 1).putInt("version", 8).commit();
        manager.clearPreferencesIfMatch(7, 1);
        manager.clearPreferencesIfMatch(8, 0);
        assertTrue(preferences.contains("type"));
        manager.clearPreferencesIfMatch(8, 1);
        assertTrue(preferences.getAll().isEmpty());
    }
}
