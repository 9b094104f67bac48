/*
 * Holds a store's data together with the hash taken when it was stored. checkHash recomputes that
 * hash, using 0 for null, and reports an illegal state if the data has changed since.
 */
package unnamed;

public final class DataState extends StoreState {
    public final Object value;
    public final int hash;

    public DataState(Object value, int hash, int version) {
        super(version);
        this.value = value;
        this.hash = hash;
    }

    public void checkHash() {
        if ((value == null ? 0 : value.hashCode()) != hash) {
            Checks.illegalState("Data in DataStore was mutated but DataStore is only compatible with Immutable types.");
        }
    }
}
