package unnamed;

import java.util.List;

/**
 * Handlers and holders keyed by type: 2 is the process-text channel's handler, 14 the text input
 * channel's handler.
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
            case 2: {
                ProcessTextPlugin plugin = (ProcessTextPlugin) ((PlatformChannelHandler) value).state;
                if (plugin == null) {
                    result.success(null);
                    return;
                }
                try {
                    switch ((String) call.channel) {
                        case "ProcessText.queryTextActions":
                            result.success(plugin.queryTextActions());
                            return;
                        case "ProcessText.processTextAction":
                            List<?> arguments = (List<?>) call.state;
                            plugin.processTextAction((String) arguments.get(0), (String) arguments.get(1), (Boolean) arguments.get(2), result);
                            return;
                        default:
                            result.notImplemented();
                    }
                } catch (IllegalStateException e) {
                    result.error("error", e.getMessage(), null);
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
