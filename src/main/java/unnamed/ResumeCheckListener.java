package unnamed;

import android.app.Activity;

/**
 * The update check made when the activity resumed with a stored immediate update: resumes the flow
 * while Play still runs that update, or drops the stale record.
 */
public final class ResumeCheckListener implements UpdateTaskHandler {
    private final PlayUpdateManager manager;
    private final Activity activity;
    private final long requestId;
    private final long generation;
    private final int version;

    public ResumeCheckListener(PlayUpdateManager manager, Activity activity, long requestId, long generation, int version) {
        this.manager = manager;
        this.activity = activity;
        this.requestId = requestId;
        this.generation = generation;
        this.version = version;
    }

    @Override
    public void onComplete(UpdateTask task) {
        if (!task.succeeded() || requestId != manager.resumeCounter || generation != manager.requestCounter
                || manager.currentActivity != activity || manager.pendingCallback != null) {
            return;
        }
        UpdateInfo info = (UpdateInfo) task.result;
        if (info.updateAvailability != 3) {
            manager.clearPreferencesIfMatch(version, 1);
        } else if (info.availableVersionCode == version) {
            manager.startUpdate(info, false, null);
        }
    }
}
