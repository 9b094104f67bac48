package unnamed;

/** The state of a DataStore's in-memory cache; a higher version is a newer read or write. */
public abstract class StoreState {
    public final int version;

    protected StoreState(int version) {
        this.version = version;
    }
}
