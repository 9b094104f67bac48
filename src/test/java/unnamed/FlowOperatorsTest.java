/*
 * Builds a three-stage chain of PlatformChannelHandler stages and drives it with a Probe that
 * serves both as the final collector and as the completion continuation. One test checks which
 * values come out. One resumes a fully suspending run step by step. One checks that an abort
 * belonging to no stage passes through unchanged, and one checks that a failing start block leaves
 * its scope completed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PlatformChannelHandler roles 9 (onStart), 11 (takeWhile) and 10 (dropWhile), chained as BCC variant 2 does. */
@RunWith(RobolectricTestRunner.class)
public class FlowOperatorsTest {
    /** Records what it gets; while suspending, parks every emission and predicate call. */
    static class Probe implements Resumable, Collector {
        /**
         * Values in arrival order; parked holds only the latest suspended continuation, and result
         * stays "none" until the flow completes.
         */
        final List<Object> got = new ArrayList<>();
        boolean suspending;
        Resumable parked;
        Object result = "none";

        @Override
        public Object emit(Object value, Resumable continuation) {
            got.add(value);
            return park(continuation);
        }

        Object park(Resumable continuation) {
            if (!suspending) {
                // When not suspending, each emission or predicate completes at once with the unit
                // value.
                return UnitValue.INSTANCE;
            }
            parked = continuation;
            return SuspendMarker.COROUTINE_SUSPENDED;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyExecutionContext.INSTANCE;
        }
    }

    static PlatformChannelHandler chain(FlowBlock start, FlowSource source, TwoArgFunction takeWhile, TwoArgFunction dropWhile) {
        PlatformChannelHandler withStart = new PlatformChannelHandler(start, source, 9, false);
        // Each stage wraps the previous one as its upstream, so values pass through the start
        // stage, then takeWhile, then dropWhile.
        PlatformChannelHandler taken = new PlatformChannelHandler(withStart, takeWhile, 11, false);
        return new PlatformChannelHandler(taken, dropWhile, 10, false);
    }

    static FlowSource values(Object... values) {
        // Only the last emission may suspend: this source keeps no frame of its own.
        return (collector, continuation) -> {
            Object outcome = UnitValue.INSTANCE;
            for (Object value : values) {
                outcome = collector.emit(value, continuation);
            }
            return outcome;
        };
    }

    @Test
    public void operatorsTransformTheFlowAndTheAbortEndsItEarly() {
        Probe probe = new Probe();
        // Trace: the start block emits 0 before the source's 1,2,3,4,5,1; takeWhile (<5) passes 0
        // to 4 and stops the flow at 5, so the last 1 never arrives; dropWhile (<2) drops 0 and 1,
        // leaving 2, 3, 4.
        PlatformChannelHandler flow = chain((receiver, cont) -> receiver.emit(0, cont), values(1, 2, 3, 4, 5, 1),
                (value, cont) -> (Integer) value < 5, (value, cont) -> (Integer) value < 2);
        assertSame(UnitValue.INSTANCE, flow.run(probe, probe));
        assertEquals(List.of(2, 3, 4), probe.got);
    }

    @Test
    public void suspendedStepsResumeThroughEveryFrame() {
        Probe probe = new Probe();
        probe.suspending = true;
        // takeWhile's predicate suspends too; it is answered through the same probe.
        PlatformChannelHandler flow = chain((receiver, cont) -> receiver.emit(0, cont), values(1),
                (value, cont) -> probe.park((Resumable) cont), (value, cont) -> false);
        // The first run suspends in takeWhile's predicate for 0; TRUE lets 0 through dropWhile to
        // the probe, which parks; the unit resume moves on to the source's 1, whose predicate and
        // emission park the same way.
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, flow.run(probe, probe));
        probe.parked.resumeWith(Boolean.TRUE);
        assertEquals(List.of(0), probe.got);
        probe.parked.resumeWith(UnitValue.INSTANCE);
        probe.parked.resumeWith(Boolean.TRUE);
        assertEquals(List.of(0, 1), probe.got);
        // Every step has been answered except the last emission, so the flow has not yet
        // completed.
        assertEquals("none", probe.result);
        probe.parked.resumeWith(UnitValue.INSTANCE);
        assertSame(UnitValue.INSTANCE, probe.result);
    }

    @Test
    public void abortOfAnotherCollectorKeepsPropagating() {
        // The abort is owned by a fresh object, not by any stage in the chain, so takeWhile must
        // rethrow it rather than treat it as its own stop signal.
        CollectionAborted foreign = new CollectionAborted(new Object());
        // The start block emits nothing, so the source's 1 is the first value to reach the
        // throwing probe.
        PlatformChannelHandler flow = chain((receiver, cont) -> UnitValue.INSTANCE, values(1),
                (value, cont) -> true, (value, cont) -> false);
        Probe probe = new Probe() {
            @Override
            public Object emit(Object value, Resumable continuation) {
                throw foreign;
            }
        };
        assertSame(foreign, assertThrows(CollectionAborted.class, () -> flow.run(probe, probe)));
    }

    @Test
    public void failingStartBlockReleasesItsScope() {
        ScopedCollector[] scope = new ScopedCollector[1];
        PlatformChannelHandler flow = chain((receiver, cont) -> {
            // The receiver handed to the start block is a ScopedCollector, kept so that its state
            // can be checked after the failure.
            scope[0] = (ScopedCollector) receiver;
            throw new IllegalStateException("start failed");
        }, values(1), (value, cont) -> true, (value, cont) -> false);
        Probe probe = new Probe();
        assertThrows(IllegalStateException.class, () -> flow.run(probe, probe));
        // After the block fails, the scope is released: its intercepted() now returns
        // ALREADY_COMPLETE.
        assertSame(CompletedContinuation.ALREADY_COMPLETE, scope[0].intercepted());
    }
}
