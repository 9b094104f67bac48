/*
 * Task queue that keeps its items in a chain of TaskQueueCore segments and swaps the current one
 * atomically through the _cur field updater. Enqueue, poll and close share one loop: act on the
 * current segment, and when it reports itself frozen, take its successor from allocateNext,
 * install it by compare-and-set, and retry. Once close succeeds, enqueue returns false.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class TaskQueue {

    private volatile Object _cur;

    public static final AtomicReferenceFieldUpdater curUpdater = AtomicReferenceFieldUpdater.newUpdater(TaskQueue.class, Object.class, "_cur");

    public TaskQueue() {
        _cur = new TaskQueueCore(8, false);
    }

    // enqueue returns true when it successfully enqueues element
    public final boolean enqueue(Runnable element) {
        while (true) {
            AtomicReferenceFieldUpdater updater = curUpdater;

            TaskQueueCore cur = (TaskQueueCore) updater.get(this);

            int addResult = cur.tryEnqueue(element);
            if (addResult == 0) return true; // successfully enqueued
            if (addResult == 1) {
                // current core is frozen: move on to the next one
                TaskQueueCore next = cur.allocateNext();

                // This loop ends on success or once another thread has moved _cur off this
                // segment, and either way the outer loop retries on the new current segment.
                while (!updater.compareAndSet(this, cur, next)) {
                    if (updater.get(this) != cur) break;
                }
            } else if (addResult == 2) return false; // queue closed
        }
    }

    public final void close() {
        while (true) {
            AtomicReferenceFieldUpdater updater = curUpdater;
            TaskQueueCore cur = (TaskQueueCore) updater.get(this);
            if (cur.close()) return;
            TaskQueueCore next = cur.allocateNext();
            while (!updater.compareAndSet(this, cur, next)) {
                if (updater.get(this) != cur) break;
            }
        }
    }

    // number of queued elements: tail index minus head index
    public final int size() {
        TaskQueueCore cur = (TaskQueueCore) curUpdater.get(this);
        long state = TaskQueueCore.stateUpdater.get(cur);
        // The 30-bit mask keeps the difference right across wraparound: a low field of 1073741823
        // and an upper field of 2 give 3.
        return 0x3fffffff & (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state);
    }

    public final Object poll() {
        while (true) {
            AtomicReferenceFieldUpdater updater = curUpdater;
            TaskQueueCore cur = (TaskQueueCore) updater.get(this);

            Object result = cur.tryPoll();

            Object FROZEN = TaskQueueCore.FROZEN;
            // FROZEN is a sentinel that is never returned, and any other value, null included, is
            // the poll result.
            if (result != FROZEN) return result;
            TaskQueueCore next = cur.allocateNext();

            while (!updater.compareAndSet(this, cur, next)) {
                if (updater.get(this) != cur) break;
            }
        }
    }
}
