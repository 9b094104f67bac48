/*
 * Tests AbstractCoroutine through two test doubles: Step, a block whose fixed outcome decides
 * whether it returns, throws or suspends, and Task, which records what reaches onCompleted and
 * onCancelled. Each test starts a Task with a Step in some start mode. Where a block suspends, the
 * test resumes the running frame later through the prototype's parked field. The tests check the
 * start modes, failure reporting, cancellation through the job in the context, how a child and its
 * parent affect each other, and dispatch through an executor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CancellationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineTest {
    /**
     * Marker outcome that makes a Step suspend on its first run instead of returning.
     */
    static final Object SUSPEND = new Object();

    /** A block that returns its outcome, throws it, or (for SUSPEND) parks until resumed. */
    static final class Step extends CoroutineBlock implements TwoArgFunction {
        final Object outcome;
        int label;
        Step parked;
        Object receiver;

        Step(Object outcome, Resumable completion) {
            super(2, completion);
            this.outcome = outcome;
        }

        @Override
        public Resumable create(Resumable completion, Object receiver) {
            Step step = new Step(outcome, completion);
            step.receiver = receiver;
            // create returns a new Step rather than this one, so the prototype keeps a reference
            // that lets a test resume the frame that actually runs.
            parked = step;
            return step;
        }

        @Override
        public Object invokeSuspend(Object result) {
            // Applied to every incoming result before the label check, so it covers the first run
            // and each resume alike.
            ResourceUtils.throwOnFailure(result);
            // Label 1 is set only when the step suspended, so the resumed value becomes the
            // block's outcome, as "v" does in the dispatcher test.
            if (label == 1) {
                return result;
            }
            if (outcome instanceof RuntimeException) {
                throw (RuntimeException) outcome;
            }
            if (outcome == SUSPEND) {
                // The label must be set before returning the marker; otherwise the next resume
                // would run the outcome checks again and suspend a second time.
                label = 1;
                return SuspendMarker.COROUTINE_SUSPENDED;
            }
            return outcome;
        }
    }

    static final class Task extends AbstractCoroutine {
        Object value;
        Throwable cause;
        boolean handled;

        Task(CoroutineContext parent) {
            super(parent, true);
        }

        @Override
        public void onCompleted(Object value) {
            this.value = value;
        }

        @Override
        public void onCancelled(Throwable cause, boolean handled) {
            this.cause = cause;
            this.handled = handled;
        }
    }

    @Test
    public void eachStartModeRunsTheBlockOrLeavesItLazy() {
        // Only mode 2 is expected to leave value null, so it must not run the block, while modes
        // 1, 3 and 4 run it to "done".
        for (int mode = 1; mode <= 4; mode++) {
            Task task = new Task(EmptyExecutionContext.INSTANCE);
            Step block = new Step("done", null);
            task.start(mode, task, block);
            assertEquals(mode == 2 ? null : "done", task.value);
            if (mode != 2) {
                assertSame(task, block.parked.receiver);
            }
        }
        Task task = new Task(EmptyExecutionContext.INSTANCE);
        // Mode 5 lies outside the accepted range and must raise CoroutineException.
        assertThrows(CoroutineException.class, () -> task.start(5, task, new Step("x", null)));
    }

    @Test
    public void failureEndsInOnCancelledUnhandled() {
        IllegalStateException failure = new IllegalStateException("boom");
        // Mode 2 is skipped because it never runs the block, so the failure could not surface.
        for (int mode : new int[] {1, 3, 4}) {
            Task task = new Task(EmptyExecutionContext.INSTANCE);
            task.start(mode, task, new Step(failure, null));
            assertSame(failure, task.cause);
            assertFalse(task.handled);
        }
    }

    @Test
    public void cancellingTheJobCancelsTheCoroutineAndItsChild() {
        Task parent = new Task(EmptyExecutionContext.INSTANCE);
        Step parentBlock = new Step(SUSPEND, null);
        parent.start(1, parent, parentBlock);
        // Starting with the parent's context links the child to the parent's job, which is why
        // cancelling that job below deactivates both.
        Task child = new Task(parent.getContext());
        Step childBlock = new Step(SUSPEND, null);
        child.start(1, child, childBlock);

        ((CancellableJob) parent.getContext().get(JobKey.INSTANCE)).cancel(null);
        assertFalse(parent.isActive());
        assertFalse(child.isActive());
        // The parent's block finishes here, but the parent reports nothing until its suspended
        // child also finishes.
        parentBlock.parked.resumeWith("ignored");
        // The parent waits for its child before it completes.
        assertNull(parent.cause);
        childBlock.parked.resumeWith("ignored");
        assertTrue(child.cause instanceof CancellationException);
        assertEquals("Task was cancelled", parent.cause.getMessage());
        assertNull(parent.value);
    }

    @Test
    public void childFailureCancelsTheParentAndCountsAsHandled() {
        Task parent = new Task(EmptyExecutionContext.INSTANCE);
        Step parentBlock = new Step(SUSPEND, null);
        parent.start(1, parent, parentBlock);
        Task child = new Task(parent.getContext());
        IllegalStateException failure = new IllegalStateException("child");
        // In mode 1 the failing block throws at once, before start returns.
        child.start(1, child, new Step(failure, null));

        // The failure counts as handled for the child because the parent took it over.
        assertTrue(child.handled);
        assertFalse(parent.isActive());
        parentBlock.parked.resumeWith("value");
        assertSame(failure, parent.cause);
        // The parent has no parent of its own, so the same exception reaches it unhandled.
        assertFalse(parent.handled);
    }

    @Test
    public void defaultStartGoesThroughTheDispatcher() {
        StringBuilder log = new StringBuilder();
        // The executor logs each dispatch and runs the command inline, which keeps the test
        // synchronous.
        DispatchHandle dispatcher = new DispatchHandle(1, (java.util.concurrent.Executor) command -> {
            log.append("dispatched;");
            command.run();
        });
        Task task = new Task(dispatcher);
        Step block = new Step(SUSPEND, null);
        task.start(1, task, block);
        assertEquals("dispatched;", log.toString());
        // A frame resumed through intercepted() goes through the dispatcher too.
        block.parked.intercepted().resumeWith("v");
        assertEquals("dispatched;dispatched;", log.toString());
        assertEquals("v", task.value);
        // A second resumeWith on an already completed task must throw.
        assertThrows(IllegalStateException.class, () -> task.resumeWith("again"));
    }
}
