/*
 * fail throws IllegalStateException and report throws IllegalArgumentException, so neither method
 * returns normally.
 */
package unnamed;

public final class Errors {
    private Errors() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
