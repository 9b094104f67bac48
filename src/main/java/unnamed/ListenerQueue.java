package unnamed;

import java.util.ArrayDeque;

/** The entries waiting for a task; a flush runs each once, in order, with those added meanwhile. */
public final class ListenerQueue {
    private final ArrayDeque<UpdateTaskHandler> entries = new ArrayDeque<>();
    private boolean flushing;

    public void add(UpdateTaskHandler entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }

    public void flush(UpdateTask task) {
        synchronized (entries) {
            if (flushing) {
                return;
            }
            flushing = true;
        }
        while (true) {
            UpdateTaskHandler entry;
            synchronized (entries) {
                entry = entries.poll();
                if (entry == null) {
                    flushing = false;
                    return;
                }
            }
            entry.onComplete(task);
        }
    }
}
