// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class TypefaceCallbackTask implements Runnable {
    public TypefaceCallbackTask(int type, PlayCoreConfig callback, android.graphics.Typeface typeface) {}
    public void run() { throw new UnsupportedOperationException(); }
}
