/*
 * Binds View scrolling and scroll-bar channels, plus the two ClientCertRequest answers, to a
 * RegistrarApi. Each channel uses the codec of that api's registrar.
 */
package unnamed;

public final class PigeonHooks {
    private PigeonHooks() {
    }

    public static void setUpApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "View.scrollTo", "View.scrollBy",
                "View.setVerticalScrollBarEnabled", "View.setHorizontalScrollBarEnabled");
    }

    public static void setUpAuxiliaryApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "ClientCertRequest.cancel",
                "ClientCertRequest.ignore");
    }
}
