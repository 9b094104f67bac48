package unnamed;

import android.graphics.Typeface;

/**
 * Handlers and holders keyed by type: 2 is the process-text channel's handler, 14 the text input
 * channel's handler, 4 a font request's callback, which keeps the outcome (the typeface or the
 * failure reason) in value; 26 holds the Play update client's context, 27 that role-26 module.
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

    public void onTypefaceRetrieved(Typeface typeface) {
        switch (type) {
            case 4:
                value = typeface;
                return;
            default:
                throw new IllegalStateException("Not a font callback: " + type);
        }
    }

    public void onTypefaceRequestFailed(int reason) {
        switch (type) {
            case 4:
                value = reason;
                return;
            default:
                throw new IllegalStateException("Not a font callback: " + type);
        }
    }
}
