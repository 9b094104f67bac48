package unnamed;

import java.nio.ByteBuffer;

/** Answers one binary message; null is the empty reply. */
public interface ByteReply {
    void reply(ByteBuffer reply);
}
