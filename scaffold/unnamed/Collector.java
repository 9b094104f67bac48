// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public interface Collector { Object emit(Object value, Resumable cont); }
