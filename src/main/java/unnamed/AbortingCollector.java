/*
 * Forwards each emitted value downstream only while an asynchronous predicate accepts it, as a
 * hand-written suspendable state machine. run keeps its progress in a ResumeContinuation frame.
 * Label 0 calls the predicate, label 1 resumes with the predicate's answer, and label 2 resumes
 * after the downstream emit. frameOf reuses the frame when the continuation is this collector's
 * own frame with the sign bit set, so the saved element and label survive a suspension. A false
 * answer throws CollectionAborted carrying this collector as its owner.
 */
package unnamed;

/**
 * collectWhile: passes values on while the predicate holds; the first value it rejects ends the
 * collection with a CollectionAborted owned by this collector. The downstream may be null.
 */
public final class AbortingCollector implements Collector, SuspendDelegate {
    public final TwoArgFunction predicate;
    public final Collector downstream;

    public AbortingCollector(TwoArgFunction predicate, Collector downstream) {
        this.predicate = predicate;
        this.downstream = downstream;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        return run(value, continuation);
    }

    /** The owner's own frame being resumed (its sign bit cleared), else a new frame over continuation. */
    static ResumeContinuation frameOf(SuspendDelegate owner, Resumable continuation) {
        // A set sign bit marks this collector's frame as being resumed. Subtracting MIN_VALUE
        // clears it and restores the real label, e.g. MIN_VALUE + 1 becomes 1.
        if (continuation instanceof ResumeContinuation && ((ResumeContinuation) continuation).owner == owner
                && (((ResumeContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            ((ResumeContinuation) continuation).label -= Integer.MIN_VALUE;
            return (ResumeContinuation) continuation;
        }
        return new ResumeContinuation(owner, continuation);
    }

    @Override
    public Object run(Object input, Resumable continuation) {
        ResumeContinuation frame = frameOf(this, continuation);
        // On a resume this holds the predicate's answer or the downstream's result.
        Object result = frame.value;
        switch (frame.label) {
            case 0:
                ResourceUtils.throwOnFailure(result);
                // The value is kept in the frame so it is still at hand for the downstream emit
                // after the predicate suspends and the frame resumes at label 1.
                frame.element = input;
                // The label is set before the call so that a resume of this frame lands in case 1
                // with the answer.
                frame.label = 1;
                result = predicate.invoke(input, frame);
                // The suspension propagates upward, and the predicate's answer arrives later
                // through frame.value.
                if (result == SuspendMarker.COROUTINE_SUSPENDED) {
                    return result;
                }
                break;
            case 1:
                ResourceUtils.throwOnFailure(result);
                break;
            case 2:
                ResourceUtils.throwOnFailure(result);
                return UnitValue.INSTANCE;
            default:
                ErrorLog.fail("call to 'resume' before 'invoke' with coroutine");
                return null;
        }
        // The predicate's answer comes either from the direct call or from a resume at label 1.
        if (!(Boolean) result) {
            throw new CollectionAborted(this);
        }
        // Label 2 is set before emitting, so a resumed frame only checks for failure and returns
        // Unit.
        frame.label = 2;
        // With a null downstream an accepted value goes nowhere, and the call simply returns Unit.
        if (downstream != null && downstream.emit(frame.element, frame) == SuspendMarker.COROUTINE_SUSPENDED) {
            return SuspendMarker.COROUTINE_SUSPENDED;
        }
        return UnitValue.INSTANCE;
    }
}
