/*
 * Drives the flutter/platform_views and flutter/platform_views_2 channels against a WebView
 * created through the pigeon API with instance id 1. Create finds that view through the
 * standard-codec-encoded identifier in params and attaches it to the activity's content. Sizes and
 * offsets go in as logical values and are checked scaled by display density. The test then sends a
 * touch, disposes the view and checks the error messages, first on version 1 and then on version
 * 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.args;

import android.view.MotionEvent;
import android.view.View;

import com.brinerex.app.MainActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewsTest {
    private AppHarness h;

    /**
     * Returns the error's message, not its code, since these assertions compare message text.
     */
    private String error(String channel, String method, Object args) {
        return h.error(channel, method, args).getMessage();
    }

    /**
     * The encoded identifier must match the pigeon instance id, here 1, for create to find the
     * view.
     */
    private static byte[] params(Object identifier) {
        // Copies only the remaining bytes of the encoded buffer, since create receives a byte
        // array.
        ByteBuffer buffer = MethodCodecs.STANDARD.encodeMessage(identifier);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void webViewIsShownResizedTouchedAndDisposed() throws Exception {
        h = new AppHarness();
        MainActivity activity = h.activity;
        WebViewAllTest.pigeon(activity, "WebView.pigeon_defaultConstructor", 1);
        PlatformWebView view = (PlatformWebView) WebViewAllTest.tracker(activity).getInstance(1);
        float density = activity.getResources().getDisplayMetrics().density;
        String type = "com.abandoft.webview_all_android/webview";

        // Create answers with the view id 7, and direction 1 makes the view right-to-left.
        assertEquals(7, h.call("flutter/platform_views", "create",
                args("id", 7, "viewType", type, "direction", 1, "width", 100.0, "height", 50.0, "params", params(1))));
        assertSame(activity.content, view.getParent());
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.getRawLayoutDirection());
        // A logical width of 100 becomes Math.round(100 * density) pixels.
        assertEquals(Math.round(100 * density), view.getLayoutParams().width);

        // Resize echoes the logical size it was given, while the layout params hold the scaled
        // pixels.
        assertEquals(args("width", 40.0, "height", 30.0), h.call("flutter/platform_views", "resize", args("id", 7, "width", 40.0, "height", 30.0)));
        assertEquals(Math.round(30 * density), view.getLayoutParams().height);
        assertNull(h.call("flutter/platform_views", "offset", args("id", 7, "top", 3.0, "left", 2.0)));
        // An offset with left 2.0 becomes a translationX of 2 * density.
        assertEquals(2 * density, view.getTranslationX(), 0.01);

        // The host keeps each touch; a platform view's touch naming one takes its times, once.
        activity.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_MOVE, 1f, 1f, 0));
        // Id the activity gave to the MOVE it kept last, which has event time 150.
        long move = activity.motionEventId;
        List<MotionEvent> touches = new ArrayList<>();
        view.setOnTouchListener((v, event) -> touches.add(MotionEvent.obtain(event)));
        // The final element names the kept MOVE, and the pointer coordinates ending in 10.0, 20.0
        // are scaled by density on delivery.
        List<?> touch = Arrays.asList(7, 0, 0, MotionEvent.ACTION_DOWN, 1,
                Collections.singletonList(Arrays.asList(0, MotionEvent.TOOL_TYPE_FINGER)),
                Collections.singletonList(Arrays.asList(0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 10.0, 20.0)),
                0, 0, 1.0, 1.0, 0, 0, 0x1002, 0, move);
        assertNull(h.call("flutter/platform_views", "touch", touch));
        // The same touch is sent twice: the first takes the MOVE's time of 150 and removes it, so
        // the second gets time 0.
        h.call("flutter/platform_views", "touch", touch);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(20 * density, touches.get(0).getY(), 0.01);
        assertEquals("150 0", touches.get(0).getEventTime() + " " + touches.get(1).getEventTime());
        // Polling the id just below the MOVE's finds nothing either.
        assertNull(activity.motionEvents.pollMotionEvent(new MotionEventKey(move - 1)));

        assertNull(h.call("flutter/platform_views", "dispose", args("id", 7)));
        assertNull(view.getParent());
        // After dispose the id is unknown, so resize fails with the view id in its message.
        assertTrue(error("flutter/platform_views", "resize", args("id", 7, "width", 1.0, "height", 1.0)).startsWith("Unknown platform view id: 7"));
        assertEquals("Trying to create a platform view of unregistered type: other",
                error("flutter/platform_views", "create", args("id", 8, "viewType", "other", "direction", 0)));

        // Version 2 answers create with nothing and names the view by a bare id.
        assertNull(h.call("flutter/platform_views_2", "create", args("id", 9, "viewType", type, "direction", 0, "params", params(1))));
        // The same WebView instance is attached again under the new id.
        assertSame(activity.content, view.getParent());
        assertEquals(false, h.call("flutter/platform_views_2", "isSurfaceControlEnabled", null));
        assertNull(h.call("flutter/platform_views_2", "clearFocus", 9));
        assertNull(h.call("flutter/platform_views_2", "dispose", 9));
        assertNull(view.getParent());
        // Without params there is no identifier to look up, so create fails with this message.
        assertEquals("An identifier is required to retrieve a View instance.",
                error("flutter/platform_views_2", "create", args("id", 10, "viewType", type, "direction", 0)));
    }
}
