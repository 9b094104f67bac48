/*
 * Completes a method result when an update task finishes. A failed task goes to
 * PlayUpdateManager.reportTaskResult, and a successful check is flattened into a map of its
 * UpdateInfo fields.
 */
package unnamed;

import java.util.HashMap;

/** Answers "check" (type 0) with the update info, or "complete" (type 1) with null. */
public final class ResultListener implements UpdateTaskHandler {
    private final MethodResult result;
    private final int type;

    /**
     * The manager argument is not kept; only the result and the type decide the reply.
     */
    public ResultListener(PlayUpdateManager manager, MethodResult result, int type) {
        this.result = result;
        this.type = type;
    }

    @Override
    public void onComplete(UpdateTask task) {
        if (!task.succeeded()) {
            PlayUpdateManager.reportTaskResult(result, task);
            return;
        }
        // Any type other than 0 answers null, so completing carries no payload.
        switch (type) {
            case 0:
                UpdateInfo info = (UpdateInfo) task.result;
                // A new map is built for each reply, with each key named after the UpdateInfo
                // field it copies.
                HashMap<String, Object> map = new HashMap<>();
                map.put("updateAvailability", info.updateAvailability);
                map.put("availableVersionCode", info.availableVersionCode);
                map.put("installStatus", info.installStatus);
                map.put("immediateAllowed", info.immediateAllowed);
                map.put("flexibleAllowed", info.flexibleAllowed);
                map.put("clientVersionStalenessDays", info.clientVersionStalenessDays);
                map.put("updatePriority", info.updatePriority);
                map.put("bytesDownloaded", info.bytesDownloaded);
                map.put("totalBytesToDownload", info.totalBytesToDownload);
                map.put("packageName", info.packageName);
                result.success(map);
                return;
            default:
                result.success(null);
        }
    }
}
