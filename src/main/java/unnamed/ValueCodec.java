/*
 * Converts a message object to a ByteBuffer and back.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ValueCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
