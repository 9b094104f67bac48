package unnamed;

/**
 * The result of one Play service request. It completes once; listeners added before or after
 * completion run on the main thread.
 */
public final class UpdateTask {
    public final Object lock = new Object();
    public final ListenerQueue listenerQueue = new ListenerQueue();
    public boolean complete;
    public boolean successful;
    /** The value on success, the Exception on failure. */
    public Object result;

    public UpdateTask addListener(UpdateTaskHandler listener) {
        listenerQueue.add(new ExecutorListener(TaskExecutors.mainThread, listener));
        synchronized (lock) {
            if (!complete) {
                return this;
            }
        }
        listenerQueue.flush(this);
        return this;
    }

    /** Completes the task unless it already is. */
    public void finish(boolean successful, Object result) {
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            this.successful = successful;
            this.result = result;
        }
        listenerQueue.flush(this);
    }

    public boolean succeeded() {
        synchronized (lock) {
            return successful;
        }
    }

    public static UpdateTask failed(int errorCode) {
        UpdateTask task = new UpdateTask();
        task.finish(false, new UpdateException(errorCode));
        return task;
    }
}
