/*
 * Carries out the WebView pigeon methods for Dart. Views and their settings are registered in the
 * instance manager under identifiers that Dart supplies. Apart from the constructor, every method
 * takes the target view as its first argument. Most methods return null for an immediate [null]
 * reply, while evaluateJavascript returns the reply handler and answers later.
 */
package unnamed;

import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The pigeon WebView API: the web views Dart makes, shown through WebViewFactory. */
public final class ProxyWebViewApi {
    public final ActivityBinding registrar;

    public ProxyWebViewApi(ActivityBinding registrar) {
        this.registrar = registrar;
    }

    Object call(String method, List<Object> args, PlatformReplyHandler reply) {
        // The instance manager gives Dart's identifiers a link to native objects, both for those
        // created here and for the views passed in as arguments.
        WeakReferenceTracker tracker = (WeakReferenceTracker) registrar.instanceManager;
        if (method.equals("WebView.pigeon_defaultConstructor")) {
            // The constructor's only argument is the new view's identifier. The plain client keeps
            // navigation inside the view.
            PlatformWebView view = new PlatformWebView(registrar.context);
            view.setWebViewClient(new WebViewClient());
            tracker.addDartCreatedInstance(view, PigeonSetup.longArg(args, 0));
            return null;
        }
        WebView view = (WebView) args.get(0);
        switch (method) {
            case "WebView.settings":
                // The view's WebSettings is registered under the identifier Dart passes as the
                // second argument.
                tracker.addDartCreatedInstance(view.getSettings(), PigeonSetup.longArg(args, 1));
                break;
            case "WebView.loadUrl":
                view.loadUrl((String) args.get(1), (Map<String, String>) args.get(2));
                break;
            case "WebView.loadDataWithBaseUrl":
                // The arguments are passed in Android's order: base URL, data, MIME type, encoding
                // and history URL.
                view.loadDataWithBaseURL((String) args.get(1), (String) args.get(2), (String) args.get(3),
                        (String) args.get(4), (String) args.get(5));
                break;
            case "WebView.evaluateJavascript":
                // The callback replies [value] once the script finishes. Returning reply stops
                // answer from sending an immediate reply.
                view.evaluateJavascript((String) args.get(1), value -> reply.handleReply(Collections.singletonList(value)));
                return reply;
            case "WebView.setWebViewClient":
                // A null client puts back a plain one, so the page stays inside this WebView.
                view.setWebViewClient(args.get(1) == null ? new WebViewClient() : (WebViewClient) args.get(1));
                break;
            case "WebView.setWebChromeClient":
                view.setWebChromeClient((WebChromeClient) args.get(1));
                break;
            case "WebView.setDownloadListener":
                view.setDownloadListener((DownloadListener) args.get(1));
                break;
            case "WebView.addJavaScriptChannel":
                JavaScriptChannel channel = (JavaScriptChannel) args.get(1);
                // The channel is exposed to page scripts under its own name.
                view.addJavascriptInterface(channel, channel.name);
                break;
            default: // WebView.destroy
                // Any method not named above destroys the view.
                view.destroy();
        }
        return null;
    }
}
