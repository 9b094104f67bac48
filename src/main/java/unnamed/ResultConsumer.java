/*
 * A callback that takes one untyped value and returns nothing.
 */
package unnamed;

public interface ResultConsumer {
    void accept(Object value);
}
