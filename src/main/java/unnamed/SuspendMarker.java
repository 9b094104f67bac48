package unnamed;

/** Returned by a suspending step that will resume its continuation later; compared by identity. */
public final class SuspendMarker {
    public static final Object COROUTINE_SUSPENDED = new Object() {
        @Override
        public String toString() {
            return "COROUTINE_SUSPENDED";
        }
    };

    private SuspendMarker() {
    }
}
