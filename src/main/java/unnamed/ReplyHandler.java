package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Pigeon channels answered at once: 22 WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading
 * (a RegistrarApi), 23 WebViewFeature.isFeatureSupported (a DefaultApi).
 */
public final class ReplyHandler implements MessageListener {
    public final int type;
    public final Object api;

    public ReplyHandler(int type, Object api) {
        this.type = type;
        this.api = api;
    }

    @Override
    public void onMessage(Object message, PlatformReplyHandler reply) {
        List<Object> args = (List<Object>) message;
        Object wrapped;
        try {
            Object result = null;
            if (type == 22) {
                ((RegistrarApi) api).setSynchronousReturnValueForShouldOverrideUrlLoading(
                        (RegistrarApi.ViewClient) args.get(0), (Boolean) args.get(1));
            } else {
                result = ((DefaultApi) api).isFeatureSupported((String) args.get(0));
            }
            wrapped = Collections.singletonList(result);
        } catch (Throwable error) {
            wrapped = PigeonSetup.wrapError(error);
        }
        reply.handleReply(wrapped);
    }
}
