/*
 * Thrown to receivers by BufferedChannel when it was closed without a cause.
 */
package unnamed;

public final class ChannelClosedError extends IllegalStateException {
    public ChannelClosedError(String message) {
        super(message);
    }
}
