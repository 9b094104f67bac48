package unnamed;

import java.util.concurrent.CancellationException;

public final class Coroutines {
    private Coroutines() {
    }

    /**
     * Runs the block in the caller's context plus the given one. No context of this app brings a
     * dispatcher of its own, so the block always runs in place: its result or the suspension marker
     * is returned, and a suspended block resumes the completion itself.
     */
    public static Object withContextIn(CoroutineContext context, TwoArgFunction block, Resumable completion) {
        CoroutineContext newContext = completion.getContext().plus(context);
        return block.invoke((Scope) () -> newContext, completion);
    }

    /** Starts the block as a new job of the scope; a failure nobody handles goes to the thread's handler. */
    public static Object launchIn(Scope scope, CoroutineBlock block) {
        AbstractCoroutine coroutine = new AbstractCoroutine(scope.context(), true) {
            @Override
            public void onCancelled(Throwable cause, boolean handled) {
                if (!handled && !(cause instanceof CancellationException)) {
                    CoroutineHelpers.handleCoroutineException(context, cause);
                }
            }
        };
        coroutine.start(1, coroutine, block);
        return coroutine;
    }
}
