/*
 * Starts the app under Robolectric and checks four things: the first messages to Dart are the
 * settings and locale channels, plugin and system channel handlers are registered, plugin handlers
 * go away on destroy, and the app channel answers version and installer queries.
 */
package com.brinerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppHarness;
import unnamed.PlatformChannelHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHarness h = new AppHarness();

    @Test
    public void startsWithTheSystemChannelsAndStops() {
        assertTrue(h.activity.engine.received.get(0).startsWith("<- flutter/settings {"));
        assertTrue(h.activity.engine.received.get(1).startsWith("<- flutter/localization {\"method\":\"setLocale\""));
        // The handlers map is read once by reflection, and the same reference is checked again
        // after destroy.
        Map<String, ?> handlers = ReflectionHelpers.getField(h.activity.messenger, "handlers");
        List<String> plugins = List.of("vaos", "com.brinerex.update_all/apk", "com.brinerex.update_all/play",
                "com.abandoft.file_kit", "com.abandoft.base_kit", "com.abandoft.webview_all/webview",
                "com.abandoft.pigeon.webview_all_android.WebView.loadUrl");
        assertTrue(handlers.keySet().containsAll(plugins));
        assertTrue(handlers.keySet().containsAll(List.of("com.brinerex.app/app", "flutter/platform", "flutter/textinput",
                "flutter/localization", "flutter/platform_views", "flutter/platform_views_2", "flutter/processtext",
                "flutter/keyboard", "flutter/mousecursor", "flutter/backgesture")));
        // Running pause, stop and destroy must unregister every plugin channel and clear the
        // static engine registry.
        h.controller.pause().stop().destroy();
        assertTrue(Collections.disjoint(handlers.keySet(), plugins));
        assertNull(PlatformChannelHandler.engineRegistry);
    }

    @Test
    public void appChannelAnswersVersionAndInstaller() throws Exception {
        String app = "com.brinerex.app/app";
        ShadowPackageManager packages = shadowOf(h.activity.getPackageManager());
        // With no installer recorded, usesPlayUpdates answers false. Once the install source names
        // the store installer package, it answers true.
        packages.setInstallSourceInfo("com.brinerex.app", null, null);
        assertEquals("1.0.0", h.call(app, "getAppVersion", null));
        assertEquals(false, h.call(app, "usesPlayUpdates", null));
        packages.setInstallSourceInfo("com.brinerex.app", "com.android.vending", "com.android.vending");
        assertEquals(true, h.call(app, "usesPlayUpdates", null));
        // An unknown method gets a null reply, which AppHarness turns into the string
        // notImplemented.
        assertEquals("notImplemented", h.call(app, "nothing", null));
    }
}
