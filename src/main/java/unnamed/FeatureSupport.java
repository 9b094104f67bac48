package unnamed;

public final class FeatureSupport {
    private FeatureSupport() {
    }

    /** Whether any feature of this public name is supported; a name no feature has is an error. */
    public static boolean isEnabled(String publicName) {
        boolean known = false;
        for (BaseFeature feature : WebViewFeatures.FEATURES) {
            if (feature.publicName.equals(publicName)) {
                known = true;
                if (feature.isSupported()) {
                    return true;
                }
            }
        }
        if (!known) {
            throw new RuntimeException("Unknown feature " + publicName);
        }
        return false;
    }
}
