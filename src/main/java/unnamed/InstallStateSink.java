package unnamed;

/** Sends events to one listen of a StreamChannel; drops them once that listen has ended. */
public final class InstallStateSink {
    private final StreamChannel channel;

    public InstallStateSink(StreamChannel channel) {
        this.channel = channel;
    }

    public void success(Object event) {
        if (channel.activeSink == this) {
            channel.messenger.send(channel.name, channel.codec.encodeSuccessEnvelope(event));
        }
    }
}
