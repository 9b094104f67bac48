package unnamed;

import java.nio.ByteBuffer;

/** Receives the binary messages of one channel. */
public interface ByteMessageHandler {
    void handleMessage(ByteBuffer message, ByteReply reply);
}
