/*
 * Two shared continuations told apart by kind. ALREADY_COMPLETE (kind 0) refuses use: resumeWith
 * and getContext throw IllegalStateException, and toString returns that same message. Any other
 * kind, such as EMPTY_CONTEXT, ignores values passed to resumeWith and reports
 * EmptyExecutionContext.INSTANCE as its context.
 */
package unnamed;

public final class CompletedContinuation implements Resumable {

    public final int kind;

    public static final CompletedContinuation ALREADY_COMPLETE = new CompletedContinuation(0);



    public static final CompletedContinuation EMPTY_CONTEXT = new CompletedContinuation(1);

    public CompletedContinuation(int kind) {
        this.kind = kind;
    }

    private final void discardResult(Object object) {
    }

@Override 
    public final void resumeWith(Object object) {
        int currentKind = this.kind;
        // Non-zero kinds drop the result without acting on it.
        if (currentKind != 0) {
            
        }
        else {
            String errorMessage = "This continuation is already complete";
            throw new IllegalStateException(errorMessage);
        }
    }

    @Override
    public final ExecutionContext getContext() {
        int currentKind = this.kind;
        ExecutionContext context;
        if (currentKind != 0) {
            context = EmptyExecutionContext.INSTANCE;
        }
        else {
            throw new IllegalStateException("This continuation is already complete");
        }

        return context;
    }

    @Override 
    public String toString() {
        int currentKind = this.kind;
        if (currentKind != 0) {
            return super.toString();
        }
        return "This continuation is already complete";
    }
}
