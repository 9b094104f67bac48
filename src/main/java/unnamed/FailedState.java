package unnamed;

/** The last read failed; the next read or update tries again. */
public final class FailedState extends StoreState {
    public final Throwable error;

    public FailedState(Throwable error, int version) {
        super(version);
        this.error = error;
    }
}
