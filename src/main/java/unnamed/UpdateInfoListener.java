/*
 * Acts only on a successful task whose result is an UpdateInfo. Type picks the action, and value
 * is checked against the manager's current state, so a listener that has gone stale does nothing.
 */
package unnamed;

/**
 * Type 0 restarts a pending immediate flow on the activity that came back; type 1 sends the
 * current install state to a new playProgress listener.
 */
public final class UpdateInfoListener implements UpdateTaskHandler {
    private final int type;
    private final PlayUpdateManager manager;
    private final Object value;

    public UpdateInfoListener(int type, PlayUpdateManager manager, Object value) {
        this.type = type;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public void onComplete(UpdateTask task) {
        if (!task.succeeded()) {
            return;
        }
        UpdateInfo info = (UpdateInfo) task.result;
        switch (type) {
            case 0:
                // Restarts only if the same callback is still pending and the manager reads the
                // info as type 1 (immediate). startUpdate gets false and that callback.
                if (manager.pendingCallback == value && manager.getUpdateType(info) == 1) {
                    manager.startUpdate(info, false, (MethodResult) value);
                }
                return;
            default:
                // value is the eventCounter captured when the listener was made. A different
                // counter, an inactive stream or a null sink drops the report, and the state map
                // gets 0 as its second argument.
                if (manager.streamActive && manager.eventCounter == (Long) value && manager.eventSink != null) {
                    manager.eventSink.success(PlayUpdateManager.createStateMap(
                            info.installStatus, 0, info.bytesDownloaded, info.totalBytesToDownload));
                }
        }
    }
}
