/*
 * Moves elements between producers and suspended receivers, with all state guarded by the object's
 * monitor. trySend hands an element straight to the oldest parked receiver or buffers it. receive
 * takes from the buffer or parks its continuation. close wakes parked receivers with a failure and
 * runs the registered handlers. All resumptions and handler calls run after the lock is released.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

/**
 * A channel with a bounded buffer: trySend never suspends, receive suspends while the buffer is
 * empty. Closing lets the buffered elements still be received; cancelling drops them.
 */
public final class BufferedChannel {
    private final int capacity;
    private final ArrayDeque<Object> buffer = new ArrayDeque<>();
    private final ArrayList<Resumable> receivers = new ArrayList<>();
    private final ArrayList<OneArgFunction> closeHandlers = new ArrayList<>();
    private boolean closed;
    private Throwable closeCause;

    public BufferedChannel(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns UnitValue on success, FailedResult when no receiver waits and the buffer is full, or
     * a ClosedResult with the close cause. With capacity 2 and two buffered elements, a third call
     * fails unless a receiver is parked.
     */
    public Object trySend(Object element) {
        Resumable receiver;
        synchronized (this) {
            if (closed) {
                return new ClosedResult(closeCause);
            }
            if (receivers.isEmpty()) {
                if (buffer.size() >= capacity) {
                    return FailedResult.INSTANCE;
                }
                buffer.add(element);
                return UnitValue.INSTANCE;
            }
            // Receivers only park while the buffer is empty, so a waiting receiver means the
            // element can skip the buffer. The resume runs outside the lock so receiver code
            // cannot re-enter while it is held.
            receiver = receivers.remove(0);
        }
        receiver.resumeWith(element);
        return UnitValue.INSTANCE;
    }

    /**
     * Returns an element directly, or COROUTINE_SUSPENDED after parking the completion. Once the
     * channel is closed and drained, it throws the close cause, or a ChannelClosedError when there
     * was none.
     */
    public Object receive(Resumable completion) {
        synchronized (this) {
            if (!buffer.isEmpty()) {
                return buffer.poll();
            }
            if (!closed) {
                receivers.add(completion);
                return SuspendMarker.COROUTINE_SUSPENDED;
            }
        }
        throw ResourceUtils.<RuntimeException>rethrow(closedError());
    }

    private Throwable closedError() {
        return closeCause != null ? closeCause : new ChannelClosedError("Channel was closed");
    }

    /**
     * Only the first call takes effect and returns true. The lists are copied and cleared under
     * the lock so the wake-ups and handlers below run outside it.
     */
    public boolean close(Throwable cause) {
        ArrayList<Resumable> woken;
        ArrayList<OneArgFunction> handlers;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            closeCause = cause;
            woken = new ArrayList<>(receivers);
            receivers.clear();
            handlers = new ArrayList<>(closeHandlers);
            closeHandlers.clear();
        }
        for (Resumable receiver : woken) {
            receiver.resumeWith(new FailureResult(closedError()));
        }
        for (OneArgFunction handler : handlers) {
            handler.invoke(cause);
        }
        return true;
    }

    /**
     * Closing first stops new sends and parking; clearing then drops elements that receivers could
     * otherwise still drain.
     */
    public void cancel(CancellationException cause) {
        close(cause);
        synchronized (this) {
            buffer.clear();
        }
    }

    /** The handler gets the close cause once the channel closes. */
    public void invokeOnClose(OneArgFunction handler) {
        // On an already closed channel the handler runs at once with the stored cause instead of
        // being queued.
        synchronized (this) {
            if (!closed) {
                closeHandlers.add(handler);
                return;
            }
        }
        handler.invoke(closeCause);
    }
}
