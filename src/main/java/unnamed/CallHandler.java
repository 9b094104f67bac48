package unnamed;

/** Handles the method calls of a NamedChannel. */
public interface CallHandler {
    void onMethodCall(PlatformChannelHandler call, MethodResult result);
}
