package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.window.BackEvent;

import com.brinerex.app.MainActivity;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SystemChannelsTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    /** Sends a call as the Dart side does; on a JSON channel the arguments are JSON text. */
    private Object call(String channel, String method, Object arguments) throws Exception {
        boolean jsonChannel = io.flutter.embedding.engine.DartPeer.JSON_CHANNELS.contains(channel);
        StandardCodec codec = jsonChannel ? StandardCodec.JSON_CODEC : MethodCodecs.STANDARD;
        if (jsonChannel) {
            arguments = new JSONTokener((String) arguments).nextValue();
        }
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        activity.engine.send(channel, codec.encodeMethodCall(new PlatformChannelHandler(1, arguments, method)), reply::set);
        shadowOf(Looper.getMainLooper()).idle();
        return reply.get() == null ? "notImplemented" : codec.decodeEnvelope(reply.get());
    }

    private String lastReceived() {
        List<String> received = activity.engine.received;
        return received.get(received.size() - 1);
    }

    @Test
    public void platformChannelChangesTheWindow() throws Exception {
        View decor = activity.getWindow().getDecorView();
        call("flutter/platform", "SystemChrome.setPreferredOrientations", "[\"DeviceOrientation.landscapeLeft\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        call("flutter/platform", "SystemChrome.setEnabledSystemUIOverlays", "[\"SystemUiOverlay.top\"]");
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        call("flutter/platform", "SystemChrome.setEnabledSystemUIOverlays", "[]");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle",
                "{\"statusBarColor\":4278190335,\"statusBarIconBrightness\":\"Brightness.dark\"}");
        assertEquals(0xff0000ff, activity.getWindow().getStatusBarColor());
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, insets.getSystemBarsAppearance());
        // A mode replaces the overlays, and the style asked before is applied again.
        insets.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        call("flutter/platform", "SystemChrome.setEnabledSystemUIMode", "\"SystemUiMode.immersive\"");
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE,
                decor.getSystemUiVisibility());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, insets.getSystemBarsAppearance());
        decor.setSystemUiVisibility(0);
        call("flutter/platform", "SystemChrome.restoreSystemUIOverlays", "null");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);
    }

    @Test
    public void platformChannelRejectsUnknownNamesAndServesNoOtherMethod() throws Exception {
        try {
            call("flutter/platform", "SystemChrome.setPreferredOrientations", "[\"DeviceOrientation.sideways\"]");
            fail();
        } catch (CodedError e) {
            assertEquals("No such DeviceOrientation: DeviceOrientation.sideways", e.getMessage());
        }
        try {
            call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle", "{\"statusBarIconBrightness\":\"Brightness.dim\"}");
            fail();
        } catch (CodedError e) {
            assertEquals("No such Brightness: Brightness.dim", e.getMessage());
        }
        assertEquals("notImplemented", call("flutter/platform", "Clipboard.setData", "{\"text\":\"x\"}"));
    }

    @Test
    public void textInputSendsTheImeEditsToTheClient() throws Exception {
        assertNull(activity.content.onCreateInputConnection(new EditorInfo()));
        call("flutter/textinput", "TextInput.setClient", "[7,{}]");
        call("flutter/textinput", "TextInput.setEditingState",
                "{\"text\":\"Hi\",\"selectionBase\":2,\"selectionExtent\":2,\"composingBase\":-1,\"composingExtent\":-1}");
        call("flutter/textinput", "TextInput.show", "null");
        InputMethodManager inputMethodManager = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
        activity.content.onCreateInputConnection(new EditorInfo()).setComposingText(" there", 1);
        String update = lastReceived();
        assertTrue(update, update.startsWith("<- flutter/textinput {\"method\":\"TextInputClient.updateEditingState\",\"args\":[7,{"));
        for (String field : new String[] {"\"text\":\"Hi there\"", "\"selectionBase\":8", "\"selectionExtent\":8",
                "\"composingBase\":2", "\"composingExtent\":8"}) {
            assertTrue(update, update.contains(field));
        }
        call("flutter/textinput", "TextInput.hide", "null");
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
        call("flutter/textinput", "TextInput.clearClient", "null");
        assertNull(activity.content.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void localizationAnswersStringResources() throws Exception {
        assertEquals("Brinerex", call("flutter/localization", "Localization.getStringResource", "{\"key\":\"app_name\",\"locale\":\"fr-FR\"}"));
        assertEquals(null, call("flutter/localization", "Localization.getStringResource", "{\"key\":\"no_such_string\"}"));
        try {
            call("flutter/localization", "Localization.getStringResource", "{}");
            fail();
        } catch (CodedError e) {
            assertEquals("error", e.code);
        }
    }

    @Test
    public void keyEventsGoToDartAndOnlyUnhandledOnesReachTheWindow() throws Exception {
        AtomicInteger reachedWindow = new AtomicInteger();
        activity.content.requestFocus();
        activity.content.setOnKeyListener((view, code, event) -> {
            reachedWindow.incrementAndGet();
            return false;
        });
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        assertTrue(lastReceived().startsWith("<- flutter/keyevent {"));
        assertTrue(lastReceived().contains("\"type\":\"keydown\""));
        assertTrue(activity.engine.received.get(activity.engine.received.size() - 2).startsWith("<- flutter/keydata "));
        assertEquals(1, reachedWindow.get());
        assertEquals("{73014444061=73014444061}", String.valueOf(call("flutter/keyboard", "getKeyboardState", null)));
        activity.engine.replies.put("flutter/keyevent", StandardCodec.JSON_CODEC.encodeMessage(Collections.singletonMap("handled", true)));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
        assertEquals(1, reachedWindow.get());
    }

    @Test
    public void backGestureReachesDart() {
        activity.backCallback.onBackStarted(new BackEvent(10f, 300f, 0f, BackEvent.EDGE_LEFT));
        assertEquals("<- flutter/backgesture startBackGesture {\"swipeEdge\":0,\"progress\":0,\"touchOffset\":[10,300]}", lastReceived());
        activity.backCallback.onBackProgressed(new BackEvent(Float.NaN, 300f, 0.5f, BackEvent.EDGE_RIGHT));
        assertEquals("<- flutter/backgesture updateBackGestureProgress {\"swipeEdge\":1,\"progress\":0.5,\"touchOffset\":null}", lastReceived());
        activity.backCallback.onBackInvoked();
        assertEquals("<- flutter/backgesture commitBackGesture null", lastReceived());
        activity.backCallback.onBackCancelled();
        assertEquals("<- flutter/backgesture cancelBackGesture null", lastReceived());
    }

    @Test
    public void mouseCursorSetsThePointerIcon() throws Exception {
        assertEquals(true, call("flutter/mousecursor", "activateSystemCursor", Collections.singletonMap("kind", "resizeUpLeft")));
        assertEquals(PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW, activity.getWindow().getDecorView().getPointerIcon().getType());
        call("flutter/mousecursor", "activateSystemCursor", Collections.singletonMap("kind", "unknownKind"));
        assertEquals(PointerIcon.TYPE_ARROW, activity.getWindow().getDecorView().getPointerIcon().getType());
    }

    @Test
    public void settingsAndLocalesAreResentOnConfigurationChange() {
        RuntimeEnvironment.setQualifiers("+fr-rFR-night");
        controller.configurationChange();
        assertEquals("<- flutter/localization {\"method\":\"setLocale\",\"args\":[\"fr\",\"FR\",\"\",\"\"]}", lastReceived());
        String settings = activity.engine.received.get(activity.engine.received.size() - 2);
        assertTrue(settings, settings.startsWith("<- flutter/settings {") && settings.contains("\"platformBrightness\":\"dark\""));
        // The Dart side acknowledged the new configuration, so only it stays queued.
        assertEquals(1, ((ConcurrentLinkedQueue<?>) activity.settingsQueue.entries).size());
    }

    @Test
    public void highContrastReachesTheAccessibilityBridge() {
        UiModeManager uiModeManager = activity.getSystemService(UiModeManager.class);
        shadowOf(uiModeManager).setContrast(1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1 << 6, io.flutter.view.a.A & (1 << 6));
        shadowOf(uiModeManager).setContrast(0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, io.flutter.view.a.A & (1 << 6));
    }

    @Test
    public void touchEventsAreKeptUntilPolled() {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 6f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 7f, 8f, 0));
        MotionEvent up = activity.motionEvents.pollMotionEvent(new MotionEventKey(activity.motionEventId));
        assertEquals(7f, up.getX(), 0f);
        assertSame(null, activity.motionEvents.pollMotionEvent(new MotionEventKey(activity.motionEventId - 1)));
    }
}
