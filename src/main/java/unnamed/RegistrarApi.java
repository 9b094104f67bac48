/*
 * Bridges pigeon host calls to Android WebView objects. call dispatches on the method name to the
 * instance passed as the first argument, and registers singletons and new clients in the tracker
 * under identifiers that Dart supplies. The download listeners and the ViewClient and ChromeClient
 * objects it creates forward WebView callbacks back through registrar.send. Each sends itself as
 * the first argument so that the receiver can tell which proxy fired. SSL error codes are mapped
 * both ways through the indexes of SSL_ERRORS, which must line up with the order of the
 * SslErrorType constants.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pigeon proxy APIs that keep the registrar. The type is the API: 0 ClientCertRequest,
 * 1 CookieManager, 2 DownloadListener, 3 FlutterAssetManager, 4 HttpAuthHandler,
 * 5 JavaScriptChannel, 6 SslCertificateDName, 7 SslError, 8 View, 9 WebChromeClient,
 * 10 WebSettingsCompat, 11 WebSettings, 12 WebStorage, 13 WebViewClient.
 */
public final class RegistrarApi {
    /** android.net.http.SslError's codes, by SslErrorType index. */
    private static final int[] SSL_ERRORS = {SslError.SSL_DATE_INVALID, SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH,
            SslError.SSL_INVALID, SslError.SSL_NOTYETVALID, SslError.SSL_UNTRUSTED};

    /**
     * Shared with the clients created here; it supplies the instance manager, the asset loader,
     * the codec and the send path for callbacks.
     */
    public final ActivityBinding registrar;

    /**
     * type is accepted but not stored, so every instance behaves the same.
     */
    public RegistrarApi(ActivityBinding registrar, int type) {
        this.registrar = registrar;
    }

    /**
     * The cast fails at run time if the registrar's instance manager is some other kind of object.
     */
    public WeakReferenceTracker tracker() {
        return (WeakReferenceTracker) registrar.instanceManager;
    }

    /** The host methods the set-up helpers register; the first argument is the instance, or a new identifier. */
    Object call(String method, List<Object> args, PlatformReplyHandler reply) throws Exception {
        // Read before the switch for every method, so args must never be empty. It is the target
        // object for instance methods, or the new identifier for the creating cases.
        Object instance = args.get(0);
        switch (method) {
            case "ClientCertRequest.cancel":
                ((ClientCertRequest) instance).cancel();
                return null;
            case "ClientCertRequest.ignore":
                ((ClientCertRequest) instance).ignore();
                return null;
            case "CookieManager.instance":
                // Stores the process-wide CookieManager under the identifier Dart chose, so later
                // calls that name that identifier reach the same singleton.
                tracker().addDartCreatedInstance(CookieManager.getInstance(), PigeonSetup.longArg(args, 0));
                return null;
            case "CookieManager.setCookie":
                ((CookieManager) instance).setCookie((String) args.get(1), (String) args.get(2));
                return null;
            case "CookieManager.removeAllCookies":
                ((CookieManager) instance).removeAllCookies(removed -> reply.handleReply(Collections.singletonList(removed)));
                // Returns the reply handler instead of a value; the lambda above answers later
                // with a one-element list holding the removed flag.
                return reply;
            case "CookieManager.setAcceptThirdPartyCookies":
                ((CookieManager) instance).setAcceptThirdPartyCookies((WebView) args.get(1), (Boolean) args.get(2));
                return null;
            case "FlutterAssetManager.instance":
                // Registers the registrar's asset loader, which the FlutterAssetManager cases
                // below cast the instance to.
                tracker().addDartCreatedInstance(registrar.assets, PigeonSetup.longArg(args, 0));
                return null;
            case "FlutterAssetManager.list":
                // The array from list is wrapped as a fixed-size List for the reply.
                return Arrays.asList(((AssetLoader) instance).list((String) args.get(1)));
            case "FlutterAssetManager.getAssetFilePathByName":
                return ((AssetLoader) instance).getAssetFilePathByName((String) args.get(1));
            case "HttpAuthHandler.useHttpAuthUsernamePassword":
                return ((HttpAuthHandler) instance).useHttpAuthUsernamePassword();
            case "HttpAuthHandler.cancel":
                ((HttpAuthHandler) instance).cancel();
                return null;
            case "HttpAuthHandler.proceed":
                ((HttpAuthHandler) instance).proceed((String) args.get(1), (String) args.get(2));
                return null;
            case "SslCertificateDName.getCName":
                return ((SslCertificate.DName) instance).getCName();
            case "SslCertificateDName.getDName":
                return ((SslCertificate.DName) instance).getDName();
            case "SslCertificateDName.getOName":
                return ((SslCertificate.DName) instance).getOName();
            case "SslCertificateDName.getUName":
                return ((SslCertificate.DName) instance).getUName();
            // Coordinates arrive as longs and are narrowed with an int cast, so values outside the
            // int range wrap around.
            case "View.scrollTo":
                ((View) instance).scrollTo((int) PigeonSetup.longArg(args, 1), (int) PigeonSetup.longArg(args, 2));
                return null;
            case "View.scrollBy":
                ((View) instance).scrollBy((int) PigeonSetup.longArg(args, 1), (int) PigeonSetup.longArg(args, 2));
                return null;
            case "View.setVerticalScrollBarEnabled":
                ((View) instance).setVerticalScrollBarEnabled((Boolean) args.get(1));
                return null;
            case "View.setHorizontalScrollBarEnabled":
                ((View) instance).setHorizontalScrollBarEnabled((Boolean) args.get(1));
                return null;
            case "WebChromeClient.pigeon_defaultConstructor":
                // Each constructor call creates a fresh ChromeClient bound to this api and stores
                // it under the identifier Dart chose.
                tracker().addDartCreatedInstance(new ChromeClient(this), PigeonSetup.longArg(args, 0));
                return null;
            // The setting goes through the androidx compat helper, so the instance must be a
            // WebSettings object.
            case "WebSettingsCompat.setPaymentRequestEnabled":
                WebSettingsCompat.setPaymentRequestEnabled((WebSettings) instance, (Boolean) args.get(1));
                return null;
            case "WebSettings.setJavaScriptEnabled":
                ((WebSettings) instance).setJavaScriptEnabled((Boolean) args.get(1));
                return null;
            case "WebSettings.setDomStorageEnabled":
                ((WebSettings) instance).setDomStorageEnabled((Boolean) args.get(1));
                return null;
            case "WebSettings.setUserAgentString":
                ((WebSettings) instance).setUserAgentString((String) args.get(1));
                return null;
            case "WebSettings.getUserAgentString":
                return ((WebSettings) instance).getUserAgentString();
            case "WebStorage.instance":
                tracker().addDartCreatedInstance(WebStorage.getInstance(), PigeonSetup.longArg(args, 0));
                return null;
            case "WebStorage.deleteAllData":
                ((WebStorage) instance).deleteAllData();
                return null;
            default:
                // Any name without a case throws here, so every name bound to this api needs a
                // matching case.
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    public DownloadListener newDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The listener sends itself, so the receiver can tell which Dart listener the
                // download belongs to; contentLength stays a long.
                registrar.send("DownloadListener.onDownloadStart", this, url, userAgent, contentDisposition, mimetype, contentLength);
            }
        };
    }

    public ViewClient newWebViewClient() {
        return new ViewClient(this);
    }

    /**
     * Stores a fixed answer that shouldOverrideUrlLoading returns on every later navigation until
     * it is set again.
     */
    public void setSynchronousReturnValueForShouldOverrideUrlLoading(ViewClient client, boolean value) {
        client.returnValue = value;
    }

    public PlainCodec.SslErrorType getPrimaryError(SslError error) {
        int primary = error.getPrimaryError();
        // Linear search: a match at index i gives the enum constant with ordinal i. For example,
        // SSL_EXPIRED sits at index 1 and maps to the constant with ordinal 1.
        for (int index = 0; index < SSL_ERRORS.length; index++) {
            if (SSL_ERRORS[index] == primary) {
                return PlainCodec.SslErrorType.values()[index];
            }
        }
        return PlainCodec.SslErrorType.UNKNOWN;
    }

    public boolean hasError(SslError error, PlainCodec.SslErrorType errorType) {
        // UNKNOWN has no entry in SSL_ERRORS, so it is rejected before its ordinal is used as an
        // index.
        if (errorType == PlainCodec.SslErrorType.UNKNOWN) {
            throw new IllegalArgumentException(errorType + " doesn't represent a native value.");
        }
        // This is the inverse of getPrimaryError: the ordinal picks the platform code to test.
        return error.hasError(SSL_ERRORS[errorType.ordinal()]);
    }

    /** A WebViewClient that tells Dart about the page; shouldOverrideUrlLoading answers returnValue. */
    public static final class ViewClient extends WebViewClient {
        /**
         * Kept only to reach the registrar for sending callbacks.
         */
        private final RegistrarApi api;
        /**
         * Starts as false, so until it is set, returning it lets the WebView load every URL
         * itself.
         */
        public boolean returnValue;

        ViewClient(RegistrarApi api) {
            this.api = api;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            api.registrar.send("WebViewClient.onPageStarted", this, view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            api.registrar.send("WebViewClient.onPageFinished", this, view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Dart is notified, but the boolean returned is the stored returnValue and does not
            // depend on any answer to this message.
            api.registrar.send("WebViewClient.urlLoading", this, view, request.getUrl().toString());
            return returnValue;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The handler is passed on unanswered; it is answered later through the
            // HttpAuthHandler cases of call.
            api.registrar.send("WebViewClient.onReceivedHttpAuthRequest", this, view, handler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // super is not called, so the SslErrorHandler is neither cancelled nor allowed to
            // proceed here.
            api.registrar.send("WebViewClient.onReceivedSslError", this, view, handler, error);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            // The ClientCertRequest is passed on as well; the ClientCertRequest cases of call can
            // cancel or ignore it later.
            api.registrar.send("WebViewClient.onReceivedClientCertRequest", this, view, request);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            api.registrar.send("WebViewClient.onFormResubmission", this, view, dontResend, resend);
        }
    }

    /** A WebChromeClient that hands the page's requests to Dart. */
    public static final class ChromeClient extends WebChromeClient {
        private final RegistrarApi api;

        ChromeClient(RegistrarApi api) {
            this.api = api;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // progress is widened to long before it is sent.
            api.registrar.send("WebChromeClient.onProgressChanged", this, view, (long) progress);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // The request is forwarded without being granted or denied here.
            api.registrar.send("WebChromeClient.onPermissionRequest", this, request);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            api.registrar.send("WebChromeClient.onGeolocationPermissionsShowPrompt", this, origin, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            api.registrar.send("WebChromeClient.onShowCustomView", this, view, callback);
        }

        @Override
        public void onHideCustomView() {
            api.registrar.send("WebChromeClient.onHideCustomView", this);
        }
    }
}
