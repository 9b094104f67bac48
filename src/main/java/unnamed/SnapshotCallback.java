/*
 * Captures a WebView as PNG bytes for a pending method call and answers that call at most once,
 * removing its entry from the handler's snapshotCallbacks by its random id.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/** A takeSnapshot call: run on the main loop, it draws the view into a PNG; answered once. */
public final class SnapshotCallback implements Runnable {
    public final String id = UUID.randomUUID().toString();
    private final WebViewHandler handler;
    private final WebView view;
    private MethodResult result;

    public SnapshotCallback(WebViewHandler handler, WebView view, MethodResult result) {
        this.handler = handler;
        this.view = view;
        this.result = result;
    }

    @Override
    public void run() {
        if (result == null) {
            return;
        }
        // A view not yet laid out has zero width or height, which createBitmap rejects, so each
        // side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        deliver(png.toByteArray());
    }

    public void deliver(byte[] png) {
        MethodResult pending = result;
        // Clearing result before answering makes any later deliver or run do nothing.
        result = null;
        if (pending != null) {
            handler.snapshotCallbacks.remove(id);
            pending.success(png);
        }
    }
}
