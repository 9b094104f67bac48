/*
 * Answers a channel message by creating a WebViewClient through the api and registering it with
 * the api's tracker as a Dart-created instance, with PigeonSetup.answer sending the reply.
 */
package unnamed;

import java.util.List;

/** Pigeon channel of RegistrarApi 13: type 1 is WebViewClient.pigeon_defaultConstructor. */
public final class ClientChannelHandler implements MessageListener {
    public final RegistrarApi api;

    public ClientChannelHandler(int type, RegistrarApi api) {
        this.api = api;
    }

    @Override
    public void onMessage(Object message, PlatformReplyHandler reply) {
        PigeonSetup.answer(reply, () -> {
            // The instance identifier is the message list's first element, read as a long.
            api.tracker().addDartCreatedInstance(api.newWebViewClient(), PigeonSetup.longArg((List<Object>) message, 0));
            return null;
        });
    }
}
