package unnamed;

public final class CoroutineException extends RuntimeException {
    public CoroutineException() {
    }

    public CoroutineException(String message, Throwable cause) {
        super(message, cause);
    }
}
