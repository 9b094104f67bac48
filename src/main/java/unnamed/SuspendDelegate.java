package unnamed;

/**
 * A resumable step function. A first call passes the input and the caller's continuation; a frame
 * re-enters with null and itself, the sign bit of its label set.
 */
public interface SuspendDelegate {
    Object run(Object input, Resumable frame);
}
