/*
 * Wraps a long id; with no equals or hashCode, instances compare by identity.
 */
package unnamed;

public final class MotionEventKey {
    public final long id;

    public MotionEventKey(long id) {
        this.id = id;
    }
}
