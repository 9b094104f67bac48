package unnamed;

/**
 * Type 2 answers the open file dialog on the main thread, unless it was already failed because
 * the activity or the engine went away. Clearing pendingPick only here keeps later dialogs BUSY
 * until the answer is out.
 */
public final class PickCancelTask implements Runnable {
    public final FileKitPlugin plugin;
    public final PlatformChannelHandler pending;
    public final Exception failure;
    public final Object value;

    public PickCancelTask(FileKitPlugin plugin, PlatformChannelHandler pending, Exception failure, Object value, int type) {
        this.plugin = plugin;
        this.pending = pending;
        this.failure = failure;
        this.value = value;
    }

    @Override
    public void run() {
        if (plugin.pendingPick != pending) {
            return;
        }
        plugin.pendingPick = null;
        MethodResult result = (MethodResult) pending.state;
        if (failure != null) {
            FileKitPlugin.sendError(result, "PICKER", failure);
        } else {
            result.success(value);
        }
    }
}
