/*
 * Binds two groups of pigeon channel names to their API objects. It also runs a hand-built suspend
 * state machine that yields once to the dispatcher before running a block. Label 0 is first entry,
 * 1 follows the yield, and 2 follows the block. The frame keeps the label, the last result, the
 * block and the dispatcher between entries.
 */
package unnamed;

/** Pigeon set-up of WebStorage and SslCertificate, and the suspend function whose frame is SuspendingContinuation. */
public final class RuntimeSupport {
    private RuntimeSupport() {
    }

    public static void setUpApi(Messenger messenger, RegistrarApi api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "WebStorage.instance",
                "WebStorage.deleteAllData");
    }

    public static void setUpAuxiliaryApi(Messenger messenger, ProxyHandler api) {
        PigeonSetup.bind(messenger, api == null ? null : api.registrar.codec(), api, "SslCertificate.getIssuedBy",
                "SslCertificate.getIssuedTo", "SslCertificate.getValidNotAfterMsSinceEpoch",
                "SslCertificate.getValidNotBeforeMsSinceEpoch", "SslCertificate.getX509Certificate");
    }

    /**
     * Yield, then run: gives the caller's dispatcher one turn before running the suspend block
     * target. A frame re-entering with the sign bit of its label set resumes at that label.
     */
    public static Object runSuspending(Object target, Resumable cont) {
        SuspendingContinuation frame;
        // A set sign bit means the frame's own resume is re-entering, so clearing it restores the
        // real label. Any other continuation starts a new frame that wraps the caller's
        // continuation.
        if (cont instanceof SuspendingContinuation && (((SuspendingContinuation) cont).label & Integer.MIN_VALUE) != 0) {
            frame = (SuspendingContinuation) cont;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new SuspendingContinuation(cont);
            frame.owner = (OneArgFunction) target;
        }
        Object result = frame.result;
        switch (frame.label) {
            case 0:
                ResourceUtils.throwOnFailure(result);
                frame.dispatcher = (DispatchHandle) cont.getContext().get(Helpers.INTERCEPTOR_KEY);
                if (frame.dispatcher == null) {
                    // With no dispatcher in the context there is nothing to yield to, so the block
                    // runs at once on the caller's continuation.
                    return frame.owner.invoke(cont);
                }
                frame.label = 1;
                // The frame itself is resumed after dispatch; since its label is already 1, that
                // entry runs the block.
                frame.dispatcher.dispatch(frame.getContext(), () -> frame.resumeWith(UnitValue.INSTANCE));
                return SuspendMarker.COROUTINE_SUSPENDED;
            case 1:
                ResourceUtils.throwOnFailure(result);
                frame.label = 2;
                return frame.owner.invoke(frame);
            case 2:
                ResourceUtils.throwOnFailure(result);
                return result;
            default:
                ErrorLog.fail("call to 'resume' before 'invoke' with coroutine");
                return null;
        }
    }
}
