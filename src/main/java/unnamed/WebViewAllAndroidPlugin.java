/*
 * A Flutter plugin that exposes Android WebView APIs to Dart over many named message channels and
 * a platform-view factory. onAttachedToEngine builds one ActivityBinding from the engine binding's
 * messenger, context and assets. It then registers the factory, installs a handler on each
 * channel, and finally creates the web view and platform view handlers. onDetachedFromEngine
 * undoes all of this, failing or answering outstanding callbacks first. webViewHandler,
 * platformViewHandler and apiManager are shared by every callback, and a null field means that
 * part has been torn down.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * onAttachedToEngine registers the view factory and every channel handler; onDetachedFromEngine
 * removes them again. The activity callbacks switch apiManager's context between the binding's
 * context and the bound Activity.
 */
public class WebViewAllAndroidPlugin implements FlutterPlugin, ActivityAware {
    /**
     * Handles web view state, archives and snapshots. It is set at the end of onAttachedToEngine
     * and set to null once its teardown finishes.
     */
    public WebViewHandler webViewHandler;
    public PlatformChannelHandler platformViewHandler;
    /**
     * Shared by every registered handler. Its target is the messenger used for all registrations,
     * its instanceManager is the weak reference tracker, and its context follows the Activity
     * lifecycle.
     */
    public ActivityBinding apiManager;
    /**
     * Kept so the activity callbacks can fall back to its context. onDetachedFromEngine does not
     * clear it.
     */
    public NamedChannel binding;

    @Override
    public final void onAttachedToEngine(NamedChannel binding) {
        this.binding = binding;
        Messenger messenger;
        Context context;
        // The messenger and context come from the binding through casts. The assets reach
        // AssetLoader twice: as an AssetManager from the context and as the binding's assets
        // field.
        ActivityBinding registrar = this.apiManager = new ActivityBinding(messenger = (Messenger) binding.messenger,
                context = (Context) binding.context,
                new AssetLoader(context.getAssets(), (CallbackHolder) binding.assets));
        ViewFactoryRegistry registry = (ViewFactoryRegistry) binding.registry;
        // The factory gets the same instance manager that the channel handlers below receive
        // through api.
        WebViewFactory factory = new WebViewFactory((WeakReferenceTracker) registrar.instanceManager);
        HashMap factories = registry.factories;
        // If the view type name is already registered, the existing factory is kept and this one
        // is discarded.
        if (!factories.containsKey("com.abandoft.webview_all_android/webview")) {
            factories.put("com.abandoft.webview_all_android/webview", factory);
        }

        // Each channel name set up from here on must be cleared again in onDetachedFromEngine.
        // Otherwise a handler that still holds api stays on the messenger after detach.
        ActivityBinding api = this.apiManager;
        // Every registration below uses api.target, which is the same messenger
        // onDetachedFromEngine reads to remove them.
        Messenger apiMessenger = (Messenger) api.target;
        PigeonSetup.setUpTracker(apiMessenger, (WeakReferenceTracker) api.instanceManager);
        PigeonSetup.setUpApi(apiMessenger, new RegistrarApi(api, 1));
        PigeonBindings.setUpApi(apiMessenger, new ProxyWebViewApi(api));
        PigeonRegistration.setUpApi(apiMessenger, new RegistrarApi(api, 11));

        // The ApiChannel objects are not kept. Detach reaches each registration again only through
        // its channel name string.
        RegistrarApi javaScriptChannelApi = new RegistrarApi(api, 5);
        ApiCodec javaScriptChannelCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.JavaScriptChannel.pigeon_defaultConstructor",
                javaScriptChannelCodec).setHandler(new ChannelHandler(15, javaScriptChannelApi));

        // Both WebViewClient channels share one api object and one codec.
        RegistrarApi webViewClientApi = new RegistrarApi(api, 13);
        ApiCodec webViewClientCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.WebViewClient.pigeon_defaultConstructor",
                webViewClientCodec).setHandler(new ClientChannelHandler(1, webViewClientApi));
        new ApiChannel(apiMessenger,
                "com.abandoft.pigeon.webview_all_android.WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading",
                webViewClientCodec).setHandler(new ReplyHandler(22, webViewClientApi));

        RegistrarApi downloadListenerApi = new RegistrarApi(api, 2);
        ApiCodec downloadListenerCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.DownloadListener.pigeon_defaultConstructor",
                downloadListenerCodec).setHandler(new ChannelHandler(10, downloadListenerApi));

        PigeonSetup.setUpAuxiliaryApi(apiMessenger, new RegistrarApi(api, 9));
        PigeonRegistration.setUpAuxiliaryApi(apiMessenger, new RegistrarApi(api, 3));
        RuntimeSupport.setUpApi(apiMessenger, new RegistrarApi(api, 12));

        // DefaultApi is built without api, so the PermissionRequest,
        // GeolocationPermissionsCallback, AndroidMessage, SslErrorHandler and WebViewFeature
        // handlers get no reference to apiManager through it.
        DefaultApi permissionRequestApi = new DefaultApi(8);
        ApiCodec permissionRequestCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.PermissionRequest.grant",
                permissionRequestCodec).setHandler(new ApiMessageHandler(24, permissionRequestApi));
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.PermissionRequest.deny",
                permissionRequestCodec).setHandler(new ApiMessageHandler(25, permissionRequestApi));

        // Here a StandardCodec instance is the api object handed to the handler, alongside the
        // codec from api.codec().
        StandardCodec customViewCallbackApi = new StandardCodec(21);
        ApiCodec customViewCallbackCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.CustomViewCallback.onCustomViewHidden",
                customViewCallbackCodec).setHandler(new ApiMessageHandler(20, customViewCallbackApi));

        PigeonHooks.setUpApi(apiMessenger, new RegistrarApi(api, 8));

        DefaultApi geolocationApi = new DefaultApi(1);
        ApiCodec geolocationCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.GeolocationPermissionsCallback.invoke",
                geolocationCodec).setHandler(new ApiMessageHandler(22, geolocationApi));

        PigeonUtils.setUpApi(apiMessenger, new RegistrarApi(api, 4));

        DefaultApi androidMessageApi = new DefaultApi(3);
        ApiCodec androidMessageCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.AndroidMessage.sendToTarget",
                androidMessageCodec).setHandler(new ApiMessageHandler(18, androidMessageApi));

        PigeonHooks.setUpAuxiliaryApi(apiMessenger, new RegistrarApi(api, 0));

        DefaultApi sslErrorHandlerApi = new DefaultApi(15);
        ApiCodec sslErrorHandlerCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslErrorHandler.cancel",
                sslErrorHandlerCodec).setHandler(new ApiMessageHandler(27, sslErrorHandlerApi));
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslErrorHandler.proceed",
                sslErrorHandlerCodec).setHandler(new ApiMessageHandler(28, sslErrorHandlerApi));

        // getPrimaryError and hasError share one api object but use different handler classes.
        RegistrarApi sslErrorApi = new RegistrarApi(api, 7);
        ApiCodec sslErrorCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslError.getPrimaryError",
                sslErrorCodec).setHandler(new ApiMessageHandler(26, sslErrorApi));
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslError.hasError",
                sslErrorCodec).setHandler(new ChannelHandler(21, sslErrorApi));

        PigeonBindings.setUpAuxiliaryApi(apiMessenger, new RegistrarApi(api, 6));
        RuntimeSupport.setUpAuxiliaryApi(apiMessenger, new ProxyHandler(api, 0));

        StandardCodec certificateApi = new StandardCodec(19);
        ApiCodec certificateCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.Certificate.getEncoded",
                certificateCodec).setHandler(new ApiMessageHandler(19, certificateApi));

        PigeonUtils.setUpAuxiliaryApi(apiMessenger, new RegistrarApi(api, 10));

        DefaultApi webViewFeatureApi = new DefaultApi(19);
        ApiCodec webViewFeatureCodec = api.codec();
        new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.WebViewFeature.isFeatureSupported",
                webViewFeatureCodec).setHandler(new ReplyHandler(23, webViewFeatureApi));

        // These are built only after all channels are set up. onDetachedFromEngine treats null
        // fields as already torn down.
        this.webViewHandler = new WebViewHandler(this.apiManager, messenger);
        // Both handlers get apiManager and the binding's messenger, not api.target.
        this.platformViewHandler = new PlatformChannelHandler(this.apiManager, messenger);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // Like the two callbacks below it, this reads apiManager and binding without a null check.
        // It therefore needs onAttachedToEngine to have run first.
        apiManager.context = (Context) binding.context;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityBinding activityPluginBinding) {
        // The bound activity becomes apiManager.context until the next activity callback replaces
        // it.
        apiManager.context = (Activity) activityPluginBinding.activity;
    }

    @Override
    public final void onDetachedFromActivity() {
        // Same fallback as onDetachedFromActivityForConfigChanges: the binding's context
        // replaces the Activity.
        apiManager.context = (Context) binding.context;
    }

    @Override
    public final void onAttachedToActivity(ActivityBinding activityPluginBinding) {
        // The null check lets this run even after onDetachedFromEngine has cleared apiManager.
        ActivityBinding manager = this.apiManager;
        if (manager != null) {
            manager.context = (Activity) activityPluginBinding.activity;
        }
    }

    @Override
    public final void onDetachedFromEngine(NamedChannel binding) {
        // Teardown runs in three blocks: the web view handler, the platform view handler, then the
        // channels. Each block checks its own field, so a second call skips the parts already
        // finished.
        WebViewHandler handler = this.webViewHandler;
        if (handler != null) {
            // handlersByWebView is static and holds entries from every handler, not just this one.
            WeakHashMap handlers = WebViewHandler.handlersByWebView;
            // The in-flight archive slot is cleared before the pending archive callbacks are
            // failed.
            handler.archiveSlot.inFlight = null;
            // The values are copied into a list first, so the loop does not iterate the map while
            // callbacks run.
            ArrayList archives = new ArrayList<>(handler.pendingArchives.values());
            int archiveCount = archives.size();

            for (int index = 0; index < archiveCount; ++index) {
                Object archive = archives.get(index);
                ArchiveCallback callback = (ArchiveCallback) archive;
                // Every pending archive callback gets the error code archive_cancelled with a
                // detach message.
                callback.fail("archive_cancelled", "The Flutter engine was detached.");
            }

            handler.archiveQueue.clear();
            handler.archiveTargets.clear();
            ArrayList snapshots = new ArrayList<>(handler.snapshotCallbacks.values());
            int snapshotCount = snapshots.size();

            for (int index = 0; index < snapshotCount; ++index) {
                Object snapshot = snapshots.get(index);
                SnapshotCallback callback = (SnapshotCallback) snapshot;
                // Outstanding snapshot requests are answered with null instead of being left
                // waiting.
                callback.deliver(null);
            }

            // Forget only the web views that this handler owns.
            ArrayList views = new ArrayList<>(handlers.keySet());
            int viewCount = views.size();

            for (int index = 0; index < viewCount; ++index) {
                Object item = views.get(index);
                WebView view = (WebView) item;
                // For example, with entries A mapped to this handler and B mapped to another, only
                // A is removed.
                if (handlers.get(view) == handler) {
                    handlers.remove(view);
                }
            }

            // The channel handler is removed only after the state maps are emptied.
            handler.states.clear();
            handler.channel.setHandler(null);
            this.webViewHandler = null;
        }

        PlatformChannelHandler viewHandler = this.platformViewHandler;
        // Here the channel handler is removed first, before the managed views are disposed and the
        // weak map is cleared.
        if (viewHandler != null) {
            ((NamedChannel) viewHandler.channel).setHandler(null);
            WeakHashMap webViews = (WeakHashMap) viewHandler.state;
            for (ManagedView view : (Collection<ManagedView>) webViews.values()) {
                view.dispose();
            }

            webViews.clear();
            this.platformViewHandler = null;
        }

        ActivityBinding api = this.apiManager;
        if (api != null) {
            Messenger apiMessenger = (Messenger) api.target;
            // Mirrors the set-up in onAttachedToEngine. A null handler removes the registration
            // for each name.
            PigeonSetup.setUpTracker(apiMessenger, null);
            PigeonSetup.setUpApi(apiMessenger, null);
            PigeonBindings.setUpApi(apiMessenger, null);
            PigeonRegistration.setUpApi(apiMessenger, null);

            // Only the name identifies the registration to remove, so each channel is rebuilt with
            // a new PlainCodec instead of api.codec().
            PlainCodec javaScriptChannelCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.JavaScriptChannel.pigeon_defaultConstructor",
                    javaScriptChannelCodec).setHandler(null);

            PlainCodec webViewClientCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.WebViewClient.pigeon_defaultConstructor",
                    webViewClientCodec).setHandler(null);
            new ApiChannel(apiMessenger,
                    "com.abandoft.pigeon.webview_all_android.WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading",
                    webViewClientCodec).setHandler(null);

            PlainCodec downloadListenerCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.DownloadListener.pigeon_defaultConstructor",
                    downloadListenerCodec).setHandler(null);

            PigeonSetup.setUpAuxiliaryApi(apiMessenger, null);
            PigeonRegistration.setUpAuxiliaryApi(apiMessenger, null);
            RuntimeSupport.setUpApi(apiMessenger, null);

            PlainCodec permissionRequestCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.PermissionRequest.grant",
                    permissionRequestCodec).setHandler(null);
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.PermissionRequest.deny",
                    permissionRequestCodec).setHandler(null);

            PlainCodec customViewCallbackCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.CustomViewCallback.onCustomViewHidden",
                    customViewCallbackCodec).setHandler(null);

            PigeonHooks.setUpApi(apiMessenger, null);

            PlainCodec geolocationCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.GeolocationPermissionsCallback.invoke",
                    geolocationCodec).setHandler(null);

            PigeonUtils.setUpApi(apiMessenger, null);

            PlainCodec androidMessageCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.AndroidMessage.sendToTarget",
                    androidMessageCodec).setHandler(null);

            PigeonHooks.setUpAuxiliaryApi(apiMessenger, null);

            PlainCodec sslErrorHandlerCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslErrorHandler.cancel",
                    sslErrorHandlerCodec).setHandler(null);
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslErrorHandler.proceed",
                    sslErrorHandlerCodec).setHandler(null);

            PlainCodec sslErrorCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslError.getPrimaryError",
                    sslErrorCodec).setHandler(null);
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.SslError.hasError",
                    sslErrorCodec).setHandler(null);

            PigeonBindings.setUpAuxiliaryApi(apiMessenger, null);
            RuntimeSupport.setUpAuxiliaryApi(apiMessenger, null);

            PlainCodec certificateCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.Certificate.getEncoded",
                    certificateCodec).setHandler(null);

            PigeonUtils.setUpAuxiliaryApi(apiMessenger, null);

            PlainCodec webViewFeatureCodec = new PlainCodec();
            new ApiChannel(apiMessenger, "com.abandoft.pigeon.webview_all_android.WebViewFeature.isFeatureSupported",
                    webViewFeatureCodec).setHandler(null);

            // The tracker's pending cleanupTask is removed from its handler and closed is set,
            // both before apiManager is dropped.
            WeakReferenceTracker tracker = (WeakReferenceTracker) this.apiManager.instanceManager;
            tracker.handler.removeCallbacks(tracker.cleanupTask);
            tracker.closed = true;
            // With apiManager null, onAttachedToActivity skips its update, and a later
            // onDetachedFromEngine skips this block.
            this.apiManager = null;
        }
    }
}
