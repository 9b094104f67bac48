/*
 * Holds one shared ExecutionContext with no elements, for use where no context applies.
 */
package unnamed;

public final class EmptyExecutionContext {
    public static final ExecutionContext INSTANCE = new ExecutionContext();

    private EmptyExecutionContext() {
    }
}
