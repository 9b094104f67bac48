package unnamed;

public final class DispatcherHolder {
    /** The dispatcher of coroutines whose context names none: one worker thread over a TaskQueue. */
    public static final DispatchHandle DEFAULT = new DispatchHandle(0, new TaskQueue());

    private DispatcherHolder() {
    }
}
