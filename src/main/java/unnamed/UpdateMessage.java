package unnamed;

/** An update for the write actor: transform the data last read, then answer through ack. */
public final class UpdateMessage {
    public final TwoArgFunction transform;
    public final DeferredValue ack;
    public final StoreState lastState;

    public UpdateMessage(TwoArgFunction transform, DeferredValue ack, StoreState lastState, CoroutineContext callerContext) {
        this.transform = transform;
        this.ack = ack;
        this.lastState = lastState;
    }
}
