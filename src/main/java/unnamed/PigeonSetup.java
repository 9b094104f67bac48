/*
 * Every pigeon host channel is created here, and each incoming message is turned into a reply.
 * bind makes one channel per method name and dispatches by the runtime type of api. answer runs
 * the call and replies once with [result] or with an error, unless the callee has taken over the
 * reply. The instance-manager channels need no registrar and use the shared companion codec
 * instead.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Registers pigeon host APIs: one ApiChannel per method, named PREFIX + "Api.method". A message is
 * the argument list; the reply is [result], or [code, message, details] for an error.
 */
public final class PigeonSetup {
    /**
     * Each channel name is this prefix followed by the method string, for example PREFIX +
     * "CookieManager.setCookie".
     */
    public static final String PREFIX = "com.abandoft.pigeon.webview_all_android.";

    private PigeonSetup() {
    }

    /**
     * Both channels reach instanceManager, which picks the action by the method's suffix.
     */
    public static void setUpTracker(Messenger messenger, WeakReferenceTracker tracker) {
        bind(messenger, PigeonPlatformHolder.companion.codec, tracker,
                "PigeonInternalInstanceManager.removeStrongReference", "PigeonInternalInstanceManager.clear");
    }

    public static void setUpApi(Messenger messenger, RegistrarApi api) {
        bind(messenger, api == null ? null : api.registrar.codec(), api, "CookieManager.instance", "CookieManager.setCookie",
                "CookieManager.removeAllCookies", "CookieManager.setAcceptThirdPartyCookies");
    }

    public static void setUpAuxiliaryApi(Messenger messenger, RegistrarApi api) {
        bind(messenger, api == null ? null : api.registrar.codec(), api, "WebChromeClient.pigeon_defaultConstructor");
    }

    /** With a null api the channels are unregistered. */
    static void bind(Messenger messenger, ValueCodec codec, Object api, String... methods) {
        for (String method : methods) {
            // A new ApiChannel is made for each name, so calling bind again replaces the handler,
            // or clears it when api is null.
            new ApiChannel(messenger, PREFIX + method, codec).setHandler(api == null ? null : (message, reply) -> answer(reply, () -> {
                List<Object> args = (List<Object>) message;
                // The RegistrarApi and ProxyWebViewApi branches get the reply handler so they can
                // answer later. Any api that matches no listed type is cast to
                // WeakReferenceTracker.
                return api instanceof RegistrarApi ? ((RegistrarApi) api).call(method, args, reply)
                        : api instanceof ProxyWebViewApi ? ((ProxyWebViewApi) api).call(method, args, reply)
                        : api instanceof ProxyHandler ? ((ProxyHandler) api).call(method, args)
                        : instanceManager((WeakReferenceTracker) api, method, args);
            }));
        }
    }

    /** Replies [result], or the error reply; a call that answers later returns the reply handler itself. */
    static void answer(PlatformReplyHandler reply, Callable<Object> call) {
        Object result;
        try {
            // Any Throwable from the call, including a failed cast of the message or of an
            // argument, becomes one error reply.
            result = call.call();
        } catch (Throwable error) {
            reply.handleReply(ResultUtils.errorReply(error));
            return;
        }
        // When the call returns the reply handler itself, as evaluateJavascript does, the callee
        // replies later, so nothing is sent here.
        if (result != reply) {
            reply.handleReply(Collections.singletonList(result));
        }
    }

    private static Object instanceManager(WeakReferenceTracker tracker, String method, List<Object> args) {
        // "...clear" empties the tracker. Every other method, here removeStrongReference, removes
        // the identifier given in the first argument.
        if (method.endsWith(".clear")) {
            tracker.clear();
        } else {
            tracker.remove(longArg(args, 0));
        }
        // A null result makes the reply [null].
        return null;
    }

    static long longArg(List<Object> args, int index) {
        // The codec may decode a small number as Integer or as Long, so the value is read through
        // Number.
        return ((Number) args.get(index)).longValue();
    }
}
