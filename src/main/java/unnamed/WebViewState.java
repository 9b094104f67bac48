/*
 * Holds one WebView's saved Bundle, tagged with the key WebViewHandler gives that view and with a
 * JS-engine flag.
 */
package unnamed;

import android.os.Bundle;
import android.webkit.WebView;

public final class WebViewState {
    public final Bundle state;
    public final String identifier;
    public final boolean isJsEngine;

    public WebViewState(WebView webView, Bundle bundle) {
        this.state = bundle;
        this.identifier = WebViewHandler.keyOf(webView);
        // This is false for a plain WebView; only a PlatformWebView reports its own isJsEngine
        // value.
        this.isJsEngine = webView instanceof PlatformWebView && ((PlatformWebView) webView).isJsEngine;
    }
}
