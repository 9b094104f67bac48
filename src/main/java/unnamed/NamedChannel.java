/*
 * One class for two roles, chosen by constructor. As a method channel, it holds messenger, name,
 * codec and optional task queue: setHandler registers incoming calls and invokeMethod sends
 * outgoing ones. As a plugin binding, it holds context, messenger, assets and registry, and leaves
 * name, codec and taskQueue null.
 */
package unnamed;

import android.content.Context;

/**
 * A method channel on the messenger, or (with a context) the binding handed to plugins when they
 * attach to the engine.
 */
public final class NamedChannel {
    public final Messenger messenger;
    public final String name;
    public final StandardCodec codec;
    public final Object taskQueue;
    public final Context context;
    public final Object assets;
    public final Object registry;

    public NamedChannel(Messenger messenger, String name) {
        // The default is the shared standard codec with no task queue, so handlers run inline on
        // delivery.
        this(messenger, name, MethodCodecs.STANDARD, null);
    }

    public NamedChannel(Messenger messenger, String name, StandardCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
        this.context = null;
        this.assets = null;
        this.registry = null;
    }

    /**
     * name and codec stay null here, so setHandler and invokeMethod need a channel built by
     * another constructor.
     */
    public NamedChannel(Context context, Messenger messenger, CallbackHolder assets, Object registry) {
        this.messenger = messenger;
        this.context = context;
        this.assets = assets;
        this.registry = registry;
        this.name = null;
        this.codec = null;
        this.taskQueue = null;
    }

    public void setHandler(CallHandler handler) {
        // Null clears the channel; otherwise calls are wrapped as a type 2 PlatformChannelHandler
        // and run on taskQueue if one was given.
        messenger.setMessageHandler(name, handler == null ? null : new PlatformChannelHandler(2, this, handler), taskQueue);
    }

    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        // A null callback sends with no reply handling; otherwise the reply is decoded by a type 1
        // MethodResult into the callback.
        messenger.send(name, codec.encodeMethodCall(new PlatformChannelHandler(1, arguments, method)),
                callback == null ? null : new MethodResult(1, this, callback));
    }
}
