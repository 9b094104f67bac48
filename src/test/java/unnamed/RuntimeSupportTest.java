/*
 * Checks RuntimeSupport.runSuspending in two cases. With a dispatcher in the completion's context,
 * it returns the suspension marker and runs the block on a later dispatched turn, handing its
 * result or failure to the completion. With the empty context, it runs the block at once and
 * returns its value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class RuntimeSupportTest {
    /**
     * Builds a completion that records every result it is resumed with and reports the given
     * context.
     */
    private static Resumable completion(CoroutineContext context, List<Object> results) {
        return new Resumable() {
            @Override
            public void resumeWith(Object result) {
                results.add(result);
            }

            @Override
            public CoroutineContext getContext() {
                return context;
            }
        };
    }

    @Test
    public void runSuspendingYieldsToTheDispatcherThenRunsTheBlock() {
        List<Runnable> turns = new ArrayList<>();
        List<Object> results = new ArrayList<>();
        // The dispatcher's executor only collects runnables in turns, so the test decides when
        // each turn runs.
        Resumable cont = completion(new DispatchHandle(1, (Executor) turns::add), results);
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, RuntimeSupport.runSuspending((OneArgFunction) frame -> "done", cont));
        assertTrue(results.isEmpty());
        // Running the queued turn runs the block and resumes the completion with its value.
        turns.get(0).run();
        assertEquals("[done]", results.toString());

        // Without a dispatcher the block runs at once; its failure reaches the completion after the yield.
        assertEquals("now", RuntimeSupport.runSuspending((OneArgFunction) frame -> "now", completion(EmptyExecutionContext.INSTANCE, results)));
        RuntimeSupport.runSuspending((OneArgFunction) frame -> {
            throw new IllegalStateException("block failed");
        }, cont);
        // The failure reaches results as its second entry, wrapped in a FailureResult.
        turns.get(1).run();
        assertEquals("block failed", ((FailureResult) results.get(1)).exception.getMessage());
    }
}
