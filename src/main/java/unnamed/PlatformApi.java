package unnamed;

/** The platform implementation chosen by AndroidVersionHelper. */
public interface PlatformApi {
}
