/*
 * Implements dropWhile as a hand-written suspendable state machine in which frame.label records
 * where a suspended call left off. matched is shared across emissions and flips to TRUE the first
 * time the predicate returns false. From then on, every value goes straight downstream without the
 * predicate being tested.
 */
package unnamed;

/** dropWhile: drops values while the predicate holds, then passes every value on. */
public final class FilteringCollector implements Collector, SuspendDelegate {
    public final ValueRef matched;
    public final Collector downstream;
    public final TwoArgFunction predicate;

    public FilteringCollector(ValueRef matched, Collector downstream, TwoArgFunction predicate) {
        this.matched = matched;
        this.downstream = downstream;
        this.predicate = predicate;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        return run(value, continuation);
    }

    @Override
    public Object run(Object input, Resumable continuation) {
        ResumeContinuation frame = AbortingCollector.frameOf(this, continuation);
        Object result = frame.value;
        switch (frame.label) {
            case 0:
                ResourceUtils.throwOnFailure(result);
                if (matched.value == Boolean.TRUE) {
                    frame.label = 2;
                    return downstream.emit(input, frame) == SuspendMarker.COROUTINE_SUSPENDED
                            ? SuspendMarker.COROUTINE_SUSPENDED : UnitValue.INSTANCE;
                }
                // The value is kept in the frame so it can still be emitted after the predicate
                // suspends and resumes at label 1.
                frame.element = input;
                frame.label = 1;
                result = predicate.invoke(input, frame);
                if (result == SuspendMarker.COROUTINE_SUSPENDED) {
                    return result;
                }
                break;
            // Label 1 means the predicate suspended earlier, and its Boolean answer now arrives as
            // the resumed result.
            case 1:
                ResourceUtils.throwOnFailure(result);
                break;
            // Label 2 means a downstream emit suspended and has now finished, so nothing is left
            // to do.
            case 2:
                ResourceUtils.throwOnFailure(result);
                return UnitValue.INSTANCE;
            default:
                ErrorLog.fail("call to 'resume' before 'invoke' with coroutine");
                return null;
        }
        if ((Boolean) result) {
            return UnitValue.INSTANCE;
        }
        // The first value that fails the predicate is itself emitted; for example, dropWhile x < 3
        // over 1, 2, 3, 1 emits 3 and then 1.
        matched.value = Boolean.TRUE;
        frame.label = 2;
        return downstream.emit(frame.element, frame) == SuspendMarker.COROUTINE_SUSPENDED
                ? SuspendMarker.COROUTINE_SUSPENDED : UnitValue.INSTANCE;
    }
}
