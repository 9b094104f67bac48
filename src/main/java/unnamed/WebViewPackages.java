/*
 * Reads the loaded WebView package by calling a hidden static method reflectively; reflection
 * failures reach the caller as the declared checked exceptions.
 */
package unnamed;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

public final class WebViewPackages {
    private WebViewPackages() {
    }

    /** The loaded WebView package before API 26, through the hidden WebViewFactory. */
    static PackageInfo loadCurrentPackage()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }
}
