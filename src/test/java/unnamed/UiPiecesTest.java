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
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
        assertSame(row.findViewById(android.R.id.text2), holder.subtitle);
        assertNotNull(holder.icon);
        assertNotNull(holder.secondaryIcon);
        assertSame(row.findViewById(R.id.edit_query), holder.editQueryIcon);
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
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return axes == View.SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                consumed[1] = dy / 2;
            }
        };
        View child = new View(context);
        parent.addView(child);
        assertTrue(ViewParentCompat.startNestedScroll(parent, child, child, View.SCROLL_AXIS_VERTICAL));
        int[] consumed = new int[2];
        ViewParentCompat.nestedPreScroll(parent, child, 0, 40, consumed);
        assertArrayEquals(new int[]{0, 20}, consumed);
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
        assertEquals(List.of(7L), new ArrayList<>(ids));
    }
}
