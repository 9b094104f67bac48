/*
 * Extends the standard codec with one custom type. An SslErrorType is written as marker byte 132
 * followed by its ordinal encoded as an ordinary long value. Reading reverses this by looking up
 * the enum constant at that index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** The pigeon codec: the standard values, plus the SslErrorType enum as type 132 and its index. */
public class PlainCodec extends StandardCodec {
    /**
     * Constant order is the wire format: the index sent is the ordinal, so reordering the
     * constants changes meaning on both sides.
     */
    public enum SslErrorType { DATE_INVALID, EXPIRED, ID_MISMATCH, INVALID, NOT_YET_VALID, UNTRUSTED, UNKNOWN }

    public PlainCodec() {
        super(0);
    }

    @Override
    protected void writeValue(ByteArrayOutputStream out, Object value) {
        if (value instanceof SslErrorType) {
            out.write(132);
            // The recursive call sends the Long down to the standard codec. EXPIRED, for example,
            // becomes byte 132 and then the long 1.
            writeValue(out, (long) ((SslErrorType) value).ordinal());
        } else {
            super.writeValue(out, value);
        }
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (type == (byte) 132) {
            // readValue consumes a whole value, type byte included. A null index maps back to
            // null, and an index outside 0..6 throws.
            Object index = readValue(buffer);
            return index == null ? null : SslErrorType.values()[((Number) index).intValue()];
        }
        return super.readValueOfType(type, buffer);
    }
}
