// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class CollectionAborted extends java.util.concurrent.CancellationException {
    public final Object owner;
    public CollectionAborted(Object owner) { this.owner = owner; }
}
