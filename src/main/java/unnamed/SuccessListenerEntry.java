package unnamed;

import java.util.concurrent.Executor;

/** Runs a task's listener on an executor only when the task succeeded. */
public final class SuccessListenerEntry implements UpdateTaskHandler {
    private final Executor executor;
    private final UpdateTaskHandler listener;

    public SuccessListenerEntry(Executor executor, UpdateTaskHandler listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(UpdateTask task) {
        if (task.succeeded()) {
            executor.execute(() -> listener.onComplete(task));
        }
    }
}
