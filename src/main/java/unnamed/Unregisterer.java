package unnamed;

/** Stops the layout backend's reports to a sink. */
public final class Unregisterer implements Runnable {
    private final LayoutTracker tracker;
    private final ChannelSink sink;

    public Unregisterer(LayoutTracker tracker, ChannelSink sink) {
        this.tracker = tracker;
        this.sink = sink;
    }

    @Override
    public void run() {
        tracker.backend.dispose(sink);
    }
}
