package unnamed;

/** The WebView features this app asks about. */
public final class ProviderState {
    static final BaseFeature requirement = new BaseFeature(2, "MULTI_PROCESS", "MULTI_PROCESS_QUERY");
    static final BaseFeature[] FEATURES = {
            requirement,
            new MultiProcessFeature(0, "USER_AGENT_METADATA_FORM_FACTORS", "USER_AGENT_METADATA"),
            new MultiProcessFeature(1, "MULTI_PROFILE", "MULTI_PROFILE"),
            new MultiProcessFeature(2, "PREFETCH_URL_V5", "PREFETCH_URL_V5")};

    private ProviderState() {
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(
                "This method is not supported by the current version of the framework and the current WebView APK");
    }
}
