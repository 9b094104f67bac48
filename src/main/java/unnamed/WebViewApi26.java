/*
 * Returns the package of the WebView implementation currently in use, through the framework call.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

public final class WebViewApi26 {
    private WebViewApi26() {
    }

    static PackageInfo getCurrentPackage() {
        return WebView.getCurrentWebViewPackage();
    }
}
