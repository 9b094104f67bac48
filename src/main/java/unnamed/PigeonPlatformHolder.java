/*
 * Holds the one shared PigeonCompanion, whose plain codec the instance-manager channels use.
 */
package unnamed;

public final class PigeonPlatformHolder {
    public static final PigeonCompanion companion = new PigeonCompanion();

    private PigeonPlatformHolder() {
    }
}
