/*
 * Drives one coroutine block as a resumable state machine: create makes a fresh task for each
 * invocation with label 0 and the given receiver, and invokeSuspend runs the block for its role,
 * saving in label and the private fields where to continue. Whenever a step returns
 * COROUTINE_SUSPENDED the task returns it too and is later re-entered with that step's result.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Roles: 1 a channel flow's producer body (captured is the ChannelFlowSource, the receiver the
 * ProducerCoroutine); 7 the edit transform (captured is the WriteTask, the receiver the current snapshot);
 * 8 the write actor's consumer (captured is the WriteActor); 9 the collection loop of a CacheFlow
 * (captured is the flow, the receiver the collector).
 */
public final class SuspendTask extends CoroutineBlock implements TwoArgFunction {
    public final Object captured;
    public final int type;
    public Object receiver;
    public int label;
    /**
     * Per-run state kept across suspensions: the message being handled, the state or snapshot in
     * progress, and the new value to acknowledge.
     */
    private Object message;
    private Object current;
    private Object value;

    public SuspendTask(Object captured, Resumable completion, int type) {
        super(2, completion);
        this.captured = captured;
        this.type = type;
    }

    @Override
    public Resumable create(Resumable completion, Object value) {
        SuspendTask task = new SuspendTask(captured, completion, type);
        task.receiver = value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object result) {
        Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
        // The last label of each role: 1 for 1 and 7, 3 for 8, 2 for 9.
        if (label > (type < 8 ? 1 : type == 8 ? 3 : 2)) {
            Checks.illegalState("call to 'resume' before 'invoke' with coroutine");
        }
        switch (type) {
            case 1:
                KtSupport.throwOnFailure(result);
                // Label 1 on entry means the producer body already ran and suspended, so resuming
                // only finishes with Unit.
                if (label == 0) {
                    label = 1;
                    if (((ChannelFlowSource) captured).block.invoke(receiver, this) == suspended) {
                        return suspended;
                    }
                }
                return UnitValue.INSTANCE;
            case 7:
                KtSupport.throwOnFailure(result);
                if (label == 0) {
                    // The transform edits a mutable copy; after a suspension the copy is found in
                    // current, then frozen and returned as the new snapshot.
                    current = ((PreferencesSnapshot) receiver).toMutable();
                    label = 1;
                    if (((WriteTask) captured).invoke(current, this) == suspended) {
                        return suspended;
                    }
                }
                ((PreferencesSnapshot) current).freeze();
                return current;
            case 8:
                return consume(result);
            default: {
                CacheFlow flow = (CacheFlow) captured;
                KtSupport.throwOnFailure(result);
                while (true) {
                    StoreState now = flow.getValue();
                    // Emit on the first pass, or after a wake-up when the flow's value is a
                    // different object from the last one emitted; the same object only waits
                    // again.
                    if (label == 0 || label == 2 && now != current) {
                        current = now;
                        label = 1;
                        if (((Collector) receiver).emit(now, this) == suspended) {
                            return suspended;
                        }
                    }
                    label = 2;
                    // A true result from await is taken as a suspension; resumption re-enters with
                    // label 2 and checks the value again.
                    if (flow.await(current, this)) {
                        return suspended;
                    }
                }
            }
        }
    }

    /**
     * Takes the update messages one by one while any are pending: transform the current data, write
     * it when it changed, and answer the sender through the message's ack.
     */
    private Object consume(Object result) {
        Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
        WriteActor actor = (WriteActor) captured;
        DataStoreCore store = actor.store;
        // Counts messages not yet handled; the consumer stops only when it brings the count to
        // zero.
        AtomicInteger pending = (AtomicInteger) actor.pending.value;
        // A fresh entry checks its result here; a resumption checks it at the step for its label
        // instead.
        if (label == 0) {
            KtSupport.throwOnFailure(result);
        }
        while (true) {
            if (label == 0) {
                label = 1;
                result = actor.channel.receive(this);
                if (result == suspended) {
                    return suspended;
                }
            }
            if (label == 1) {
                KtSupport.throwOnFailure(result);
                message = result;
            }
            UpdateMessage update = (UpdateMessage) message;
            try {
                if (label == 1) {
                    StoreState state = store.cache.current();
                    if (!(state instanceof DataState)) {
                        // Read again only when the sender saw this same state; else report it.
                        if (state != update.lastState) {
                            throw ((FailedState) state).error;
                        }
                        state = store.readState();
                        if (state instanceof FailedState) {
                            throw ((FailedState) state).error;
                        }
                    }
                    current = state;
                    label = 2;
                    // The transform gets the current data value; a suspension resumes at label 2
                    // with its output.
                    result = update.transform.invoke(((DataState) state).value, this);
                    if (result == suspended) {
                        return suspended;
                    }
                }
                if (label == 2) {
                    KtSupport.throwOnFailure(result);
                    value = result;
                    DataState state = (DataState) current;
                    state.checkHash();
                    label = 3;
                    // A result equal to the stored value skips the write, but the sender is still
                    // answered with it.
                    if (!result.equals(state.value)) {
                        result = store.writeData(result, this);
                        if (result == suspended) {
                            return suspended;
                        }
                    }
                }
                KtSupport.throwOnFailure(result);
                update.ack.complete(value);
            } catch (Throwable e) {
                // Any failure, a read error included, goes to this sender's ack and the loop moves
                // on to the next message.
                update.ack.completeExceptionally(e);
            }
            message = null;
            current = null;
            value = null;
            // Resetting the fields and label makes the next message start at a fresh receive.
            label = 0;
            // With one message pending the count drops to 0 and the consumer returns Unit; with
            // three it drops to 2 and the loop receives the next message.
            if (pending.decrementAndGet() == 0) {
                return UnitValue.INSTANCE;
            }
        }
    }
}
