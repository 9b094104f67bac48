package unnamed;

public final class KtSupport {
    private KtSupport() {
    }

    public static void throwOnFailure(Object result) {
        ResourceUtils.throwOnFailure(result);
    }

    public static CoroutineContext combineContexts(CoroutineContext scopeContext, CoroutineContext added, boolean newCoroutine) {
        return scopeContext.plus(added);
    }
}
