/*
 * Reads each pigeon message as an argument list and runs one RegistrarApi action chosen by type,
 * passing the work and the reply to PigeonSetup.answer. Types 10 and 15 register a new native
 * object under the identifier in the first argument and return null. Every other type runs the SSL
 * error check and returns its result.
 */
package unnamed;

import android.net.http.SslError;

import java.util.List;

/**
 * Pigeon channels of RegistrarApi: 10 DownloadListener.pigeon_defaultConstructor,
 * 15 JavaScriptChannel.pigeon_defaultConstructor, 21 SslError.hasError.
 */
public final class ChannelHandler implements MessageListener {
    public final int type;
    public final RegistrarApi api;

    public ChannelHandler(int type, RegistrarApi api) {
        this.type = type;
        this.api = api;
    }

    @Override
    public void onMessage(Object message, PlatformReplyHandler reply) {
        PigeonSetup.answer(reply, () -> handle((List<Object>) message));
    }

    private Object handle(List<Object> args) {
        switch (type) {
            case 10:
                api.tracker().addDartCreatedInstance(api.newDownloadListener(), PigeonSetup.longArg(args, 0));
                return null;
            case 15:
                // The second argument is the channel name; the first is the identifier.
                api.tracker().addDartCreatedInstance(new JavaScriptChannel((String) args.get(1), api), PigeonSetup.longArg(args, 0));
                return null;
            default:
                // Type 21 and any number other than 10 or 15 reach this branch.
                return api.hasError((SslError) args.get(0), (PlainCodec.SslErrorType) args.get(1));
        }
    }
}
