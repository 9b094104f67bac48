/*
 * A continuation frame that re-enters owner.run when a suspended call resumes, carrying its result
 * and its label.
 */
package unnamed;

public final class ResumeContinuation extends CallResult {

    public final SuspendDelegate owner;
    public Resumable parent;
    public Object element;
    public Object saved;
    public Object value;
    public int label;
    public Pending pending;

    public ResumeContinuation(SuspendDelegate owner, Resumable completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // The sign bit is set on label after value is stored, and both happen before owner.run is
        // called with null and this frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
