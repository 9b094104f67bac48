package unnamed;

import android.content.Intent;

import java.util.ArrayList;

/** The plugins attached to the engine, in the order they were added. */
public final class EngineRegistry {
    private final NamedChannel binding;
    private final ArrayList<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityBinding activityBinding;

    public EngineRegistry(NamedChannel binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware2) {
            ((ActivityAware2) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(ActivityBinding activityBinding) {
        this.activityBinding = activityBinding;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware2) {
                ((ActivityAware2) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity(boolean forConfigChanges) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware2) {
                if (forConfigChanges) {
                    ((ActivityAware2) plugin).onDetachedFromActivityForConfigChanges();
                } else {
                    ((ActivityAware2) plugin).onDetachedFromActivity();
                }
            }
        }
        activityBinding = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityBinding == null) {
            return false;
        }
        boolean handled = false;
        for (Object listener : new ArrayList<>(activityBinding.activityResultListeners)) {
            handled |= ((ActivityResultListener) listener).onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public void destroy() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
