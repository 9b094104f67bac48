package unnamed;

public final class ArrayCopy {
    private ArrayCopy() {
    }

    /** Copies src[startIndex, endIndex) to dest at destOffset; the arrays may be the same. */
    public static int[] copyInts(int destOffset, int startIndex, int endIndex, int[] src, int[] dest) {
        System.arraycopy(src, startIndex, dest, destOffset, endIndex - startIndex);
        return dest;
    }

    public static Object[] copyObjects(Object[] src, Object[] dest, int destOffset, int startIndex, int endIndex) {
        System.arraycopy(src, startIndex, dest, destOffset, endIndex - startIndex);
        return dest;
    }
}
