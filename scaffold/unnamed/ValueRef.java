// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class ValueRef { public Object value; }
