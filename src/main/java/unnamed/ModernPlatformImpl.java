package unnamed;

/** API 34 and up, or an unknown level. */
public final class ModernPlatformImpl implements PlatformApi {
}
