/*
 * Static wrapper for String.startsWith; a null argument throws NullPointerException.
 */
package unnamed;

public final class StringChecks {
    private StringChecks() {
    }

    public static boolean startsWith(String s, String prefix) {
        return s.startsWith(prefix);
    }
}
