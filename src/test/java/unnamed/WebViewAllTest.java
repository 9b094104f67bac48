package unnamed;

import static io.flutter.embedding.engine.DartPigeonCodec.ref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.brinerex.app.MainActivity;

import io.flutter.embedding.engine.DartPigeonCodec;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewAllTest {
    static final List<Object> NULL_REPLY = Collections.singletonList(null);
    private static final String CERTIFICATE = "MIIBbzCCARWgAwIBAgIUTgTyl/n57w1geMrKivR5/g51MuMwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAgFw0yNjEyMTYwNzEyMDdaGA8yMTI2MTEyMjA3MTIwN1owDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLDZ6opBYzyydpfVi3JNO4xbxaEBrUHXEMCYwx02KkZMletgJjBwwGJARQetTaNseiKAkGF6kxqD5te6DSvSIyijUzBRMB0GA1UdDgQWBBQumTpZfOS46VOonJ54LznSbK9KfTAfBgNVHSMEGDAWgBQumTpZfOS46VOonJ54LznSbK9KfTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQD1Hr9FRImZpdKnLtVSb2WiAvzjLViVoOlKVdqHbLGACgIgNGCF6tEAM0fCb4LVOMsMPgSeyRX+mEEZBbwyaos42cE=";

    private static final String WEBVIEW = "com.abandoft.webview_all/webview";
    private static final String RESOURCES = "com.abandoft.webview_all/resources";

    private AppHarness h;
    private MainActivity activity;

    @Before
    public void start() {
        h = new AppHarness();
        activity = h.activity;
    }

    /** Sends a pigeon message as Dart does; the holder gets the decoded reply ("none" without a handler). */
    static AtomicReference<Object> send(MainActivity activity, String method, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        activity.engine.send(PigeonSetup.PREFIX + method, DartPigeonCodec.INSTANCE.encodeMessage(args.length == 0 ? null : Arrays.asList(args)),
                bytes -> reply.set(bytes == null ? "none" : DartPigeonCodec.INSTANCE.decodeMessage(bytes)));
        AppHarness.idle();
        return reply;
    }

    static Object pigeon(MainActivity activity, String method, Object... args) {
        return send(activity, method, args).get();
    }

    static WeakReferenceTracker tracker(MainActivity activity) {
        return ((WebViewFactory) activity.registry.factories.get("com.abandoft.webview_all_android/webview")).tracker;
    }

    /** Table rows 1-9: WebView 1, settings 2, client 3, channel "Bridge" 4, a page loaded. */
    static PlatformWebView makePage(MainActivity activity) {
        assertEquals(NULL_REPLY, pigeon(activity, "PigeonInternalInstanceManager.clear"));
        assertEquals(NULL_REPLY, pigeon(activity, "WebView.pigeon_defaultConstructor", 1));
        assertEquals(NULL_REPLY, pigeon(activity, "WebView.settings", ref(1), 2));
        assertEquals(NULL_REPLY, pigeon(activity, "WebSettings.setJavaScriptEnabled", ref(2), true));
        assertEquals(NULL_REPLY, pigeon(activity, "WebViewClient.pigeon_defaultConstructor", 3));
        assertEquals(NULL_REPLY, pigeon(activity, "WebView.setWebViewClient", ref(1), ref(3)));
        assertEquals(NULL_REPLY, pigeon(activity, "JavaScriptChannel.pigeon_defaultConstructor", 4, "Bridge"));
        assertEquals(NULL_REPLY, pigeon(activity, "WebView.addJavaScriptChannel", ref(1), ref(4)));
        assertEquals(NULL_REPLY, pigeon(activity, "WebView.loadDataWithBaseUrl", ref(1), "https://example.com/", "<p>hi</p>", "text/html", null, null));
        return (PlatformWebView) tracker(activity).getInstance(1);
    }

    @Test
    public void pageIsMadeThroughTheChannels() {
        PlatformWebView view = makePage(activity);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).getWebViewClient() instanceof RegistrarApi.ViewClient);
        assertEquals("Bridge", ((JavaScriptChannel) shadowOf(view).getJavascriptInterface("Bridge")).name);
        assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void scriptAnswersAndChannelMessagesReachDart() {
        PlatformWebView view = makePage(activity);
        AtomicReference<Object> reply = send(activity, "WebView.evaluateJavascript", ref(1), "Bridge.postMessage('hi'); 1 + 1");
        assertNull(reply.get());
        assertEquals("Bridge.postMessage('hi'); 1 + 1", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Collections.singletonList("2"), reply.get());
        ((JavaScriptChannel) shadowOf(view).getJavascriptInterface("Bridge")).postMessage("hi");
        AppHarness.idle();
        assertTrue(h.received("<- " + PigeonSetup.PREFIX + "JavaScriptChannel.postMessage [{\"$ref\":4},\"hi\"]"));
    }

    @Test
    public void namedChannelsAnswer() throws Exception {
        PlatformWebView view = makePage(activity);
        pigeon(activity, "WebChromeClient.pigeon_defaultConstructor", 5);
        pigeon(activity, "WebView.setWebChromeClient", ref(1), ref(5));
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        WebViewClient client = shadowOf(view).getWebViewClient();
        List<String> done = new ArrayList<>();

        assertEquals(NULL_REPLY, pigeon(activity, "WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading", ref(3), true));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/away")));

        assertEquals(NULL_REPLY, pigeon(activity, "DownloadListener.pigeon_defaultConstructor", 6));
        assertEquals(NULL_REPLY, pigeon(activity, "WebView.setDownloadListener", ref(1), ref(6)));
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.com/f.zip", "ua", "attachment", "application/zip", 3);
        AppHarness.idle();
        assertTrue(h.received("<- " + PigeonSetup.PREFIX
                + "DownloadListener.onDownloadStart [{\"$ref\":6},\"https:\\/\\/example.com\\/f.zip\",\"ua\",\"attachment\",\"application\\/zip\",3]"));

        // Host-created objects get identifiers from 65536 on, in the order the page hands them over.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { done.add("grant " + resources[0]); }
            public void deny() { done.add("deny"); }
        });
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> done.add("geo " + origin + allow + retain));
        chrome.onShowCustomView(new View(activity), () -> done.add("hidden"));
        Handler target = new Handler(Looper.getMainLooper(), message -> done.add("message " + message.what));
        client.onFormResubmission(view, Message.obtain(target, 1), Message.obtain(target, 2));
        SslCertificate certificate = new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(CERTIFICATE, Base64.DEFAULT))));
        client.onReceivedSslError(view, new SslErrorHandler() {
            public void cancel() { done.add("cancel"); }
            public void proceed() { done.add("proceed"); }
        }, new SslError(SslError.SSL_EXPIRED, certificate, "https://example.com"));
        AppHarness.idle();
        assertTrue(h.received("<- " + PigeonSetup.PREFIX + "PermissionRequest.pigeon_newInstance [65536,[\""
                + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "\"]]"));

        assertEquals(NULL_REPLY, pigeon(activity, "PermissionRequest.grant", ref(65536), Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE)));
        assertEquals(NULL_REPLY, pigeon(activity, "PermissionRequest.deny", ref(65536)));
        assertEquals(NULL_REPLY, pigeon(activity, "GeolocationPermissionsCallback.invoke", ref(65537), "https://example.com", true, false));
        assertEquals(NULL_REPLY, pigeon(activity, "CustomViewCallback.onCustomViewHidden", ref(65539)));
        assertEquals(NULL_REPLY, pigeon(activity, "AndroidMessage.sendToTarget", ref(65541)));
        assertEquals(NULL_REPLY, pigeon(activity, "SslErrorHandler.cancel", ref(65542)));
        assertEquals(NULL_REPLY, pigeon(activity, "SslErrorHandler.proceed", ref(65542)));
        assertEquals(Collections.singletonList(PlainCodec.SslErrorType.EXPIRED), pigeon(activity, "SslError.getPrimaryError", ref(65543)));
        assertEquals(Collections.singletonList(true), pigeon(activity, "SslError.hasError", ref(65543), PlainCodec.SslErrorType.EXPIRED));
        assertEquals(Collections.singletonList(ref(65545)), pigeon(activity, "SslCertificate.getX509Certificate", ref(65544)));
        byte[] encoded = (byte[]) ((List<?>) pigeon(activity, "Certificate.getEncoded", ref(65545))).get(0);
        assertArrayEquals(Base64.decode(CERTIFICATE, Base64.DEFAULT), encoded);
        assertEquals(Collections.singletonList(false), pigeon(activity, "WebViewFeature.isFeatureSupported", "MULTI_PROCESS"));
        assertEquals(Arrays.asList("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "geo https://example.comtruefalse",
                "hidden", "message 2", "cancel", "proceed"), done);

        List<?> unknown = (List<?>) pigeon(activity, "SslErrorHandler.cancel", ref(99));
        assertEquals(3, unknown.size());
        assertEquals("NullPointerException", unknown.get(0));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void teardownSettlesCallbacksAndUnregisters() throws Exception {
        PlatformWebView view = makePage(activity);
        WeakReferenceTracker tracker = tracker(activity);
        PlatformWebView jsEngine = (PlatformWebView) tracker.getInstance(((Number) h.call(RESOURCES, "create", null)).longValue());
        assertTrue(jsEngine.isJsEngine);
        assertNull(h.call(WEBVIEW, "saveState", AppHarness.args("webView", 1)));
        AtomicReference<Object> archive = h.send(WEBVIEW, "saveWebArchive", AppHarness.args("webView", 1, "path", "/tmp/page.mht"));
        // The snapshot is taken on the next main-loop turn, which this test does not let come.
        AtomicReference<Object> snapshot = h.send(WEBVIEW, "takeSnapshot", AppHarness.args("webView", 1));
        assertSame(AppHarness.WAITING, archive.get());
        assertSame(AppHarness.WAITING, snapshot.get());
        assertTrue(WebViewHandler.handlersByWebView.containsKey(view));

        h.controller.pause().stop().destroy();
        assertEquals("archive_cancelled", ((CodedError) archive.get()).code);
        assertNull(snapshot.get());
        assertFalse(WebViewHandler.handlersByWebView.containsKey(view));
        assertTrue(shadowOf(jsEngine).wasDestroyCalled());
        assertFalse(shadowOf(view).wasDestroyCalled());
        assertTrue(tracker.closed);
        assertEquals("none", pigeon(activity, "WebView.loadUrl", ref(1), "https://example.com/", Collections.emptyMap()));
        assertEquals("none", pigeon(activity, "SslError.hasError", ref(1), PlainCodec.SslErrorType.EXPIRED));
        assertEquals("notImplemented", h.send(WEBVIEW, "saveState", AppHarness.args("webView", 1)).get());
        assertEquals("notImplemented", h.send(RESOURCES, "create", null).get());
    }

    @Test
    public void codecFailsOnUnknownInstances() {
        ApiCodec codec = new ActivityBinding(activity.messenger, activity, null).codec();
        assertNull(codec.decodeMessage(DartPigeonCodec.INSTANCE.encodeMessage(ref(8))));
        try {
            codec.encodeMessage(new Object());
            throw new AssertionError("an object Dart cannot know was written");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unsupported value: "));
        }
    }
}
