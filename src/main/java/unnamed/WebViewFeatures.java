/*
 * Declares the WebView feature table, whose first entry is also kept on its own as MULTI_PROCESS,
 * and builds the exception thrown when neither the framework nor the WebView APK offers a method.
 */
package unnamed;

/** The WebView features this app asks about. */
public final class WebViewFeatures {
    /**
     * MULTI_PROCESS is also the first element of FEATURES, so both refer to one object.
     */
    static final BaseFeature MULTI_PROCESS = new BaseFeature(2, "MULTI_PROCESS", "MULTI_PROCESS_QUERY");
    static final BaseFeature[] FEATURES = {
            MULTI_PROCESS,
            new MultiProcessFeature(0, "USER_AGENT_METADATA_FORM_FACTORS", "USER_AGENT_METADATA"),
            new MultiProcessFeature(1, "MULTI_PROFILE", "MULTI_PROFILE"),
            new MultiProcessFeature(2, "PREFETCH_URL_V5", "PREFETCH_URL_V5")};

    private WebViewFeatures() {
    }

    static UnsupportedOperationException unsupported() {
        // A new exception is built on each call, so each throw gets its own stack trace.
        return new UnsupportedOperationException(
                "This method is not supported by the current version of the framework and the current WebView APK");
    }
}
