package unnamed;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView that can be shown as a platform view. One that Dart made is destroyed by Dart; a
 * JavaScript engine (isJsEngine, never shown) belongs to the host, which destroys it on dispose.
 */
public final class PlatformWebView extends WebView implements ManagedView {
    public boolean isJsEngine;

    public PlatformWebView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void dispose() {
        if (isJsEngine) {
            destroy();
        }
    }
}
