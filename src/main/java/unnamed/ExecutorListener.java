package unnamed;

import java.util.concurrent.Executor;

/** Runs a task's listener on an executor once the task completes. */
public final class ExecutorListener implements UpdateTaskHandler {
    private final Executor executor;
    private final UpdateTaskHandler listener;

    public ExecutorListener(Executor executor, UpdateTaskHandler listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(UpdateTask task) {
        executor.execute(() -> listener.onComplete(task));
    }
}
