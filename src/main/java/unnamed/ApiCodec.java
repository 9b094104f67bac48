/*
 * Extends the plain codec so that any object outside the standard value kinds travels as a
 * reference: byte 128 followed by its identifier in the registrar's instance manager. Decoding
 * type 128 reads the identifier back and looks the instance up. writeValue lets an untracked
 * object through only if newInstance recognises its API. newInstance adds the object to the
 * tracker and sends a pigeon_newInstance message with its identifier, plus extra fields for
 * permission requests and SSL errors.
 */
package unnamed;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The registrar's pigeon codec: an instance travels as type 128 and its identifier. An object the
 * host made that Dart does not know yet is first announced through its API's pigeon_newInstance.
 */
public final class ApiCodec extends PlainCodec {
    private final ActivityBinding registrar;

    public ApiCodec(ActivityBinding registrar) {
        this.registrar = registrar;
    }

    private WeakReferenceTracker tracker() {
        return (WeakReferenceTracker) registrar.instanceManager;
    }

    @Override
    protected void writeValue(ByteArrayOutputStream out, Object value) {
        // Standard kinds go to the plain codec unchanged. Anything else must already be tracked or
        // be announceable.
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof CharSequence
                || value instanceof List || value instanceof Map || value instanceof Enum || value.getClass().isArray()) {
            super.writeValue(out, value);
            return;
        }
        WeakReferenceTracker tracker = tracker();
        // A tracked instance is not announced again. A null from newInstance means no known API,
        // so the value cannot be encoded.
        if (!tracker.containsInstance(value) && newInstance(value) == null) {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass().getName() + "'");
        }
        out.write(128);
        // The identifier follows the marker as an ordinary plain-codec number.
        super.writeValue(out, tracker.getIdentifierForStrongReference(value));
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (type != (byte) 128) {
            return super.readValueOfType(type, buffer);
        }
        // The identifier is read as any Number and widened, so either an int or a long encoding
        // works.
        long identifier = ((Number) readValue(buffer)).longValue();
        Object instance = tracker().getInstance(identifier);
        // An unknown identifier is logged and decodes to null instead of throwing.
        if (instance == null) {
            Log.e("PigeonProxyApiBaseCodec", "Failed to find instance with identifier: " + identifier);
        }
        return instance;
    }

    /** Adds an object of a host-created API to the tracker and tells Dart; returns its identifier, or null for other objects. */
    public Long newInstance(Object value) {
        // The tests run top to bottom and the first match wins, so a value of several of these
        // types gets the earlier name. View is tested last.
        String api = value instanceof PermissionRequest ? "PermissionRequest"
                : value instanceof GeolocationPermissions.Callback ? "GeolocationPermissionsCallback"
                : value instanceof WebChromeClient.CustomViewCallback ? "CustomViewCallback"
                : value instanceof HttpAuthHandler ? "HttpAuthHandler"
                : value instanceof SslErrorHandler ? "SslErrorHandler"
                : value instanceof SslError ? "SslError"
                : value instanceof SslCertificate ? "SslCertificate"
                : value instanceof SslCertificate.DName ? "SslCertificateDName"
                : value instanceof Certificate ? "Certificate"
                : value instanceof ClientCertRequest ? "ClientCertRequest"
                : value instanceof Message ? "AndroidMessage"
                : value instanceof PlatformWebView ? "WebView"
                : value instanceof View ? "View" : null;
        if (api == null) {
            return null;
        }
        // The instance is tracked before the message is built, so the identifier in args already
        // resolves.
        long identifier = tracker().addHostCreatedInstance(value);
        List<Object> args = new ArrayList<>();
        args.add(identifier);
        if (value instanceof PermissionRequest) {
            // The requested resources travel as a list of strings.
            args.add(Arrays.asList(((PermissionRequest) value).getResources()));
        } else if (value instanceof SslError) {
            // The certificate is encoded through writeValue. An untracked SslCertificate is
            // therefore announced with its own pigeon_newInstance before this message goes out.
            args.add(((SslError) value).getCertificate());
            args.add(((SslError) value).getUrl());
        }
        // The message is sent on a fresh channel with this codec, so nested objects are also sent
        // as references. No reply is awaited.
        new ApiChannel((Messenger) registrar.target, PigeonSetup.PREFIX + api + ".pigeon_newInstance", this).send(args);
        return identifier;
    }
}
