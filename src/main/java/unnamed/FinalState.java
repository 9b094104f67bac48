package unnamed;

/** A closed store: no read or update succeeds any more. */
public final class FinalState extends StoreState {
    public final Throwable error;

    public FinalState(Throwable error) {
        super(Integer.MAX_VALUE);
        this.error = error;
    }
}
