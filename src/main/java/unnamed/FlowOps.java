/*
 * Returns the first element a flow emits, as a resumable state machine kept in a ResumableCall
 * frame. run reuses a frame that carries this delegate and the high label bit, or makes a new one.
 * At label 0 it collects the flow with a collector that stores each value in a box and answers
 * false. If the flow suspends, run returns the suspend marker and is entered again later with the
 * same frame at label 1. Either way it ends by returning the boxed value, or it throws
 * NoSuchElementException when nothing came.
 */
package unnamed;

import java.util.NoSuchElementException;

/** first(): collects a flow until its first element and returns that element. */
public final class FlowOps implements SuspendDelegate {
    public static final FlowOps INSTANCE = new FlowOps();
    /**
     * A private sentinel, so that a flow whose first element is null still counts as having an
     * element.
     */
    private static final Object NONE = new Object();

    private FlowOps() {
    }

    public static Object first(Object flow, Resumable completion) {
        return INSTANCE.run(flow, completion);
    }

    @Override
    public Object run(Object input, Resumable continuation) {
        ResumableCall frame;
        // The sign bit of the label marks a frame being resumed for this delegate, and subtracting
        // it restores the real label.
        if (continuation instanceof ResumableCall && ((ResumableCall) continuation).delegate == this
                && (((ResumableCall) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (ResumableCall) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ResumableCall(this, continuation);
        }
        // This machine only ever sets labels 0 and 1.
        if (frame.label > 1) {
            Checks.illegalState("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            // On resume, a failure stored in the frame's result is rethrown here, before the box
            // is read.
            KtSupport.throwOnFailure(frame.result);
            if (frame.label == 0) {
                ValueRef box = new ValueRef();
                box.value = NONE;
                AbortingCollector collector = new AbortingCollector((value, next) -> {
                    box.value = value;
                    return Boolean.FALSE;
                }, null);
                // The box and collector go into the frame before the flow runs, so a later resume
                // can still reach them.
                frame.resultBox = box;
                frame.collector = collector;
                frame.label = 1;
                if (((FlowSource) input).run(collector, frame) == SuspendMarker.COROUTINE_SUSPENDED) {
                    return SuspendMarker.COROUTINE_SUSPENDED;
                }
            }
        } catch (CollectionAborted e) {
            // Only the abort raised for this frame's own collector counts as a normal end; any
            // other CollectionAborted propagates.
            if (e.owner != frame.collector) {
                throw e;
            }
        }
        if (frame.resultBox.value == NONE) {
            throw new NoSuchElementException("Expected at least one element");
        }
        return frame.resultBox.value;
    }
}
