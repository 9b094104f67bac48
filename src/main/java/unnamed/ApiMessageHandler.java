/*
 * Serves pigeon calls on host-created objects by forwarding them to an API implementation chosen
 * by type. Each message is a list whose first element is the target instance, already resolved
 * from its identifier by the codec; the rest are the call's parameters. onMessage passes handle to
 * PigeonSetup.answer with the reply. type picks both the cast applied to api and the method
 * called. Void methods return null.
 */
package unnamed;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Pigeon channels of host-created objects: 18 AndroidMessage.sendToTarget, 19 Certificate.getEncoded,
 * 20 CustomViewCallback.onCustomViewHidden, 22 GeolocationPermissionsCallback.invoke,
 * 24 PermissionRequest.grant, 25 PermissionRequest.deny, 26 SslError.getPrimaryError,
 * 27 SslErrorHandler.cancel, 28 SslErrorHandler.proceed.
 */
public final class ApiMessageHandler implements MessageListener {
    public final int type;
    public final Object api;

    public ApiMessageHandler(int type, Object api) {
        this.type = type;
        this.api = api;
    }

    @Override
    public void onMessage(Object message, PlatformReplyHandler reply) {
        PigeonSetup.answer(reply, () -> handle((List<Object>) message));
    }

    private Object handle(List<Object> args) throws Exception {
        // The instance was decoded from a type-128 reference, so it may be null if the identifier
        // was unknown.
        Object instance = args.get(0);
        switch (type) {
            case 18:
                ((DefaultApi) api).sendToTarget((Message) instance);
                return null;
            case 19:
                return ((StandardCodec) api).getEncoded((Certificate) instance);
            case 20:
                ((StandardCodec) api).onCustomViewHidden((WebChromeClient.CustomViewCallback) instance);
                return null;
            case 22:
                ((DefaultApi) api).invoke((GeolocationPermissions.Callback) instance, (String) args.get(1),
                        (Boolean) args.get(2), (Boolean) args.get(3));
                return null;
            case 24:
                ((DefaultApi) api).grant((PermissionRequest) instance, (List<String>) args.get(1));
                return null;
            case 25:
                ((DefaultApi) api).deny((PermissionRequest) instance);
                return null;
            case 26:
                return ((RegistrarApi) api).getPrimaryError((SslError) instance);
            case 27:
                ((DefaultApi) api).cancel((SslErrorHandler) instance);
                return null;
            // The default serves type 28 and any type not listed above.
            default:
                ((DefaultApi) api).proceed((SslErrorHandler) instance);
                return null;
        }
    }
}
