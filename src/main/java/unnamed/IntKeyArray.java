package unnamed;

/** Sorted int keys with parallel values; DrawableManager does the work on these fields. */
public final class IntKeyArray {
    public int[] keys = new int[0];
    public Object[] values = new Object[0];
    public int size;
}
