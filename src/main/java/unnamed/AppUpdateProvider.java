package unnamed;

import android.app.Activity;

/** The app's Google Play update manager. */
public final class AppUpdateProvider {
    public final ContextBoundClient client;
    public final ListenerRegistry listenerRegistry;

    public AppUpdateProvider(ContextBoundClient client, ListenerRegistry listenerRegistry) {
        this.client = client;
        this.listenerRegistry = listenerRegistry;
    }

    public UpdateTask getUpdateTask() {
        return client.requestUpdateInfo();
    }

    public UpdateTask getCompleteTask() {
        return client.completeUpdate();
    }

    /** Starts Play's update flow; the task fails with -6 for a type that the info does not allow. */
    public UpdateTask startUpdate(UpdateInfo info, Activity activity, UpdateOption option) {
        if (!(option.type == 1 ? info.immediateAllowed : info.flexibleAllowed)) {
            return UpdateTask.failed(-6);
        }
        return client.startUpdateFlow(option.type, activity);
    }
}
