/*
 * Thin forwarders: each method hands its arguments unchanged to the Android object it receives,
 * such as a geolocation callback, a Message, a PermissionRequest or an SslErrorHandler, and the
 * class keeps no state. isFeatureSupported alone goes through FeatureSupport, which checks the
 * WebView feature table by public name.
 */
package unnamed;

import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;

import java.util.List;

/**
 * Pigeon proxy APIs without a registrar: 1 GeolocationPermissionsCallback, 3 AndroidMessage,
 * 8 PermissionRequest, 15 SslErrorHandler, 19 WebViewFeature.
 */
public final class DefaultApi {
    public DefaultApi(int type) {
    }

    public void invoke(GeolocationPermissions.Callback callback, String origin, boolean allow, boolean retain) {
        callback.invoke(origin, allow, retain);
    }

    public void sendToTarget(Message message) {
        message.sendToTarget();
    }

    public void grant(PermissionRequest request, List<String> resources) {
        request.grant(resources.toArray(new String[0]));
    }

    public void deny(PermissionRequest request) {
        request.deny();
    }

    public void cancel(SslErrorHandler handler) {
        handler.cancel();
    }

    public void proceed(SslErrorHandler handler) {
        handler.proceed();
    }

    public boolean isFeatureSupported(String feature) {
        // Throws a RuntimeException for a name that no feature in the table carries, rather than
        // returning false.
        return FeatureSupport.isEnabled(feature);
    }
}
