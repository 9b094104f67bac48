package unnamed;

import java.util.concurrent.CancellationException;

/** Thrown by a collector that needs no more elements; owner is that collector. */
public final class CollectionAborted extends CancellationException {
    public final Object owner;

    public CollectionAborted(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }
}
