package unnamed;

public final class BuildInfo {
    /** The device's SDK level, or null off Android or when it cannot be read. */
    public static final Integer sdkInt = readSdkInt();

    private BuildInfo() {
    }

    private static Integer readSdkInt() {
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer && (Integer) value > 0) {
                return (Integer) value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
