/*
 * Binds WebSettings channels and FlutterAssetManager channels to a RegistrarApi, using the
 * registrar's codec. Calling either method again with a null api unregisters that method's
 * channels.
 */
package unnamed;

public final class PigeonRegistration {
    private PigeonRegistration() {
    }

    /**
     * Both getter and setter channels go to the same api. Whether a channel answers with a value
     * or with null depends on RegistrarApi.call.
     */
    public static void setUpApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "WebSettings.setJavaScriptEnabled",
                "WebSettings.setDomStorageEnabled", "WebSettings.setUserAgentString", "WebSettings.getUserAgentString");
    }

    public static void setUpAuxiliaryApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "FlutterAssetManager.instance",
                "FlutterAssetManager.list", "FlutterAssetManager.getAssetFilePathByName");
    }
}
