package unnamed;

/** A closed store, after which no read or update succeeds. Nothing in this app closes a store, so none is made. */
public final class FinalState extends StoreState {
    private FinalState() {
        super(Integer.MAX_VALUE);
    }
}
