/*
 * Handles the two pigeon channels whose answers are computed right away: the message is cast to an
 * argument list, and PigeonSetup.answer sends the result of the lambda back.
 */
package unnamed;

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
        PigeonSetup.answer(reply, () -> {
            // Any type other than 22 is treated as the feature check, so api must then be a
            // DefaultApi.
            if (type != 22) {
                return ((DefaultApi) api).isFeatureSupported((String) args.get(0));
            }
            ((RegistrarApi) api).setSynchronousReturnValueForShouldOverrideUrlLoading(
                    (RegistrarApi.ViewClient) args.get(0), (Boolean) args.get(1));
            return null;
        });
    }
}
