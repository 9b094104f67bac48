package unnamed;

import android.app.Activity;

import java.util.concurrent.Executor;

/** The window layout of an activity, as the layout backend reports it. */
public final class LayoutTracker {
    public final ViewFactory backend;

    public LayoutTracker(ViewFactory backend) {
        this.backend = backend;
    }

    /**
     * Collects the activity's layout flow into the consumer on the executor: the flow registers
     * with the backend, and cancelling the returned job unregisters it.
     */
    public CancellableJob addWindowLayoutInfoListener(Activity activity, Executor executor, ResultConsumer consumer) {
        AbstractCoroutine job = new AbstractCoroutine(new DispatchHandle(1, executor), true) {
        };
        FlowSource flow = new ChannelFlowSource(new BrowserCallContinuation(this, activity, CompletedContinuation.EMPTY_CONTEXT, 4),
                EmptyExecutionContext.INSTANCE, -2, 1);
        flow.run((value, continuation) -> {
            consumer.accept(value);
            return UnitValue.INSTANCE;
        }, job);
        return job;
    }
}
