package unnamed;

/** A send to a closed channel; cause is null when it was closed normally. */
public final class ClosedResult extends FailedResult {
    public final Throwable cause;

    public ClosedResult(Throwable cause) {
        this.cause = cause;
    }
}
