package unnamed;

import android.util.Log;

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
        messenger.setMessageHandler(name, handler == null ? null : this);
    }

    @Override
    public void handleMessage(ByteBuffer message, ByteReply reply) {
        PlatformChannelHandler call = codec.decodeMethodCall(message);
        boolean listen = "listen".equals(call.channel);
        if (!listen && !"cancel".equals(call.channel)) {
            reply.reply(null);
            return;
        }
        if (!listen && activeSink == null) {
            reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
            return;
        }
        if (activeSink != null) {
            activeSink = null;
            try {
                handler.onCancel(listen ? null : call.state);
            } catch (RuntimeException e) {
                if (listen) {
                    Log.e("EventChannel#" + name, "Failed to close existing event stream", e);
                } else {
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                    return;
                }
            }
        }
        if (listen) {
            activeSink = new InstallStateSink(this);
            try {
                handler.onListen(call.state, activeSink);
            } catch (RuntimeException e) {
                activeSink = null;
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                return;
            }
        }
        reply.reply(codec.encodeSuccessEnvelope(null));
    }
}
