/*
 * Answers isSupported for one of three feature checks chosen by mode, and each one needs the base
 * class's own check to pass. Mode 0 needs the current WebView package to have a version code of at
 * least 636700000. Mode 1 needs the MULTI_PROCESS flag and then asks the WebView statics whether
 * multi-process is enabled. Any other mode needs only the MULTI_PROFILE flag.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

public final class MultiProcessFeature extends BaseFeature {

    public final int mode;

    @Override
    public final boolean isSupported() {
        boolean result;
        switch(this.mode) {
            case 0:
                PackageInfo currentPackage;
                if (super.isSupported()) {
                    // API 26 and above use the public call; older releases use reflection. Any
                    // reflection failure leaves currentPackage null, which yields false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentPackage = WebViewApi26.getCurrentPackage();
                    } else {
                        try {
                            currentPackage = WebViewPackages.loadCurrentPackage();
                        } catch (ClassNotFoundException |IllegalAccessException |InvocationTargetException |NoSuchMethodException ignored) {
                            currentPackage = null;
                        }
                    }

                    if (currentPackage != null) {
                        // From API 28 the long version code is read; earlier releases widen the
                        // int versionCode. Example: 636700000 or more gives true, and 636699999
                        // gives false.
                        long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageInfoApi28.getLongVersionCode(currentPackage)
                                : currentPackage.versionCode;
                        if (version >= 636700000L) {
                            result = true;
                            return result;
                        }

                        result = false;
                        return result;
                    }

                    return false;
                }
                break;
            case 1:
                if ((super.isSupported() && FeatureSupport.isEnabled("MULTI_PROCESS"))) {
                    if (!WebViewFeatures.MULTI_PROCESS.isSupported()) {
                        // Throws rather than returning false when the MULTI_PROCESS feature is not
                        // met.
                        throw WebViewFeatures.unsupported();
                    }
                    return WebViewGlue.INSTANCE.getStatics().isMultiProcessEnabled();
                }
                break;
            default:
                // FeatureSupport is checked before the base class, so with MULTI_PROFILE off the
                // base check never runs.
                return FeatureSupport.isEnabled("MULTI_PROFILE") ? super.isSupported() : false;
        }

        // Reached when the base check fails in mode 0, or when the base check or the MULTI_PROCESS
        // flag fails in mode 1.
        return false;

    }

    public MultiProcessFeature(int mode, String publicName, String internalName) {
        super(2, publicName, internalName);
        this.mode = mode;
    }
}
