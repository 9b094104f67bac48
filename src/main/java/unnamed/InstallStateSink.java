package unnamed;

/** Sends events to the Dart listener of a StreamChannel. */
public final class InstallStateSink {
    private final StreamChannel channel;

    public InstallStateSink(StreamChannel channel) {
        this.channel = channel;
    }

    public void success(Object event) {
        channel.messenger.send(channel.name, channel.codec.encodeSuccessEnvelope(event));
    }
}
