/*
 * Holds the shared StandardCodec that NamedChannel's two-argument constructor uses.
 */
package unnamed;

public final class MethodCodecs {
    public static final StandardCodec STANDARD = new StandardCodec(0);

    private MethodCodecs() {
    }
}
