package unnamed;

/** A failed script in a JavaScript world: code 0 is a generic error, 1 a destroyed frame. */
public final class ScriptError extends Exception {
    public final int code;

    public ScriptError(int code, String message) {
        super(message);
        this.code = code;
    }
}
