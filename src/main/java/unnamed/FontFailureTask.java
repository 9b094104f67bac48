/*
 * A Runnable that passes a failed typeface request's reason code to the callback, so that the
 * report can be queued and run later.
 */
package unnamed;

public final class FontFailureTask implements Runnable {
    public final PlayCoreConfig callback;
    public final int reason;

    public FontFailureTask(PlayCoreConfig callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
