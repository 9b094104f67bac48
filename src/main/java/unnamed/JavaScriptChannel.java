package unnamed;

import android.webkit.JavascriptInterface;

/** The object a page reaches as window[name]: each postMessage goes to Dart. */
public final class JavaScriptChannel {
    public final String name;
    private final RegistrarApi api;

    public JavaScriptChannel(String name, RegistrarApi api) {
        this.name = name;
        this.api = api;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        api.registrar.send("JavaScriptChannel.postMessage", this, message);
    }
}
