package unnamed;

/** Role 1, the only one built: sends each value it accepts into the producer's channel. */
public final class ChannelSink implements ResultConsumer {
    private final ProducerCoroutine producer;

    public ChannelSink(int type, ProducerCoroutine producer) {
        this.producer = producer;
    }

    @Override
    public void accept(Object value) {
        producer.channel.trySend(value);
    }
}
