// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class ScriptError extends RuntimeException {
    public final int code;
    public ScriptError(int code, String message) { super(message); this.code = code; }
}
