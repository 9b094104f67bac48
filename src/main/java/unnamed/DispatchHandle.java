/*
 * Dispatches coroutine tasks and registers itself in a context under the interceptor key. For type
 * 0, callers enqueue under this object's monitor and wake the single worker, which polls under the
 * same monitor and runs each task outside it. Any other type forwards to the Executor held in
 * target.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * A dispatcher. Type 0 runs tasks from a TaskQueue on one daemon worker thread, started on the
 * first dispatch; type 1 hands them to an Executor.
 */
public final class DispatchHandle implements ContextElement {
    public final int type;
    public final Object target;
    private Thread worker;

    public DispatchHandle(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public Object getKey() {
        return Helpers.INTERCEPTOR_KEY;
    }

    public void dispatch(CoroutineContext context, Runnable task) {
        switch (type) {
            case 0:
                // Enqueueing, the lazy worker start and the wake-up share the monitor that drain
                // waits on, so a task added between drain's poll and its wait is not missed.
                synchronized (this) {
                    ((TaskQueue) target).enqueue(task);
                    if (worker == null) {
                        worker = new Thread(this::drain, "runtime-default");
                        worker.setDaemon(true);
                        worker.start();
                    }
                    notifyAll();
                }
                return;
            default:
                ((Executor) target).execute(task);
        }
    }

    /**
     * Wraps the continuation so each resume is posted again through dispatch instead of running on
     * the resuming thread.
     */
    public Resumable interceptContinuation(Resumable continuation) {
        return new Resumable() {
            @Override
            public void resumeWith(Object result) {
                dispatch(getContext(), () -> continuation.resumeWith(result));
            }

            @Override
            public CoroutineContext getContext() {
                return continuation.getContext();
            }
        };
    }

    private void drain() {
        TaskQueue queue = (TaskQueue) target;
        while (true) {
            Runnable task;
            synchronized (this) {
                while ((task = (Runnable) queue.poll()) == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while the worker is idle ends the worker thread.
                        return;
                    }
                }
            }
            try {
                task.run();
            } catch (Throwable e) {
                // A throwing task is reported to the coroutine exception handler, and the loop
                // goes on with the next task.
                CoroutineHelpers.handleCoroutineException(EmptyExecutionContext.INSTANCE, e);
            }
        }
    }
}
