// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class EngineHelper {
    public static final EngineHelper INSTANCE = new EngineHelper();
    public static Throwable startupError;
    public void attach(android.app.Application application, android.content.Context base) {}
}
