package unnamed;

public final class ChannelKit {
    private ChannelKit() {
    }

    /** A buffered channel: 64 elements for the default capacity (-2), else the capacity given. */
    public static BufferedChannel newChannel(int capacity, int overflow, int defaultsMask) {
        return new BufferedChannel(capacity == -2 ? 64 : capacity);
    }

    /** Suspends until the producer's channel closes, then runs the block; a cancelled producer fails the continuation. */
    public static Object awaitClose(ProducerCoroutine producer, Runnable block, Resumable continuation) {
        producer.channel.invokeOnClose(cause -> {
            block.run();
            continuation.resumeWith(producer.isActive() ? UnitValue.INSTANCE : new FailureResult(producer.getCancellationException()));
            return null;
        });
        return SuspendMarker.COROUTINE_SUSPENDED;
    }
}
