/*
 * A single shared StoreState built with -1, reached only through INSTANCE.
 */
package unnamed;

public final class UninitializedState extends StoreState {
    public static final UninitializedState INSTANCE = new UninitializedState();

    private UninitializedState() {
        super(-1);
    }
}
