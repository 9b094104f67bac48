package unnamed;

/** A store of preferences: a data flow of snapshots, and atomic updates. */
public interface KeyValueStore {
    Object getData();

    Object update(TwoArgFunction transform, Resumable completion);
}
