/*
 * Decodes each incoming message as a method call: listen hands a new sink to the handler, cancel
 * clears the active sink and notifies the handler, and both are answered with a null success
 * envelope.
 */
package unnamed;

import java.nio.ByteBuffer;

/** An event channel: Dart's "listen" and "cancel" reach the stream handler, events go back as envelopes. */
public final class StreamChannel implements ByteMessageHandler {
    public Messenger messenger;
    public String name;
    public StandardCodec codec;
    public InstallStateSink activeSink;
    private PlayUpdateManager handler;

    public void setStreamHandler(PlayUpdateManager handler) {
        this.handler = handler;
        // A null handler unregisters the channel; messenger and name must be set before this call.
        messenger.setMessageHandler(name, handler == null ? null : this);
    }

    @Override
    public void handleMessage(ByteBuffer message, ByteReply reply) {
        PlatformChannelHandler call = codec.decodeMethodCall(message);
        if ("listen".equals(call.channel)) {
            activeSink = new InstallStateSink(this);
            handler.onListen(call.state, activeSink);
        } else if (!"cancel".equals(call.channel)) {
            // Any other method gets a bare null reply rather than an envelope.
            reply.reply(null);
            return;
        } else if (activeSink == null) {
            reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
            return;
        } else {
            activeSink = null;
            handler.onCancel(call.state);
        }
        reply.reply(codec.encodeSuccessEnvelope(null));
    }
}
