/*
 * Runs queued tasks one at a time on the given executor: each dispatch adds its task and schedules
 * a flush, and a flush that finds another already running does nothing, leaving its task for the
 * running flush to reschedule.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs its tasks one at a time, in order, on an executor. */
public final class SerialTaskQueue {
    private final ExecutorService executor;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(false);

    public SerialTaskQueue(ExecutorService executor) {
        this.executor = executor;
    }

    public void dispatch(Runnable task) {
        queue.add(task);
        executor.execute(this::flush);
    }

    private void flush() {
        if (running.compareAndSet(false, true)) {
            try {
                Runnable task = queue.poll();
                if (task != null) {
                    task.run();
                }
            } finally {
                running.set(false);
                // Rescheduling after clearing the flag picks up tasks whose own flush found the
                // flag set and returned without running them.
                if (!queue.isEmpty()) {
                    executor.execute(this::flush);
                }
            }
        }
    }
}
