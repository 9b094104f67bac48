/*
 * Answers the web-view method channel. Each call carries a numeric identifier that is looked up in
 * the instance manager, and the matching WebView is then archived, snapshotted, or has its state
 * saved or restored. Archive jobs pass through a queue and a one-job slot, so only one
 * saveWebArchive runs at a time, and a path already in archiveTargets is refused. Saved states are
 * keyed by a random per-view key held in a static weak map, and handlersByWebView records which
 * handler last served each view.
 */
package unnamed;

import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The plugin's own channel, com.abandoft.webview_all/webview. Each call names a web view by its
 * pigeon identifier ("webView"): saveWebArchive {path} saves one archive at a time, takeSnapshot
 * answers the view's PNG after the next main-loop turn, saveState and restoreState keep the view's
 * state while the engine is attached.
 */
public final class WebViewHandler implements CallHandler {
    /** Which handler owns each web view; shared by the engines. */
    public static final WeakHashMap<WebView, WebViewHandler> handlersByWebView = new WeakHashMap<>();
    /**
     * Weak keys let a view and its generated key be dropped once nothing else holds the view.
     */
    private static final WeakHashMap<WebView, String> keys = new WeakHashMap<>();

    public final ArchiveSlot archiveSlot = new ArchiveSlot();
    public final HashMap<String, ArchiveCallback> pendingArchives = new HashMap<>();
    public final ArrayDeque<ArchiveCallback> archiveQueue = new ArrayDeque<>();
    public final HashSet<String> archiveTargets = new HashSet<>();
    public final HashMap<String, SnapshotCallback> snapshotCallbacks = new HashMap<>();
    public final HashMap<String, WebViewState> states = new HashMap<>();
    public final NamedChannel channel;
    private final ActivityBinding registrar;

    /** The archive job in flight. */
    public static final class ArchiveSlot {
        public Object inFlight;
    }

    public WebViewHandler(ActivityBinding registrar, Messenger messenger) {
        this.registrar = registrar;
        this.channel = new NamedChannel(messenger, "com.abandoft.webview_all/webview");
        channel.setHandler(this);
    }

    /**
     * Generates a random UUID the first time a view is seen and returns the same one afterwards,
     * so saveState and restoreState on one view meet at the same entry in states.
     */
    public static String keyOf(WebView view) {
        String key = keys.get(view);
        if (key == null) {
            key = UUID.randomUUID().toString();
            keys.put(view, key);
        }
        return key;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        Object identifier = call.getValue("webView");
        // The identifier is read as any Number, so both int and long encodings resolve. A missing
        // identifier skips the lookup and ends in the unknown_web_view error.
        Object instance = identifier == null ? null
                : ((WeakReferenceTracker) registrar.instanceManager).getInstance(((Number) identifier).longValue());
        if (!(instance instanceof WebView)) {
            result.error("unknown_web_view", "No web view has the identifier " + identifier + ".", null);
            return;
        }
        WebView view = (WebView) instance;
        // Each call registers this handler as the view's owner, replacing whichever handler was
        // recorded before.
        handlersByWebView.put(view, this);
        switch ((String) call.channel) {
            case "saveWebArchive":
                String path = (String) call.getValue("path");
                // Set.add returns false for a path that is already present, so a second archive to
                // the same path is refused before any job is queued.
                if (!archiveTargets.add(path)) {
                    result.error("archive_busy", "An archive is already being saved to " + path + ".", null);
                    return;
                }
                ArchiveCallback archive = new ArchiveCallback(this, view, path, result);
                pendingArchives.put(archive.id, archive);
                archiveQueue.add(archive);
                startNextArchive();
                return;
            case "takeSnapshot":
                SnapshotCallback snapshot = new SnapshotCallback(this, view, result);
                snapshotCallbacks.put(snapshot.id, snapshot);
                // Posting to the main executor delays the snapshot until after the current
                // main-loop turn.
                TaskExecutors.mainThread.execute(snapshot);
                return;
            case "saveState":
                Bundle bundle = new Bundle();
                view.saveState(bundle);
                states.put(keyOf(view), new WebViewState(view, bundle));
                result.success(null);
                return;
            case "restoreState":
                WebViewState state = states.get(keyOf(view));
                // Answers true only when a state was saved for this view and the platform
                // restoreState returned a non-null list.
                result.success(state != null && view.restoreState(state.state) != null);
                return;
            default:
                result.notImplemented();
        }
    }

    void startNextArchive() {
        // While a job sits in the slot, later jobs stay in the queue and this returns without
        // doing anything.
        if (archiveSlot.inFlight != null || archiveQueue.isEmpty()) {
            return;
        }
        ArchiveCallback next = archiveQueue.poll();
        archiveSlot.inFlight = next;
        next.view.saveWebArchive(next.path, false, next);
    }
}
