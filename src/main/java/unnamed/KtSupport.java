/*
 * Helpers for coroutine-style Java code. throwOnFailure passes a step result to ResourceUtils.
 * combineContexts adds one context to a scope's context. emitAll builds a resumable state object
 * that pumps a producer's channel into a collector. The state object alternates receive and emit
 * steps. Whenever either step returns COROUTINE_SUSPENDED, it returns that marker, and a later
 * resume carries on with the step that was pending.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class KtSupport {
    private KtSupport() {
    }

    public static void throwOnFailure(Object result) {
        ResourceUtils.throwOnFailure(result);
    }

    /**
     * The result is always scopeContext.plus(added); newCoroutine does not change it.
     */
    public static CoroutineContext combineContexts(CoroutineContext scopeContext, CoroutineContext added, boolean newCoroutine) {
        return scopeContext.plus(added);
    }

    /**
     * Sends each element of the producer's channel to the collector until the channel closes; a
     * close cause is rethrown. With consume, the producer is cancelled at the end.
     */
    public static Object emitAll(Collector collector, ProducerCoroutine producer, boolean consume, Resumable continuation) {
        // The received flag survives suspension. After a receive suspends, the flag is already
        // true, so the resumed value is emitted.
        return new CallResult(continuation) {
            private boolean received;

            @Override
            public Object invokeSuspend(Object result) {
                try {
                    // Starting from UnitValue, the loop receives an element, emits it, then
                    // receives again, one step per pass, until a step suspends.
                    while (result != SuspendMarker.COROUTINE_SUSPENDED) {
                        throwOnFailure(result);
                        result = received ? collector.emit(result, this) : producer.channel.receive(intercepted());
                        received = !received;
                    }
                    return result;
                } catch (Throwable e) {
                    if (consume) {
                        // Only a CancellationException is passed on as the cause; any other
                        // failure cancels the producer with a null cause.
                        producer.cancel(e instanceof CancellationException ? (CancellationException) e : null);
                    }
                    // A closed channel ends the pump normally with UnitValue; any other throwable
                    // propagates after the optional cancel.
                    if (e instanceof ChannelClosedError) {
                        return UnitValue.INSTANCE;
                    }
                    throw e;
                }
            }
        }.invokeSuspend(UnitValue.INSTANCE);
    }
}
