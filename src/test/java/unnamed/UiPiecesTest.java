package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinerex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemViewHolderBindsTheSuggestionRow() {
        View row = LayoutInflater.from(context).inflate(R.layout.abc_search_dropdown_item_icons_2line, null);
        ItemViewHolder holder = new ItemViewHolder(row);
        assertSame(row.findViewById(android.R.id.text1), holder.title);
        assertNotNull(holder.subtitle);
        assertNotNull(holder.icon);
        assertNotNull(holder.secondaryIcon);
        assertNotNull(holder.editQueryIcon);
    }

    @Test
    public void oneShotDrawListenerRunsOnTheNextDrawOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        int[] runs = {0};
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnDrawListener(new OneShotDrawListener(view, () -> runs[0]++));
        observer.dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        observer.dispatchOnDraw();
        assertEquals(1, runs[0]);
    }

    @Test
    public void viewParentCompatForwardsNestedScrolling() {
        List<String> calls = new ArrayList<>();
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                calls.add("start " + axes);
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                consumed[1] = dy / 2;
            }

            @Override
            public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
                calls.add("fling " + velocityY + " " + consumed);
                return true;
            }

            @Override
            public void onStopNestedScroll(View child) {
                calls.add("stop");
            }
        };
        View child = new View(context);
        parent.addView(child);
        assertTrue(ViewParentCompat.startNestedScroll(parent, child, child, View.SCROLL_AXIS_VERTICAL));
        int[] consumed = new int[2];
        ViewParentCompat.nestedPreScroll(parent, child, 0, 40, consumed);
        assertArrayEquals(new int[]{0, 20}, consumed);
        assertTrue(ViewParentCompat.nestedFling(parent, child, 0f, 300f, false));
        ViewParentCompat.stopNestedScroll(parent, child);
        assertEquals(List.of("start 2", "fling 300.0 false", "stop"), calls);
    }

    @Test
    public void textViewScrollStateReadsHorizontalScrolling() {
        TextViewScrollState state = new TextViewScrollState() {
        };
        TextView text = new TextView(context);
        assertFalse(state.isHorizontallyScrolling(text));
        text.setHorizontallyScrolling(true);
        assertTrue(state.isHorizontallyScrolling(text));
    }

    @Test
    public void resultReceiverCallbackMapsResultCodes() {
        List<Integer> results = new ArrayList<>();
        ResultReceiverCallback receiver = new ResultReceiverCallback(null, results::add);
        receiver.send(1, null);
        receiver.send(2, null);
        receiver.send(0, null);
        assertEquals(List.of(-1, 0, 1), results);
    }

    @Test
    public void windowManagerDelegateAddsAndRemovesViewsThroughTheTracker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowTracker tracker = new WindowTracker(activity);
        WindowManagerDelegate manager = new WindowManagerDelegate(activity.getWindowManager(), tracker);
        View popup = new View(activity);
        manager.addView(popup, new WindowManager.LayoutParams());
        assertSame(tracker, popup.getParent());
        manager.removeViewImmediate(popup);
        assertEquals(0, tracker.getChildCount());
        assertEquals(activity.getWindowManager().getDefaultDisplay().getDisplayId(), manager.getDefaultDisplay().getDisplayId());
    }

    @Test
    public void androidVersionHelperPicksTheModernImplementationOnApi35() {
        assertTrue(AndroidVersionHelper.platformImpl instanceof ModernPlatformImpl);
    }

    @Test
    public void fontOutcomesReachTheCallbackOnTheHandler() {
        PlayCoreConfig callback = new PlayCoreConfig(4, null);
        PlatformChannelHandler handler = new PlatformChannelHandler(12, new Handler(Looper.getMainLooper()), callback);
        handler.onFontRetrieved(new FontResult(null, 3));
        assertNull(callback.value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, callback.value);
        handler.onFontRetrieved(new FontResult(Typeface.MONOSPACE, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Typeface.MONOSPACE, callback.value);
    }

    static final class Sample implements Describable {
    }

    @Test
    public void describerPrintsItsFieldsInOrder() {
        PlatformChannelHandler describer = new PlatformChannelHandler(new Sample());
        describer.addField(1, "a");
        describer.addField(2, "b");
        assertEquals("Sample{a=1, b=2}", describer.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void motionEventsArePolledByIdDroppingOlderOnes() {
        PlatformChannelHandler tracker = new PlatformChannelHandler(18);
        LongSparseArray<MotionEvent> events = (LongSparseArray<MotionEvent>) tracker.channel;
        PriorityQueue<Long> ids = (PriorityQueue<Long>) tracker.state;
        MotionEvent[] stored = new MotionEvent[8];
        for (long id : new long[]{3, 5, 7}) {
            stored[(int) id] = MotionEvent.obtain(0, id, MotionEvent.ACTION_MOVE, 0f, 0f, 0);
            events.put(id, stored[(int) id]);
            ids.add(id);
        }
        assertSame(stored[5], tracker.pollMotionEvent(new MotionEventKey(5)));
        assertNull(events.get(3));
        assertNull(tracker.pollMotionEvent(new MotionEventKey(5)));
        assertEquals(List.of(7L), new ArrayList<>(ids));
        assertSame(stored[7], events.get(7));
    }
}
