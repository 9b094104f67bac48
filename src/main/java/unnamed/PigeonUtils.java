/*
 * Binds HttpAuthHandler channels and the WebSettingsCompat payment-request channel to a
 * RegistrarApi with its registrar's codec. A null api unregisters them.
 */
package unnamed;

public final class PigeonUtils {
    private PigeonUtils() {
    }

    public static void setUpApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api,
                "HttpAuthHandler.useHttpAuthUsernamePassword", "HttpAuthHandler.cancel", "HttpAuthHandler.proceed");
    }

    public static void setUpAuxiliaryApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api,
                "WebSettingsCompat.setPaymentRequestEnabled");
    }
}
