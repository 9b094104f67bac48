package unnamed;

/** The coroutine of a channel flow's producer: its end closes the channel, its cancellation cancels it. */
public final class ProducerCoroutine extends AbstractCoroutine {
    public final BufferedChannel channel;

    public ProducerCoroutine(CoroutineContext context, BufferedChannel channel) {
        super(context, true);
        this.channel = channel;
    }

    @Override
    public void onCompleted(Object value) {
        channel.close(null);
    }

    @Override
    public void onCancelled(Throwable cause, boolean handled) {
        channel.close(cause);
    }

    @Override
    protected void onCancelling(Throwable cause) {
        channel.cancel(getCancellationException());
    }
}
