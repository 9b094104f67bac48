package unnamed;

public final class Cancellables {
    private Cancellables() {
    }

    /**
     * Starts the block through the completion's dispatcher, or in place without one. A job that is
     * no longer active by then makes the block start with its CancellationException.
     */
    public static void startCancellable(CoroutineBlock block, Object receiver, Resumable completion) {
        CoroutineContext context = completion.getContext();
        Resumable started;
        try {
            started = block.create(completion, receiver);
        } catch (Throwable e) {
            completion.resumeWith(new FailureResult(e));
            return;
        }
        Runnable step = () -> {
            CoroutineBase job = (CoroutineBase) context.get(JobKey.INSTANCE);
            started.resumeWith(job == null || job.isActive() ? UnitValue.INSTANCE : new FailureResult(job.getCancellationException()));
        };
        DispatchHandle dispatcher = (DispatchHandle) context.get(Helpers.INTERCEPTOR_KEY);
        if (dispatcher == null) {
            step.run();
            return;
        }
        try {
            dispatcher.dispatch(context, step);
        } catch (Throwable e) {
            completion.resumeWith(new FailureResult(e));
        }
    }
}
