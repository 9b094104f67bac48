package unnamed;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** An enum kept as ordinal + 1, 0 standing for null. */
    public static int ordinalOf(int value) {
        return EnumUtils.ordinalOf(value);
    }

    public static String concat(String a, String b) {
        return EnumUtils.concat(a, b);
    }
}
