// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class ResourceRequestHandler implements CallHandler {
    public ResourceRequestHandler(PlatformChannelHandler owner, ActivityBinding host, Messenger messenger, int type) {}
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) { result.notImplemented(); }
}
