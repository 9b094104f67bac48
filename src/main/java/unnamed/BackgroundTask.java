package unnamed;

import java.util.concurrent.Callable;

/**
 * Type 0 runs a file operation on the plugin's executor, then runs again on the main thread to
 * answer with its value or its failure.
 */
public final class BackgroundTask implements Runnable {
    public final FileKitPlugin plugin;
    public final Callable callable;
    public final MethodResult result;
    public Object value;
    public Exception failure;
    public boolean done;

    public BackgroundTask(FileKitPlugin plugin, Callable callable, MethodResult result, int type) {
        this.plugin = plugin;
        this.callable = callable;
        this.result = result;
    }

    @Override
    public void run() {
        if (!done) {
            try {
                value = callable.call();
            } catch (Exception e) {
                failure = e;
            }
            done = true;
            plugin.mainHandler.post(this);
        } else if (failure != null) {
            FileKitPlugin.sendError(result, "IO", failure);
        } else {
            result.success(value);
        }
    }
}
