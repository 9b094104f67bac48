// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class FontFailureTask implements Runnable {
    public FontFailureTask(PlayCoreConfig callback, int status) {}
    public void run() { throw new UnsupportedOperationException(); }
}
