package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.util.WeakHashMap;

public final class MultiProcessFeature extends BaseFeature {

    public final int mode;

    @Override
    public final boolean isSupported() {
        // Mode 0 checks the WebView package version, mode 1 asks the provider, and any other mode
        // checks the MULTI_PROFILE flag.
        int implementedFeature = this.mode;
        boolean result;
        switch(implementedFeature) {
            case 0:
                Object object;
                if (super.isSupported()) {
                    WeakHashMap weakHashMap = WebViewPackages.cache;
                    PackageInfo packageInfo = null;
                    // API 26 and above use the public call; older releases use reflection. Any
                    // reflection failure leaves object null, which yields false.
                    if (Build.VERSION.SDK_INT >= 26) {
                        object = WebViewApi26.getCurrentPackage();
                    } else {
                        try {
                            object = WebViewPackages.loadCurrentPackage();
                        } catch (ClassNotFoundException |IllegalAccessException |InvocationTargetException |NoSuchMethodException ignored) {
                            object = packageInfo;
                        }
                    }

                    if (object != null) {
                        // From API 28 the long version code is read; before that, the int
                        // versionCode.
                        long version = Build.VERSION.SDK_INT >= 28
                                ? PackageInfoApi28.getLongVersionCode((PackageInfo)object)
                                : ((PackageInfo)object).versionCode;
                        // For example, version 636700000 or higher passes and 636699999 fails.
                        if (version >= 636700000L) {
                            result = true;
                            return result;
                        }

                        result = false;
                        return result;
                    }

                    return false;
                }
                // Reached when the base check fails, so the method returns false.
                break;
            case 1:
                if ((super.isSupported() && FeatureSupport.isEnabled("MULTI_PROCESS"))) {
                    WeakHashMap weakHashMap = WebViewPackages.cache;
                    if (!ProviderState.requirement.isSupported()) {
                        // Throws rather than returning false when the provider requirement is not
                        // met.
                        throw ProviderState.unsupported();
                    }
                    return DefaultConfig.provider.getStatics().isMultiProcessEnabled();
                }
                break;
            default:
                return FeatureSupport.isEnabled("MULTI_PROFILE") ? super.isSupported() : false;
        }

        return false;

    }

    public MultiProcessFeature(int i, String string, String string2) {
        super(2, string, string2);
        this.mode = i;
    }
}
