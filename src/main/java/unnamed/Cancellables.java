package unnamed;

public final class Cancellables {
    private Cancellables() {
    }

    /** Starts the block through the completion's dispatcher, or in place without one. */
    public static void startCancellable(CoroutineBlock block, Object receiver, Resumable completion) {
        Resumable started;
        try {
            started = block.create(completion, receiver);
        } catch (Throwable e) {
            completion.resumeWith(new FailureResult(e));
            return;
        }
        ContinuationUtils.intercepted(started).resumeWith(UnitValue.INSTANCE);
    }
}
