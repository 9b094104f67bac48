// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class FontResult { public int status; public android.graphics.Typeface typeface; }
