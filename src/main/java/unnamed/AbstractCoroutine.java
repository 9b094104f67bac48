/*
 * Base for coroutines that act as the job element of their own context: the constructor links this
 * coroutine to the parent job and adds it to the parent context. start runs a block in one of four
 * modes (ordinals 0 to 3). resumeWith turns the block's value or failure into a completing state.
 * afterCompletion then routes the final state to the onCancelled or onCompleted hooks. Exceptions
 * raised during completion go to the context's exception handler.
 */
package unnamed;

/**
 * Base class for coroutines that run in their own context and complete with a result.
 */
public abstract class AbstractCoroutine extends CoroutineBase implements Resumable, Scope {

    public final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext parentContext, boolean active) {
        super(active);
        // The parent is whatever job the parent context holds under CancellableJob.KEY, so
        // cancelling that job can reach this coroutine.
        attachParent((CoroutineBase) parentContext.get(CancellableJob.KEY));
        // Adding this to the context makes this coroutine the job that children started in this
        // context will find under the same key.
        this.context = parentContext.plus(this);
    }

    @Override
    public final void handleOnCompletionException(CoroutineException exception) {
        CoroutineHelpers.handleCoroutineException(context, exception);
    }

    /**
     * Dispatches the final state to {@link #onCancelled} or {@link #onCompleted}.
     */
    @Override
    public final void afterCompletion(Object state) {
        if (state instanceof CompletedExceptionally) {
            final CompletedExceptionally ce = (CompletedExceptionally) state;
            // The handled flag is read as an atomic int field, where any nonzero value means the
            // exception was already handled.
            onCancelled(ce.cause, CompletedExceptionally.handledUpdater.get(ce) != 0);
            return;
        }
        onCompleted(state);
    }

    public void onCancelled(Throwable cause, boolean handled) {}

    public void onCompleted(Object value) {}

    /**
     * Starts the block with this coroutine as its completion, according to the start mode.
     */
    public final void start(int start, AbstractCoroutine receiver, CoroutineBlock block) {
        switch (CommonUtils.ordinalOf(start)) {
            case 0:
                Cancellables.startCancellable(block, receiver, this);
                return;
            case 1:
                // Nothing to run for this mode.
                return;
            case 2:
                // Creates a fresh continuation with this coroutine as its completion and resumes
                // it through the context's interceptor with the unit value.
                ContinuationUtils.intercepted(block.create(this, receiver))
                        .resumeWith(UnitValue.INSTANCE);
                return;
            case 3: {
                // Runs the block in the caller's thread with this coroutine's context installed.
                Object value;
                try {
                    final CoroutineContext context = this.context;
                    // The previous thread context is kept so that the finally block can reinstall
                    // it, even when the block throws.
                    final Object oldState = ContinuationUtils.updateThreadContext(context, null);
                    try {
                        TypeChecks.checkArity(2, block);
                        value = block.invoke(receiver, this);
                    } finally {
                        ContinuationUtils.restoreThreadContext(context, oldState);
                    }
                } catch (Throwable exception) {
                    resumeWith(new FailureResult(exception));
                    return;
                }
                // A suspended block resumes this coroutine later by itself, so only a direct
                // result completes it here.
                if (value != SuspendMarker.COROUTINE_SUSPENDED) {
                    resumeWith(value);
                }
                return;
            }
            default:
                throw new CoroutineException();
        }
    }

    @Override
    public final CoroutineContext getContext() { return context; }

    @Override
    public final void resumeWith(Object result) {
        final Throwable exception = ResultUtils.exceptionOrNull(result);
        // A failure becomes an unhandled CompletedExceptionally, and any other result is passed on
        // as the completion value.
        final Object state = this.makeCompleting(
                exception != null ? new CompletedExceptionally(exception, false) : result
        );
        // Children are still running, so completion finishes later and afterResume must not run
        // yet.
        if (state == CoroutineHelpers.COMPLETING_WAITING_CHILDREN) {
            return;
        }
        this.afterResume(state);
    }

    @Override
    public final CoroutineContext getCoroutineContext() { return context; }

    @Override
    public final String cancellationExceptionMessage() {
        return getClass().getSimpleName().concat(" was cancelled");
    }
}
