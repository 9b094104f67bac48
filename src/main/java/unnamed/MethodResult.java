/*
 * Bridges method-channel results and raw byte replies. Type 0 encodes success or error envelopes
 * with the codec of the owning PlatformChannelHandler's channel and sends them to target. Types 1
 * and 2 receive a byte reply: type 2 decodes it as a message for a PlatformReplyHandler, and any
 * other type decodes an envelope and calls success, error or notImplemented on the target
 * MethodResult. Reply-handling failures are logged instead of thrown.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Type 0 answers an incoming method call; type 1 turns the reply to invokeMethod into a call on a
 * callback result; type 2 decodes the reply to an ApiChannel message for its reply handler.
 */
public final class MethodResult implements PendingResult, ByteReply {
    public final int type;
    public final Object owner;
    public final Object target;

    public MethodResult(int type, Object owner, Object target) {
        this.type = type;
        this.owner = owner;
        this.target = target;
    }

    /**
     * Valid only when owner is a PlatformChannelHandler whose state is a NamedChannel.
     */
    private StandardCodec codec() {
        return ((NamedChannel) ((PlatformChannelHandler) owner).state).codec;
    }

    @Override
    public void success(Object result) {
        ((ByteReply) target).reply(codec().encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String code, String message, Object details) {
        ((ByteReply) target).reply(codec().encodeErrorEnvelope(code, message, details));
    }

    /**
     * A null byte reply is what the calling side maps back to notImplemented.
     */
    @Override
    public void notImplemented() {
        ((ByteReply) target).reply(null);
    }

    @Override
    public void reply(ByteBuffer reply) {
        // Decoding or handler exceptions are logged under the channel name and not passed to the
        // messenger.
        if (type == 2) {
            ApiChannel channel = (ApiChannel) owner;
            try {
                ((PlatformReplyHandler) target).handleReply(channel.codec.decodeMessage(reply));
            } catch (RuntimeException e) {
                Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message reply", e);
            }
            return;
        }
        NamedChannel channel = (NamedChannel) owner;
        MethodResult callback = (MethodResult) target;
        try {
            // A null reply means the other side had no handler or did not implement the method.
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(channel.codec.decodeEnvelope(reply));
            } catch (CodedError e) {
                callback.error(e.code, e.getMessage(), e.details);
            }
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call result", e);
        }
    }
}
