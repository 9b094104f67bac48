/*
 * Routes binary messages between this side and a peer Messenger. send forwards to the peer's
 * deliver, or replies null when no peer is set. setMessageHandler records a handler per channel,
 * with an optional serial queue looked up by token. deliver finds the registration and runs the
 * handler inline or on that queue. Handler failures are logged, and a null reply is sent if none
 * was sent yet.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The binary messenger between the app and the Dart side (the peer). Incoming messages go to the
 * handler registered for their channel, inline or on the handler's task queue.
 */
public class Messenger {
    /**
     * Both fields are this instance.
     */
    public final Messenger messenger = this;
    public final Object channel = this;
    public final CallbackHolder executorHolder = new CallbackHolder(1, null);
    /**
     * Weak keys let a task-queue token vanish when unused; setMessageHandler accepts only tokens
     * found here.
     */
    public final WeakHashMap<Object, SerialTaskQueue> taskQueues = new WeakHashMap<>();
    public Messenger peer;
    /**
     * Channel name maps to an array of the handler and its SerialTaskQueue, which may be null.
     */
    final HashMap<String, Object[]> handlers = new HashMap<>();

    public Messenger() {
        AtomicInteger count = new AtomicInteger();
        // Worker threads are daemons named flutter-worker-1, flutter-worker-2 and so on, so they
        // do not keep the process alive.
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "flutter-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executorHolder.channel = executor;
    }

    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    public void send(String channel, ByteBuffer message, ByteReply callback) {
        Messenger dart = peer;
        // With no peer, a null reply answers at once so the caller's callback still completes.
        if (dart == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        dart.deliver(channel, message, callback);
    }

    public void setMessageHandler(String channel, ByteMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    public void setMessageHandler(String channel, ByteMessageHandler handler, Object taskQueue) {
        synchronized (handlers) {
            // A null handler removes the channel's registration; the task queue is then ignored.
            if (handler == null) {
                handlers.remove(channel);
                return;
            }
            SerialTaskQueue queue = null;
            if (taskQueue != null) {
                queue = taskQueues.get(taskQueue);
                if (queue == null) {
                    // An unknown token fails the call before anything is registered.
                    throw new IllegalArgumentException("Unrecognized TaskQueue, use BinaryMessenger to create your TaskQueue (ex makeBackgroundTaskQueue).");
                }
            }
            handlers.put(channel, new Object[] {handler, queue});
        }
    }

    /** Entry point of the peer: hands a message to the app's handler for the channel. */
    public void deliver(String channel, ByteBuffer message, ByteReply callback) {
        Object[] registration;
        // Only the lookup is locked; the handler runs outside the lock, so it may register
        // handlers itself.
        synchronized (handlers) {
            registration = handlers.get(channel);
        }
        if (registration == null) {
            // No handler for the channel gives a null reply, which callers treat as not
            // implemented.
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        ByteMessageHandler handler = (ByteMessageHandler) registration[0];
        // The adapter's done flag, read in the catch below, prevents a second reply after the
        // handler already answered.
        ReplyAdapter once = new ReplyAdapter(5, callback);
        // A null message becomes an empty buffer, so handlers never receive null.
        ByteBuffer buffer = message == null ? ByteBuffer.allocate(0) : message;
        Runnable task = () -> {
            try {
                handler.handleMessage(buffer, once);
            } catch (Exception e) {
                Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
                if (!once.done) {
                    once.reply(null);
                }
            }
        };
        SerialTaskQueue queue = (SerialTaskQueue) registration[1];
        // Without a queue, the handler runs on the thread that called deliver.
        if (queue == null) {
            task.run();
        } else {
            queue.dispatch(task);
        }
    }
}
