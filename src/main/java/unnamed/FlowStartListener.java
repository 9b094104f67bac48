/*
 * Handles the update info task for one pending immediate or flexible call. It does nothing when
 * that call is no longer the manager's pending callback. Otherwise it reports a failed task, fails
 * with NO_ACTIVITY when no activity is in the foreground, or starts the requested update flow.
 */
package unnamed;

/** Starts the requested flow once the update info of a pending "immediate" or "flexible" call arrives. */
public final class FlowStartListener implements UpdateTaskHandler {
    private final PlayUpdateManager manager;
    private final MethodResult result;
    private final boolean flexible;

    public FlowStartListener(PlayUpdateManager manager, MethodResult result, boolean flexible) {
        this.manager = manager;
        this.result = result;
        this.flexible = flexible;
    }

    @Override
    public void onComplete(UpdateTask task) {
        // A stale completion of an earlier call must not answer or take the callback of a newer
        // one.
        if (manager.pendingCallback != result) {
            return;
        }
        if (!task.succeeded()) {
            PlayUpdateManager.reportTaskResult(manager.takeCallback(), task);
        } else if (manager.currentActivity == null) {
            manager.takeCallback().error("NO_ACTIVITY", "No foreground activity", null);
        } else {
            manager.startUpdate((UpdateInfo) task.result, flexible, result);
        }
    }
}
