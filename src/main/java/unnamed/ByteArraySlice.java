/*
 * A view of count bytes of a shared array, starting at offset, where each read adds offset to the
 * index. Only byteAt checks bounds; internalByteAt does not.
 */
package unnamed;

public final class ByteArraySlice extends ByteSequence {

    public final int length;

    public final int offset;
    public ByteArraySlice(byte[] source, int start, int count) {
        super(source);
        ByteSequence.checkRange(start, (start + count), source.length);
        this.offset = start;
        this.length = count;
    }

    @Override
    public final byte byteAt(int i) {
        int len = this.length;
        // One test covers both bounds, because the OR is negative if i < 0 or i >= len. For len 4,
        // i 4 gives -1 | 4, which is negative, so it falls through to the "Index > length" error.
        if (((len - (i + 1)) | i) >= 0) {
            int position = this.offset + i;
            return this.bytes[position];
        }
        if (i < 0) {
            throw new ArrayIndexOutOfBoundsException(IndexMessages.withIndex(i, "Index < 0: "));
        }
        throw new ArrayIndexOutOfBoundsException(IndexMessages.withIndexAndLength(i, len, "Index > length: ", ", "));
    }

    @Override
    public final void copyTo(byte[] target, int n) {
        System.arraycopy(this.bytes, this.offset, target, 0, n);
    }

    @Override
    public final int getOffset() {
        return this.offset;
    }

    @Override
    public final byte internalByteAt(int i) {
        return this.bytes[(this.offset + i)];
    }

    @Override
    public final int size() {
        return this.length;
    }
}
