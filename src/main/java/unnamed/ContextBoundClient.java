/*
 * Wraps the update service for this app's package. Each request posts its body to a main-looper
 * handler and returns an UpdateTask that the body finishes later. A RuntimeException thrown by the
 * service finishes the task as failed with an UpdateException of code -9.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * The client of Google Play's update service for this app's package. Each request runs later on
 * the main thread, as the service's answers would arrive, and completes its own task.
 */
public final class ContextBoundClient {
    public final Context context;
    public final ClientDependency service;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ContextBoundClient(Context context, ClientDependency service) {
        this.context = context;
        this.service = service;
    }

    /**
     * The task is returned at once, and the body runs on a later pass of the main looper.
     */
    private UpdateTask request(Consumer<UpdateTask> body) {
        UpdateTask task = new UpdateTask();
        handler.post(() -> {
            try {
                body.accept(task);
            } catch (RuntimeException e) {
                task.finish(false, new UpdateException(-9));
            }
        });
        return task;
    }

    public UpdateTask requestUpdateInfo() {
        return request(task -> task.finish(true, new UpdateInfo(service.requestUpdateInfo(context.getPackageName()))));
    }

    public UpdateTask completeUpdate() {
        return request(task -> {
            int code = service.completeUpdate(context.getPackageName());
            // Code 0 is success with no error; any other code fails the task with an
            // UpdateException carrying that code.
            task.finish(code == 0, code == 0 ? null : new UpdateException(code));
        });
    }

    public UpdateTask startUpdateFlow(int updateType, Activity activity) {
        // The receiver finishes the task with success true and the result code as its value,
        // whichever of 1, 2 or 3 arrives.
        return request(task -> service.startUpdateFlow(context.getPackageName(), updateType, activity,
                new ResultReceiverCallback(handler, code -> task.finish(true, code))));
    }
}
