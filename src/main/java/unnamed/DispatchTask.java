package unnamed;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Type 7 cleans up a FileKitPlugin after its engine detached: closes the open document reads,
 * deletes the imported cache copies and stops the executor it runs on.
 */
public final class DispatchTask implements Runnable {
    public final Object target;

    public DispatchTask(int type, Object target) {
        this.target = target;
    }

    @Override
    public void run() {
        FileKitPlugin plugin = (FileKitPlugin) target;
        for (Object stream : plugin.openStreams.values()) {
            try {
                ((OpenStream) stream).close();
            } catch (IOException ignored) {
            }
        }
        plugin.openStreams.clear();
        ArrayList paths;
        synchronized (plugin.importedPaths) {
            paths = new ArrayList<>(plugin.importedPaths);
        }
        for (Object path : paths) {
            plugin.releaseFile((String) path);
        }
        plugin.executor.shutdown();
    }
}
