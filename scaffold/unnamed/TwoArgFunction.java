// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public interface TwoArgFunction { Object invoke(Object value, Object cont); }
