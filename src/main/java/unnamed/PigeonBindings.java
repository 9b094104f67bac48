/*
 * Exposes two setup calls that bind WebView and SslCertificateDName pigeon channels through
 * PigeonSetup.bind. Each call takes its codec from the api's registrar. A null api passes a null
 * codec and a null api, which unregisters the same channels.
 */
package unnamed;

public final class PigeonBindings {
    private PigeonBindings() {
    }

    /**
     * Routes ten channels to a ProxyWebViewApi. Its call answers evaluateJavascript later and
     * answers every other method at once.
     */
    public static void setUpApi(Messenger messenger, ProxyWebViewApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "WebView.pigeon_defaultConstructor",
                "WebView.settings", "WebView.loadUrl", "WebView.loadDataWithBaseUrl", "WebView.evaluateJavascript",
                "WebView.setWebViewClient", "WebView.setWebChromeClient", "WebView.setDownloadListener",
                "WebView.addJavaScriptChannel", "WebView.destroy");
    }

    /**
     * Routes the four SslCertificateDName getters to a RegistrarApi.
     */
    public static void setUpAuxiliaryApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "SslCertificateDName.getCName",
                "SslCertificateDName.getDName", "SslCertificateDName.getOName", "SslCertificateDName.getUName");
    }
}
