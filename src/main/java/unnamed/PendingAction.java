/*
 * A single action with no arguments and no result.
 */
package unnamed;

public interface PendingAction {
    void run();
}
