package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * One fixed-size ring of a TaskQueue. State: head in bits 0-29, tail in bits 30-59 (both counted
 * mod 2^30), FROZEN in bit 60, CLOSED in bit 61. A frozen core takes no more elements; its
 * successor holds what is left.
 */
public final class TaskQueueCore {
    private static final long INDEX_MASK = 0x3fffffffL;
    private static final long FROZEN_BIT = 1L << 60;
    private static final long CLOSED_BIT = 1L << 61;

    public static final Object FROZEN = new Object();

    public static final AtomicLongFieldUpdater<TaskQueueCore> stateUpdater =
            AtomicLongFieldUpdater.newUpdater(TaskQueueCore.class, "_state");

    private volatile long _state;
    private final Object[] slots;
    private TaskQueueCore next;

    /** Every method holds the core's lock, so one consumer or several make no difference. */
    public TaskQueueCore(int capacity, boolean singleConsumer) {
        this.slots = new Object[capacity];
    }

    /** 0 when stored, 1 when frozen (a full core freezes), 2 when closed. */
    public synchronized int tryEnqueue(Object element) {
        long state = stateUpdater.get(this);
        if ((state & CLOSED_BIT) != 0) {
            return 2;
        }
        if ((state & FROZEN_BIT) != 0) {
            return 1;
        }
        long head = state & INDEX_MASK;
        long tail = (state >> 30) & INDEX_MASK;
        if (((tail - head) & INDEX_MASK) >= slots.length) {
            stateUpdater.set(this, state | FROZEN_BIT);
            return 1;
        }
        slots[(int) tail & (slots.length - 1)] = element;
        stateUpdater.set(this, (state & ~(INDEX_MASK << 30)) | (((tail + 1) & INDEX_MASK) << 30));
        return 0;
    }

    /** FROZEN when frozen, null when empty, else the oldest element. */
    public synchronized Object tryPoll() {
        long state = stateUpdater.get(this);
        if ((state & FROZEN_BIT) != 0) {
            return FROZEN;
        }
        long head = state & INDEX_MASK;
        if (head == ((state >> 30) & INDEX_MASK)) {
            return null;
        }
        int slot = (int) head & (slots.length - 1);
        Object element = slots[slot];
        slots[slot] = null;
        stateUpdater.set(this, (state & ~INDEX_MASK) | ((head + 1) & INDEX_MASK));
        return element;
    }

    /** Freezes this core and returns its one successor, which holds the remaining elements. */
    public synchronized TaskQueueCore allocateNext() {
        long state = stateUpdater.get(this) | FROZEN_BIT;
        stateUpdater.set(this, state);
        if (next == null) {
            long head = state & INDEX_MASK;
            long tail = (state >> 30) & INDEX_MASK;
            boolean full = ((tail - head) & INDEX_MASK) >= slots.length;
            TaskQueueCore successor = new TaskQueueCore(full ? slots.length * 2 : slots.length, false);
            for (long i = head; i != tail; i = (i + 1) & INDEX_MASK) {
                successor.slots[(int) i & (successor.slots.length - 1)] = slots[(int) i & (slots.length - 1)];
            }
            stateUpdater.set(successor, state & ~FROZEN_BIT);
            next = successor;
        }
        return next;
    }

    /** Closes this core unless it is frozen; true when it is closed afterwards. */
    public synchronized boolean close() {
        long state = stateUpdater.get(this);
        if ((state & CLOSED_BIT) != 0) {
            return true;
        }
        if ((state & FROZEN_BIT) != 0) {
            return false;
        }
        stateUpdater.set(this, state | CLOSED_BIT);
        return true;
    }
}
