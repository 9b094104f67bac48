/*
 * Checks that a ChannelFlowSource delivers a producer's channel values to its collector in order
 * and completes its job with Unit. It also checks that LayoutTracker feeds window-layout values to
 * a listener and, once the returned job is cancelled, disposes the backend with the same sink.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelFlowTest {
    @Test
    public void producerValuesReachTheCollectorThroughTheChannel() {
        List<Object> collected = new ArrayList<>();
        AtomicReference<Object> done = new AtomicReference<>();
        // The producer pushes 1, 2 and 3 with trySend and returns at once, yet the collector must
        // still see all three.
        TwoArgFunction producer = (scope, continuation) -> {
            for (int i = 1; i <= 3; i++) {
                ((ProducerCoroutine) scope).channel.trySend(i);
            }
            return UnitValue.INSTANCE;
        };
        // onCompleted records the job's final value, which must be UnitValue.INSTANCE after the
        // flow ends.
        AbstractCoroutine job = new AbstractCoroutine(EmptyExecutionContext.INSTANCE, true) {
            @Override
            public void onCompleted(Object value) {
                done.set(value);
            }
        };
        new ChannelFlowSource(producer, new DispatchHandle(1, new DirectExecutor(0)), -2, 1).run((value, continuation) -> {
            collected.add(value);
            return UnitValue.INSTANCE;
        }, job);
        assertEquals(Arrays.asList(1, 2, 3), collected);
        assertSame(UnitValue.INSTANCE, done.get());
    }

    @Test
    public void hostCollectsTheWindowLayoutAndTheListenerUnregistersWhenCancelled() {
        AppHarness app = new AppHarness();
        // Idling the main looper lets the activity's own window-layout collection deliver its
        // value.
        AppHarness.idle();
        assertEquals(new LayoutInfo(Defaults.EMPTY), app.activity.windowLayout);

        List<Object> backendCalls = new ArrayList<>();
        ViewFactory backend = new ViewFactory() {
            @Override
            public void createView(Context context, TaskExecutor executor, ResultConsumer sink) {
                backendCalls.add(context);
                backendCalls.add(sink);
                // One value goes through the given executor and one is sent directly, and the
                // listener must still see first before second.
                executor.execute(() -> sink.accept("first"));
                sink.accept("second");
            }

            @Override
            public void dispose(ResultConsumer sink) {
                backendCalls.add(sink);
            }
        };
        List<Object> seen = new ArrayList<>();
        CancellableJob job = new LayoutTracker(backend).addWindowLayoutInfoListener(app.activity, app.activity.getMainExecutor(), seen::add);
        AppHarness.idle();
        assertEquals(Arrays.asList("first", "second"), seen);
        assertSame(app.activity, backendCalls.get(0));
        // Cancelling must call dispose once with the sink that createView got, which makes three
        // backend calls: context, sink, sink.
        job.cancel(null);
        AppHarness.idle();
        assertEquals(3, backendCalls.size());
        assertSame(backendCalls.get(1), backendCalls.get(2));
    }
}
