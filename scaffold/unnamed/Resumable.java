// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public interface Resumable { void resumeWith(Object result); CoroutineContext getContext(); }
