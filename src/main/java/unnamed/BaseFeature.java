package unnamed;

/**
 * A WebView feature by its public name. Kind 2 is a feature the WebView APK alone provides: it
 * is supported when the APK lists its internal name.
 */
public class BaseFeature {
    public final String publicName;
    public final String internalName;

    public BaseFeature(int kind, String publicName, String internalName) {
        this.publicName = publicName;
        this.internalName = internalName;
    }

    public boolean isSupported() {
        return Allowlist.ALLOWED.contains(internalName);
    }
}
