package com.brinerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.MethodCodecs;
import unnamed.PlatformChannelHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ByteBuffer call(MainActivity activity, String method) {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        activity.engine.send("com.brinerex.app/app",
                MethodCodecs.STANDARD.encodeMethodCall(new PlatformChannelHandler(1, null, method)), reply::set);
        shadowOf(Looper.getMainLooper()).idle();
        return reply.get();
    }

    @Test
    public void startsWithTheSystemChannelsAndStops() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.engine.received.get(0).startsWith("<- flutter/settings {"));
        assertTrue(activity.engine.received.get(1).startsWith("<- flutter/localization {\"method\":\"setLocale\""));
        controller.pause().stop().destroy();
        assertNull(PlatformChannelHandler.engineRegistry);
    }

    @Test
    public void appChannelAnswersVersionAndInstaller() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        assertEquals("1.0.0", MethodCodecs.STANDARD.decodeEnvelope(call(activity, "getAppVersion")));
        assertEquals(false, MethodCodecs.STANDARD.decodeEnvelope(call(activity, "usesPlayUpdates")));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals(true, MethodCodecs.STANDARD.decodeEnvelope(call(activity, "usesPlayUpdates")));
        assertNull(call(activity, "nothing"));
    }
}
