package unnamed;

import com.brinerex.app.MainActivity;

/**
 * Handlers and holders of the system channels. Type 1 holds the messenger's executor, 2 is the
 * keyboard channel (its handler is the type-14 PlatformChannelHandler), 3 the mouse cursor
 * channel, 4 the app's own channel, 5 the binding's asset lookup.
 */
public final class CallbackHolder implements CallHandler {
    public final int type;
    public final Object value;
    public Object channel;

    public CallbackHolder(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        switch (type) {
            case 4:
                if (value instanceof MainActivity) {
                    MainActivity.handleMethodCall((MainActivity) value, call, result);
                } else {
                    result.notImplemented();
                }
                return;
            default:
                result.notImplemented();
        }
    }

    public String getAssetFilePathByName(String name) {
        return "flutter_assets/" + name;
    }

    public String getAssetFilePathByName(String name, String packageName) {
        return "flutter_assets/packages/" + packageName + "/" + name;
    }
}
