/*
 * Collects the upstream into the collector and then runs the completion action. If the upstream
 * throws, the action runs with a ThrowingCollector and the cause before the error is rethrown. A
 * template built with no completion makes a running copy for each collect call through create. In
 * that copy, label moves from 0 (start) to 1 (upstream collecting) to 2 (action called).
 */
package unnamed;

/** The upstream flow followed by the completion action, which also runs when the upstream fails. */
public final class CompletingFlow extends CoroutineBlock {
    public final Holder upstream;
    public final CompletionTask action;
    private Collector collector;
    private int label;

    public CompletingFlow(Holder upstream, CompletionTask action) {
        super(2, null);
        this.upstream = upstream;
        this.action = action;
    }

    private CompletingFlow(CompletingFlow template, Collector collector, Resumable completion) {
        super(2, completion);
        upstream = template.upstream;
        action = template.action;
        this.collector = collector;
    }

    public Object collect(Collector collector, Resumable completion) {
        return invoke(collector, completion);
    }

    @Override
    public Resumable create(Resumable completion, Object value) {
        return new CompletingFlow(this, (Collector) value, completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
        // Label 2 means the action had suspended and has now resumed, so only its result is
        // checked.
        if (label == 2) {
            KtSupport.throwOnFailure(result);
            return UnitValue.INSTANCE;
        }
        // Any label other than 0, 1 or 2 is reported as an illegal resume.
        if (label != 0 && label != 1) {
            Checks.illegalState("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            // A failure delivered on resume at label 1 is thrown here and reaches the catch, so
            // the action still runs with that cause.
            KtSupport.throwOnFailure(result);
            if (label == 0) {
                label = 1;
                // If the upstream suspends, the frame returns with label 1, and a later resume
                // goes straight on to the action.
                if (upstream.run(collector, this) == suspended) {
                    return suspended;
                }
            }
        } catch (Throwable e) {
            // The action's result is not waited for here; the original error is rethrown right
            // after the call.
            action.invoke(new ThrowingCollector(e), e, this);
            throw ResourceUtils.<RuntimeException>rethrow(e);
        }
        label = 2;
        return action.invoke(collector, null, this) == suspended ? suspended : UnitValue.INSTANCE;
    }
}
