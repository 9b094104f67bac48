package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.WebViewAllTest.map;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewsTest {
    private MainActivity activity;

    private Object call(String channel, String method, Object args) {
        Object reply = WebViewAllTest.methodCall(activity, channel, method, args).get();
        WebViewAllTest.idle();
        return reply instanceof List ? ((List<?>) reply).get(0) : reply;
    }

    private static byte[] params(Object identifier) {
        ByteBuffer buffer = MethodCodecs.STANDARD.encodeMessage(identifier);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void webViewIsShownResizedTouchedAndDisposed() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewAllTest.pigeon(activity, "WebView.pigeon_defaultConstructor", 1);
        PlatformWebView view = (PlatformWebView) WebViewAllTest.tracker(activity).getInstance(1);
        float density = activity.getResources().getDisplayMetrics().density;
        String type = "com.abandoft.webview_all_android/webview";

        assertEquals(7, call("flutter/platform_views", "create",
                map("id", 7, "viewType", type, "direction", 1, "width", 100.0, "height", 50.0, "params", params(1))));
        assertSame(activity.content, view.getParent());
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.getRawLayoutDirection());
        assertEquals(Math.round(100 * density), view.getLayoutParams().width);

        assertEquals(map("width", 40.0, "height", 30.0), call("flutter/platform_views", "resize", map("id", 7, "width", 40.0, "height", 30.0)));
        assertEquals(Math.round(30 * density), view.getLayoutParams().height);
        assertNull(call("flutter/platform_views", "offset", map("id", 7, "top", 3.0, "left", 2.0)));
        assertEquals(2 * density, view.getTranslationX(), 0.01);

        List<MotionEvent> touches = new ArrayList<>();
        view.setOnTouchListener((v, event) -> touches.add(MotionEvent.obtain(event)));
        assertNull(call("flutter/platform_views", "touch", Arrays.asList(7, 0, 0, MotionEvent.ACTION_DOWN, 1,
                Collections.singletonList(Arrays.asList(0, MotionEvent.TOOL_TYPE_FINGER)),
                Collections.singletonList(Arrays.asList(0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 10.0, 20.0)),
                0, 0, 1.0, 1.0, 0, 0, 0x1002, 0, 0)));
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(20 * density, touches.get(0).getY(), 0.01);

        assertNull(call("flutter/platform_views", "dispose", map("id", 7)));
        assertNull(view.getParent());
        assertTrue(((String) call("flutter/platform_views", "resize", map("id", 7, "width", 1.0, "height", 1.0))).startsWith("error: Unknown platform view id: 7"));
        assertEquals("error: Trying to create a platform view of unregistered type: other",
                call("flutter/platform_views", "create", map("id", 8, "viewType", "other", "direction", 0)));

        // Version 2 answers create with nothing and names the view by a bare id.
        assertNull(call("flutter/platform_views_2", "create", map("id", 9, "viewType", type, "direction", 0, "params", params(1))));
        assertSame(activity.content, view.getParent());
        assertEquals(false, call("flutter/platform_views_2", "isSurfaceControlEnabled", null));
        assertNull(call("flutter/platform_views_2", "clearFocus", 9));
        assertNull(call("flutter/platform_views_2", "dispose", 9));
        assertNull(view.getParent());
        assertEquals("error: An identifier is required to retrieve a View instance.",
                call("flutter/platform_views_2", "create", map("id", 10, "viewType", type, "direction", 0)));
    }
}
