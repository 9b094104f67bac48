package unnamed;

/** Below API 34. */
public final class LegacyPlatformImpl implements PlatformApi {
}
