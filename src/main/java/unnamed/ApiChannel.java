/*
 * One class serves three roles, chosen by the constructor. A named channel encodes messages with
 * its codec to send them, or installs a wrapped handler. A settings queue hands back, on each
 * enqueue, a handler for the previous configuration. A key-event fan-out passes each event to
 * every responder and lets an event it re-dispatches pass through once. entries holds the queue or
 * the responder array depending on the role, so one role's method on another role's instance fails
 * on a cast or a null field.
 */
package unnamed;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A message channel on the messenger. Built without a channel it is the settings configuration
 * queue; built with a dispatcher and responders it is the keyboard manager.
 */
public final class ApiChannel {
    public final Messenger messenger;
    public final String name;
    public final ValueCodec codec;
    public Object entries;
    private SettingsConfig previous;
    private final KeyDispatcher dispatcher;
    private final HashSet<KeyEvent> redispatched = new HashSet<>();

    public ApiChannel(Messenger messenger, String name, ValueCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.dispatcher = null;
    }

    public ApiChannel() {
        this(null, null, null);
        // entries is set after the delegated constructor, which leaves it null.
        entries = new ConcurrentLinkedQueue<SettingsConfig>();
    }

    public ApiChannel(KeyDispatcher dispatcher, KeyResponder[] responders) {
        this.messenger = null;
        this.name = null;
        this.codec = null;
        this.dispatcher = dispatcher;
        this.entries = responders;
    }

    public void setHandler(MessageListener listener) {
        // A null listener is passed on as null rather than wrapped.
        messenger.setMessageHandler(name, listener == null ? null : new PlatformChannelHandler(4, this, listener));
    }

    public void send(Object message) {
        send(message, null);
    }

    public void send(Object message, PlatformReplyHandler reply) {
        // The message is always encoded with this channel's codec, and the reply is wrapped only
        // when one is given.
        messenger.send(name, codec.encodeMessage(message), reply == null ? null : new MethodResult(2, this, reply));
    }

    /** Queues a sent configuration; the returned handler drops the previous one once Dart acks this one. */
    public synchronized PlatformReplyHandler enqueue(SettingsConfig config) {
        ((ConcurrentLinkedQueue<SettingsConfig>) entries).add(config);
        // The first enqueue returns null. Enqueuing A then B returns, on the second call, a
        // handler over A.
        SettingsConfig last = previous;
        previous = config;
        return last == null ? null : new PlatformChannelHandler(6, this, last);
    }

    public boolean handleEvent(KeyEvent event) {
        // An event this channel re-dispatched comes back once and is let through unhandled.
        // Removing it means only that one return is skipped.
        if (redispatched.remove(event)) {
            return false;
        }
        KeyResponder[] responders = (KeyResponder[]) entries;
        ReplyAdapter tracker = new ReplyAdapter(4, event);
        tracker.owner = this;
        // The tracker gets this channel and the responder count before any responder sees the
        // event.
        tracker.count = responders.length;
        for (KeyResponder responder : responders) {
            responder.handleKeyEvent(event, tracker);
        }
        // Every new event is claimed here. An event no responder handles is re-sent through
        // onUnhandled.
        return true;
    }

    public void onUnhandled(KeyEvent event) {
        // The event is recorded before the re-dispatch so that handleEvent recognises it when it
        // arrives again.
        redispatched.add(event);
        dispatcher.redispatch(event);
    }
}
