/*
 * Sends messages over the flutter/ system channels through the harness and checks the effects on
 * the Robolectric window, input method, pointer icon and accessibility flags. The engine records
 * each message the app sends to Dart as a string beginning "<- " and the channel, so tests read
 * the latest entries of received to see what Dart was told. Some tests call
 * PlatformChannelHandler's parsers directly to pin down how Dart enum names map to Android values.
 */
package unnamed;

import static android.view.View.*;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.window.BackEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemChannelsTest {
    private static final String PLATFORM = "flutter/platform";
    private static final String TEXT_INPUT = "flutter/textinput";
    private final AppHarness h = new AppHarness();
    /**
     * The engine's live log of outgoing messages, so entries appear here as the app sends them.
     */
    private final List<String> received = h.activity.engine.received;

    private String lastReceived() {
        return received.get(received.size() - 1);
    }

    @Test
    public void platformChannelChangesTheWindow() throws Exception {
        View decor = h.activity.getWindow().getDecorView();
        // Asking for only the top overlay hides the navigation bar while keeping a stable,
        // fullscreen layout.
        h.call(PLATFORM, "SystemChrome.setEnabledSystemUIOverlays", List.of("SystemUiOverlay.top"));
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        // An empty overlay list hides both bars in sticky immersive mode.
        h.call(PLATFORM, "SystemChrome.setEnabledSystemUIOverlays", List.of());
        assertTrue((decor.getSystemUiVisibility() & SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // statusBarColor arrives as an unsigned 32-bit number: 4278190335 lands as the int
        // 0xff0000ff, and Brightness.dark icons switch on the light-status-bar appearance.
        h.call(PLATFORM, "SystemChrome.setSystemUIOverlayStyle",
                new JSONObject("{\"statusBarColor\":4278190335,\"statusBarIconBrightness\":\"Brightness.dark\"}"));
        assertEquals(0xff0000ff, h.activity.getWindow().getStatusBarColor());
        WindowInsetsController insets = h.activity.getWindow().getInsetsController();
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, insets.getSystemBarsAppearance());
        // A mode replaces the overlays, and the style asked before is applied again.
        insets.setSystemBarsAppearance(0, APPEARANCE_LIGHT_STATUS_BARS);
        h.call(PLATFORM, "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersive");
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE, decor.getSystemUiVisibility());
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, insets.getSystemBarsAppearance());
        // Resetting the flags by hand shows that restore reapplies the last mode, here immersive.
        decor.setSystemUiVisibility(0);
        h.call(PLATFORM, "SystemChrome.restoreSystemUIOverlays", null);
        assertTrue((decor.getSystemUiVisibility() & SYSTEM_UI_FLAG_IMMERSIVE) != 0);
    }

    @Test
    public void platformChannelRejectsUnknownNames() throws Exception {
        // Each entry gives one SystemChrome method an unknown enum name ending in .x; the
        // orientation list mixes a valid name with the unknown one.
        Object[][] calls = {{"setPreferredOrientations", List.of("DeviceOrientation.portraitUp", "DeviceOrientation.x")},
            {"setEnabledSystemUIOverlays", List.of("SystemUiOverlay.x")}, {"setEnabledSystemUIMode", "SystemUiMode.x"},
            {"setSystemUIOverlayStyle", Map.of("statusBarIconBrightness", "Brightness.x")}};
        for (Object[] call : calls) {
            String message = h.error(PLATFORM, "SystemChrome." + call[0], call[1]).getMessage();
            // The message names what was sought and ends with the unknown name.
            assertTrue(message, message.startsWith("No such ") && message.endsWith(".x"));
        }
        // The harness turns a method this handler does not implement into the string
        // notImplemented.
        assertEquals("notImplemented", h.call(PLATFORM, "Clipboard.setData", Map.of("text", "x")));
        // A handler that throws (a string for the list) answers an error envelope with the stack trace.
        assertEquals("error", h.error(PLATFORM, "SystemChrome.setPreferredOrientations", "x").code);
    }

    @Test
    public void textInputSendsTheImeEditsToTheClient() throws Exception {
        assertNull(h.activity.content.onCreateInputConnection(new EditorInfo()));
        // Client id 7 is the id that later edits are reported against.
        h.call(TEXT_INPUT, "TextInput.setClient", new JSONArray("[7,{}]"));
        h.call(TEXT_INPUT, "TextInput.setEditingState",
                new JSONObject("{\"text\":\"Hi\",\"selectionBase\":2,\"selectionExtent\":2,\"composingBase\":-1,\"composingExtent\":-1}"));
        h.call(TEXT_INPUT, "TextInput.show", null);
        InputMethodManager inputMethodManager = h.activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
        // Composing " there" after "Hi" with the cursor at 2 gives the text "Hi there", a
        // composing range from 2 to 8 and the cursor at 8.
        h.activity.content.onCreateInputConnection(new EditorInfo()).setComposingText(" there", 1);
        assertEquals("<- flutter/textinput {\"method\":\"TextInputClient.updateEditingState\",\"args\":[7,{\"selectionBase\":8,"
                + "\"selectionExtent\":8,\"composingBase\":2,\"text\":\"Hi there\",\"composingExtent\":8}]}", lastReceived());
        h.call(TEXT_INPUT, "TextInput.hide", null);
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
        h.call(TEXT_INPUT, "TextInput.clearClient", null);
        // Without a client, no input connection is offered, as at the start.
        assertNull(h.activity.content.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void localizationAnswersStringResources() throws Exception {
        String method = "Localization.getStringResource";
        // The string is found for the requested French locale; an unknown key answers null, and
        // missing arguments answer an error.
        assertEquals("Brinerex", h.call("flutter/localization", method, Map.of("key", "app_name", "locale", "fr-FR")));
        assertNull(h.call("flutter/localization", method, Map.of("key", "no_such_string")));
        assertEquals("error", h.error("flutter/localization", method, Map.of()).code);
    }

    @Test
    public void keyEventsGoToDartBeforeTheWindow() throws Exception {
        AtomicInteger reachedWindow = new AtomicInteger();
        h.activity.content.requestFocus();
        // Counts key events that reach the focused view after Dart has had them; returning false
        // leaves them unhandled.
        h.activity.content.setOnKeyListener((view, code, event) -> {
            reachedWindow.incrementAndGet();
            return false;
        });
        long now = SystemClock.uptimeMillis();
        h.activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        // A key down goes out as a flutter/keydata message and then a flutter/keyevent message of
        // type keydown; the default reply doesn't mark it handled, so it then reaches the view.
        assertTrue(lastReceived().startsWith("<- flutter/keyevent {") && lastReceived().contains("\"type\":\"keydown\""));
        assertTrue(received.get(received.size() - 2).startsWith("<- flutter/keydata "));
        assertEquals(1, reachedWindow.get());
        assertEquals("{73014444061=73014444061}", String.valueOf(h.call("flutter/keyboard", "getKeyboardState", null)));
        // A canned reply marking the event handled makes the key up stop at Dart, so the view's
        // count stays at 1.
        h.activity.engine.replies.put("flutter/keyevent", StandardCodec.JSON_CODEC.encodeMessage(Map.of("handled", true)));
        h.activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
        assertEquals(1, reachedWindow.get());
    }

    @Test
    public void backGestureReachesDart() {
        h.activity.backCallback.onBackStarted(new BackEvent(10f, 300f, 0f, BackEvent.EDGE_LEFT));
        // A NaN coordinate makes the touch offset null; the left and right edges become 0 and 1.
        h.activity.backCallback.onBackProgressed(new BackEvent(Float.NaN, 300f, 0.5f, BackEvent.EDGE_RIGHT));
        h.activity.backCallback.onBackInvoked();
        h.activity.backCallback.onBackCancelled();
        assertEquals(List.of("<- flutter/backgesture startBackGesture {\"swipeEdge\":0,\"progress\":0,\"touchOffset\":[10,300]}",
                "<- flutter/backgesture updateBackGestureProgress {\"swipeEdge\":1,\"progress\":0.5,\"touchOffset\":null}",
                "<- flutter/backgesture commitBackGesture null", "<- flutter/backgesture cancelBackGesture null"),
                received.subList(received.size() - 4, received.size()));
    }

    @Test
    public void mouseCursorSetsThePointerIcon() throws Exception {
        View decor = h.activity.getWindow().getDecorView();
        // resizeUpLeft maps to the diagonal double-arrow icon; an unknown kind falls back to the
        // plain arrow.
        assertEquals(true, h.call("flutter/mousecursor", "activateSystemCursor", Map.of("kind", "resizeUpLeft")));
        assertEquals(PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW, decor.getPointerIcon().getType());
        h.call("flutter/mousecursor", "activateSystemCursor", Map.of("kind", "unknownKind"));
        assertEquals(PointerIcon.TYPE_ARROW, decor.getPointerIcon().getType());
    }

    @Test
    public void settingsAndLocalesFollowTheConfiguration() {
        // Switching to a French night configuration sends flutter/settings with a dark brightness,
        // then the new locale.
        RuntimeEnvironment.setQualifiers("+fr-rFR-night");
        h.controller.configurationChange();
        assertEquals("<- flutter/localization {\"method\":\"setLocale\",\"args\":[\"fr\",\"FR\",\"\",\"\"]}", lastReceived());
        String settings = received.get(received.size() - 2);
        assertTrue(settings, settings.startsWith("<- flutter/settings {") && settings.contains("\"platformBrightness\":\"dark\""));
        // The Dart side acknowledged the new configuration, so only it stays queued.
        assertEquals(1, ((ConcurrentLinkedQueue<?>) h.activity.settingsQueue.entries).size());
    }

    @Test
    public void highContrastReachesTheAccessibilityBridge() {
        for (float contrast : new float[] {1f, 0f}) {
            shadowOf(h.activity.getSystemService(UiModeManager.class)).setContrast(contrast);
            AppHarness.idle();
            // Bit 1 << 6 of the bridge's feature flags follows the contrast: set at 1, cleared at
            // 0.
            assertEquals(contrast > 0 ? 1 << 6 : 0, io.flutter.view.AccessibilityBridge.accessibilityFeatureFlags & (1 << 6));
        }
    }

    @Test
    public void parsersMapOrientationsOverlaysModesAndStyles() throws Exception {
        // Sets by initials (Up, Down, Left, Right); mixed sets fall back to the first one listed.
        String[] sets = {"", "U", "D", "L", "R", "UD", "RL", "ULR", "UDLR", "LU", "DR", "RU", "UL"};
        // The requested-orientation value expected for each set: for example, LU gives 0 like L
        // alone and RU gives 8 like R alone, because the first listed entry decides.
        int[] expected = {-1, 1, 9, 0, 8, 12, 11, 2, 13, 0, 9, 8, 1};
        for (int i = 0; i < sets.length; i++) {
            List<String> names = new ArrayList<>();
            for (char c : sets[i].toCharArray()) {
                names.add("DeviceOrientation." + (c == 'U' ? "portraitUp" : c == 'D' ? "portraitDown" : c == 'L' ? "landscapeLeft" : "landscapeRight"));
            }
            // Each list replaces the previous preference, so the cases don't depend on one
            // another.
            h.call(PLATFORM, "SystemChrome.setPreferredOrientations", names);
            assertEquals(sets[i], expected[i], h.activity.getRequestedOrientation());
        }

        PlatformChannelHandler handler = new PlatformChannelHandler(1, null, "method");
        // Overlays are mapped in their given order, and duplicates are kept.
        assertEquals(List.of(SystemUiOverlay.BOTTOM_OVERLAYS, SystemUiOverlay.TOP_OVERLAYS, SystemUiOverlay.BOTTOM_OVERLAYS),
                PlatformChannelHandler.parseSystemUiOverlays(handler, new JSONArray("[\"SystemUiOverlay.bottom\",\"SystemUiOverlay.top\",\"SystemUiOverlay.bottom\"]")));
        String[] modes = {"leanBack", "immersive", "immersiveSticky", "edgeToEdge"};
        for (int i = 0; i < modes.length; i++) {
            // The modes map to 1 through 4 in the order they are listed here.
            assertEquals(i + 1, PlatformChannelHandler.parseSystemUiMode(handler, "SystemUiMode." + modes[i]));
        }
        // Absent and null fields stay unset.
        assertEquals("null 0 null null 0 null null", style(handler, "{\"statusBarColor\":null,\"systemNavigationBarIconBrightness\":null}"));
        // Brightness.light maps to 1 and Brightness.dark to 2, with 0 for unset; the colour
        // 4278190335 narrows to -16776961.
        assertEquals("-16776961 1 false 16711680 2 255 true", style(handler, "{\"statusBarColor\":4278190335,"
                + "\"statusBarIconBrightness\":\"Brightness.light\",\"systemStatusBarContrastEnforced\":false,"
                + "\"systemNavigationBarColor\":16711680,\"systemNavigationBarIconBrightness\":\"Brightness.dark\","
                + "\"systemNavigationBarDividerColor\":255,\"systemNavigationBarContrastEnforced\":true}"));
    }

    /**
     * Flattens all seven fields of the parsed style into one line, so a single assertion covers
     * them all.
     */
    private static String style(PlatformChannelHandler handler, String json) throws Exception {
        SystemChromeStyle s = PlatformChannelHandler.parseSystemChromeStyle(handler, new JSONObject(json));
        return s.statusBarColor + " " + s.statusBarIconBrightness + " " + s.systemStatusBarContrastEnforced + " " + s.systemNavigationBarColor
                + " " + s.systemNavigationBarIconBrightness + " " + s.systemNavigationBarDividerColor + " " + s.systemNavigationBarContrastEnforced;
    }
}
