package unnamed;

/** A mutable box shared between a function and the blocks it creates. */
public final class ValueRef {
    public Object value;
}
