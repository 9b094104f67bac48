// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public interface FlowBlock { Object runBlock(Collector receiver, Resumable cont); }
