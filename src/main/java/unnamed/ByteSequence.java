/*
 * Base for array-backed byte sequences, with one static bounds check for callers that take a
 * range.
 */
package unnamed;

/** An immutable sequence of bytes over a whole array. */
public abstract class ByteSequence {
    protected final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Checks start..end against size and returns end - start. */
    public static int checkRange(int start, int end, int size) {
        int length = end - start;
        // One sign test covers all four conditions, since a negative operand sets the sign bit of
        // the OR. For start 2, end 5, size 4, size - end is -1, so the end-index message is
        // thrown.
        if ((start | end | length | size - end) >= 0) {
            return length;
        }
        if (start < 0) {
            throw new IndexOutOfBoundsException("Beginning index: " + start + " < 0");
        }
        if (end < start) {
            throw new IndexOutOfBoundsException("Beginning index larger than ending index: " + start + ", " + end);
        }
        throw new IndexOutOfBoundsException("End index: " + end + " >= " + size);
    }

    public abstract byte byteAt(int index);

    public abstract void copyTo(byte[] target, int count);

    public abstract int getOffset();

    public abstract byte internalByteAt(int index);

    public abstract int size();
}
