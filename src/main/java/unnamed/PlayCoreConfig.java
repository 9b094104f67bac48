package unnamed;

/**
 * Handlers and holders keyed by type: 2 is the process-text channel's handler, 14 the text input
 * channel's handler; 26 holds the Play update client's context, 27 that role-26 module.
 */
public final class PlayCoreConfig implements CallHandler {
    public final int type;
    public Object value;

    public PlayCoreConfig(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        switch (type) {
            default:
                result.notImplemented();
        }
    }
}
