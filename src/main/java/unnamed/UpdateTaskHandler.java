package unnamed;

/** Called once when an update task completes. */
public interface UpdateTaskHandler {
    void onComplete(UpdateTask task);
}
