package unnamed;

import java.util.ArrayList;

/**
 * A state flow: collecting emits the current value, then each new value that differs from the
 * last one emitted. It never completes.
 */
public final class CacheFlow implements FlowSource {
    private volatile StoreState value;
    private final ArrayList<Resumable> waiters = new ArrayList<>();

    public CacheFlow(StoreState value) {
        this.value = value;
    }

    public StoreState getValue() {
        return value;
    }

    public void setValue(StoreState value) {
        ArrayList<Resumable> woken;
        synchronized (this) {
            this.value = value;
            woken = new ArrayList<>(waiters);
            waiters.clear();
        }
        for (Resumable waiter : woken) {
            waiter.resumeWith(UnitValue.INSTANCE);
        }
    }

    /** Parks the waiter unless the value already differs from last; true when parked. */
    synchronized boolean await(Object last, Resumable waiter) {
        if (value != last) {
            return false;
        }
        waiters.add(waiter);
        return true;
    }

    @Override
    public Object run(Collector collector, Resumable continuation) {
        return new SuspendTask(this, continuation, 9).invoke(collector, continuation);
    }
}
