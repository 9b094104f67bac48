/*
 * Finds the WebView APK's glue factory once, by reflection through the WebView class loader, and
 * keeps it in the single INSTANCE. The supported-feature list and the statics object are read
 * through it. When no glue was found, callers get an empty feature list or an exception.
 */
package unnamed;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** The WebView APK's support-library glue, looked up once; null when the APK has none. */
public final class WebViewGlue {
    public static final WebViewGlue INSTANCE = new WebViewGlue();

    private final WebViewProviderFactoryBoundaryInterface glue;

    private WebViewGlue() {
        WebViewProviderFactoryBoundaryInterface found;
        try {
            // Class.forName with initialize set to false loads the glue class without running its
            // static initializers, and the static factory method is then invoked with a null
            // receiver.
            InvocationHandler factory = (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",
                    false, WebView.getWebViewClassLoader()).getDeclaredMethod("createWebViewProviderFactory").invoke(null);
            found = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderFactoryBoundaryInterface.class, factory);
        } catch (Throwable incompatibleApk) {
            found = null;
        }
        glue = found;
    }

    /** The features the WebView APK supports. */
    public String[] getSupportedFeatures() {
        // A null glue reports no features rather than throwing, so feature checks can run on any
        // APK.
        return glue == null ? new String[0] : glue.getSupportedFeatures();
    }

    public StaticsBoundaryInterface getStatics() {
        if (glue == null) {
            throw WebViewFeatures.unsupported();
        }
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface.class, glue.getStatics());
    }
}
