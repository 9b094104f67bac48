package unnamed;

/** The companion of the instance-manager API: the plain codec its channels use in both directions. */
public final class PigeonCompanion {
    public final PlainCodec codec = new PlainCodec();
}
