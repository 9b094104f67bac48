/*
 * Ties one pending saveWebArchive reply to the handler's archive bookkeeping. The WebView reports
 * the saved path, or null on failure, through onReceiveValue, and fail lets other code end the
 * call with an error code. Both go through finish, which takes the result only once and removes
 * this archive's id and path entries from the handler. If this archive was the one in flight,
 * finish starts the next archive. Later calls find no result and send nothing.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.UUID;

/** A saveWebArchive call waiting for its WebView; answered once, then the next archive starts. */
public final class ArchiveCallback implements ValueCallback<String> {
    /**
     * A random id keys this call in the handler's pending archives.
     */
    public final String id = UUID.randomUUID().toString();
    public final WebView view;
    public final String path;
    private final WebViewHandler handler;
    private MethodResult result;

    public ArchiveCallback(WebViewHandler handler, WebView view, String path, MethodResult result) {
        this.handler = handler;
        this.view = view;
        this.path = path;
        this.result = result;
    }

    @Override
    public void onReceiveValue(String saved) {
        // A null value from the WebView becomes an archive_failed error naming the path.
        if (saved == null) {
            fail("archive_failed", "The web archive could not be saved to " + path + ".");
            return;
        }
        MethodResult pending = finish();
        if (pending != null) {
            pending.success(saved);
        }
    }

    public void fail(String code, String message) {
        MethodResult pending = finish();
        if (pending != null) {
            pending.error(code, message, null);
        }
    }

    private MethodResult finish() {
        MethodResult pending = result;
        // The result is cleared first, so a second answer or a late fail sees null and does
        // nothing.
        result = null;
        if (pending != null) {
            handler.pendingArchives.remove(id);
            handler.archiveTargets.remove(path);
            // Only the in-flight archive advances the queue. Ending a queued one early leaves the
            // running archive alone.
            if (handler.archiveSlot.inFlight == this) {
                handler.archiveSlot.inFlight = null;
                handler.startNextArchive();
            }
        }
        return pending;
    }
}
