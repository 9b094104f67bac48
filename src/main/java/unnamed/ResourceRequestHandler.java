package unnamed;

import java.util.WeakHashMap;

/**
 * Role 1 serves com.abandoft.webview_all/resources: JavaScript engines, headless web views the
 * host owns. "create" makes one, announces it to Dart as a pigeon WebView and answers its
 * identifier; "dispose" {webView} destroys one. The owner's state maps each engine to itself.
 */
public final class ResourceRequestHandler implements CallHandler {
    private final PlatformChannelHandler owner;
    private final ActivityBinding registrar;

    public ResourceRequestHandler(PlatformChannelHandler owner, ActivityBinding registrar, Messenger messenger, int type) {
        this.owner = owner;
        this.registrar = registrar;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        WeakHashMap<Object, ManagedView> engines = (WeakHashMap<Object, ManagedView>) owner.state;
        switch ((String) call.channel) {
            case "create":
                PlatformWebView engine = new PlatformWebView(registrar.context);
                engine.isJsEngine = true;
                engine.getSettings().setJavaScriptEnabled(true);
                engines.put(engine, engine);
                result.success(registrar.codec().newInstance(engine));
                return;
            case "dispose":
                Object identifier = call.getValue("webView");
                ManagedView view = identifier == null ? null : engines.remove(
                        ((WeakReferenceTracker) registrar.instanceManager).getInstance(((Number) identifier).longValue()));
                if (view != null) {
                    view.dispose();
                }
                result.success(view != null);
                return;
            default:
                result.notImplemented();
        }
    }
}
