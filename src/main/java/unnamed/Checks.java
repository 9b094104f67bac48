/*
 * Reports an illegal state by passing its message to ErrorLog.fail.
 */
package unnamed;

public final class Checks {
    private Checks() {
    }

    public static void illegalState(String message) {
        ErrorLog.fail(message);
    }
}
