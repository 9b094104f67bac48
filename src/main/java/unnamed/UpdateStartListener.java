package unnamed;

import android.app.Activity;

/**
 * Handles the end of Play's update flow started by one startUpdate; a later start makes it stale.
 * A flexible flow the user accepted stays pending until its download ends.
 */
public final class UpdateStartListener implements UpdateTaskHandler {
    private final PlayUpdateManager manager;
    private final long generation;
    private final MethodResult result;
    private final boolean clearVersion;
    private final int version;
    private final int type;
    private final boolean flexible;

    public UpdateStartListener(PlayUpdateManager manager, long generation, MethodResult result, boolean clearVersion,
            int version, int type, boolean flexible) {
        this.manager = manager;
        this.generation = generation;
        this.result = result;
        this.clearVersion = clearVersion;
        this.version = version;
        this.type = type;
        this.flexible = flexible;
    }

    @Override
    public void onComplete(UpdateTask task) {
        if (generation != manager.requestCounter) {
            return;
        }
        boolean succeeded = task.succeeded();
        int code = succeeded ? (Integer) task.result : 1;
        if (succeeded && code == Activity.RESULT_OK) {
            if (!flexible && answers()) {
                result.success("accepted");
            }
            return;
        }
        if (clearVersion) {
            manager.clearPreferencesIfMatch(version, type);
        }
        if (!answers()) {
            return;
        }
        if (!succeeded) {
            PlayUpdateManager.reportTaskResult(result, task);
        } else if (code == Activity.RESULT_CANCELED) {
            result.success("canceled");
        } else {
            result.error("PLAY_ERROR", "The update flow failed", code);
        }
    }

    /** Takes the pending call when it is this flow's. */
    private boolean answers() {
        if (result == null || manager.pendingCallback != result) {
            return false;
        }
        manager.takeCallback();
        return true;
    }
}
