/*
 * Tests TaskQueue's first-in, first-out order and count across a hundred tasks and after close,
 * its reported size when its packed indexes wrap, and that the default dispatcher runs tasks one
 * after another, in order, on its worker thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    @Test
    public void queueKeepsOrderAcrossCoresAndRefusesAfterClose() {
        TaskQueue queue = new TaskQueue();
        List<Runnable> tasks = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // Each task is a distinct lambda object, so assertSame can check the exact order of
            // polls.
            Runnable task = () -> { };
            tasks.add(task);
            assertTrue(queue.enqueue(task));
        }
        assertEquals(100, queue.size());
        for (int i = 0; i < 40; i++) {
            assertSame(tasks.get(i), queue.poll());
        }
        assertEquals(60, queue.size());
        // After close, enqueue refuses new tasks, but tasks already queued can still be polled in
        // order.
        queue.close();
        assertFalse(queue.enqueue(() -> { }));
        for (int i = 40; i < 100; i++) {
            assertSame(tasks.get(i), queue.poll());
        }
        // A drained queue polls null.
        assertNull(queue.poll());
    }

    @Test
    public void sizeSurvivesIndexWraparound() {
        TaskQueue queue = new TaskQueue();
        // Reads the current core through the queue's field updater so its packed state can be
        // overwritten directly.
        TaskQueueCore core = (TaskQueueCore) TaskQueue.curUpdater.get(queue);
        // Read as an index 0x3ffffffe below an index 2 shifted past bit 30, the count across the
        // wrap is (2 − 0x3ffffffe) mod 2^30 = 4, the size asserted next.
        TaskQueueCore.stateUpdater.set(core, (2L << 30) | 0x3ffffffeL);
        assertEquals(4, queue.size());
    }

    @Test
    public void defaultDispatcherRunsTasksInOrderOnItsWorker() throws InterruptedException {
        List<String> ran = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            String name = "task" + i;
            // Tasks dispatched one after another with the empty context all run on the
            // runtime-default thread, in submission order.
            DispatcherHolder.DEFAULT.dispatch(EmptyExecutionContext.INSTANCE, () -> {
                synchronized (ran) {
                    ran.add(name + "@" + Thread.currentThread().getName());
                }
                done.countDown();
            });
        }
        // Waits for all three tasks, failing rather than hanging if they don't finish within five
        // seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("task0@runtime-default", "task1@runtime-default", "task2@runtime-default"), ran);
    }
}
