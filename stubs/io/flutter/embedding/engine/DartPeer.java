// Stand-in for the Flutter engine's native side and the Dart program: receives what the app sends
// to Dart, prints it, and answers with a reply scripted per channel (none by default).
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.ByteReply;
import unnamed.MethodCodecs;
import unnamed.Messenger;
import unnamed.PlatformChannelHandler;
import unnamed.StandardCodec;

public class DartPeer extends Messenger {
    public static final List<String> JSON_CHANNELS = Arrays.asList(
            "flutter/platform", "flutter/textinput", "flutter/localization", "flutter/keyevent", "flutter/settings");

    /** Replies to send back, by channel. */
    public final HashMap<String, ByteBuffer> replies = new HashMap<>();
    /** Every message received, as printed. */
    public final List<String> received = new ArrayList<>();

    public DartPeer(Messenger app) {
        app.peer = this;
        this.peer = app;
    }

    @Override
    public void deliver(String channel, ByteBuffer message, ByteReply callback) {
        String line = "<- " + channel + " " + describe(channel, message);
        synchronized (received) {
            received.add(line);
        }
        System.out.println(line);
        if (callback != null) {
            ByteBuffer reply = replies.get(channel);
            callback.reply(reply == null ? null : reply.duplicate());
        }
    }

    public static String describe(String channel, ByteBuffer message) {
        if (message == null) {
            return "null";
        }
        ByteBuffer copy = message.duplicate();
        if (JSON_CHANNELS.contains(channel)) {
            return String.valueOf(StandardCodec.JSON_CODEC.decodeMessage(copy));
        }
        if (channel.startsWith("com.abandoft.pigeon.")) {
            return String.valueOf(JSONObject.wrap(DartPigeonCodec.INSTANCE.decodeMessage(copy)));
        }
        if (channel.equals("flutter/keydata")) {
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            return StandardCodec.toHex(bytes);
        }
        try {
            PlatformChannelHandler call = MethodCodecs.STANDARD.decodeMethodCall(copy);
            return call.channel + " " + JSONObject.wrap(call.state);
        } catch (RuntimeException notACall) {
            if (message.remaining() > 0 && message.get(message.position()) == 0) {
                // An event channel's event: a success envelope.
                return "event " + JSONObject.wrap(MethodCodecs.STANDARD.decodeEnvelope(message.duplicate()));
            }
            return String.valueOf(JSONObject.wrap(MethodCodecs.STANDARD.decodeMessage(message.duplicate())));
        }
    }
}
