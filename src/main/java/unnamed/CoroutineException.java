/*
 * An unchecked exception that carries no message or cause.
 */
package unnamed;

public final class CoroutineException extends RuntimeException {
    public CoroutineException() {
    }
}
