/*
 * Keeps the attached plugins and drives their lifecycle. add attaches a plugin to the engine
 * binding at once. Activity attach and detach reach only ActivityAware plugins, in the order they
 * were added. destroy detaches them all in reverse order and empties the list.
 */
package unnamed;

import java.util.ArrayList;

/** The plugins attached to the engine, in the order they were added. */
public final class EngineRegistry {
    private final NamedChannel binding;
    private final ArrayList<FlutterPlugin> plugins = new ArrayList<>();

    public EngineRegistry(NamedChannel binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void attachToActivity(ActivityBinding activityBinding) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity(boolean forConfigChanges) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                if (forConfigChanges) {
                    ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
                } else {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
    }

    public void destroy() {
        // Walking backward detaches the last added plugin first, so each plugin is detached before
        // those added ahead of it.
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
