/*
 * Keeps the set of install-state listeners and ties the broadcast receiver's registration to
 * whether that set is empty. Callers change listeners while holding lock and then call
 * updateReceiverRegistration. onReceive filters the broadcast by package, builds an UpdateInfo
 * from its extras, and notifies a snapshot of the listeners.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The install-state listeners of Play updates. The install-state broadcast is received only while
 * some listener is registered.
 */
public final class ListenerRegistry extends BroadcastReceiver {
    /**
     * The registry itself is the lock, so code holding it also excludes onReceive's copy of the
     * listener set.
     */
    public final Object lock = this;
    public final Logger logger = new Logger("AppUpdateListenerRegistry");
    public final HashSet<RegistryListener> listeners = new HashSet<>();
    private final Context context;
    private boolean registered;

    public ListenerRegistry(Context context) {
        this.context = context;
    }

    /** Call with the lock held. */
    public void updateReceiverRegistration() {
        // Registers on the first listener and unregisters when the last one leaves. The registered
        // flag stops a second registration or an unregistration that was never matched.
        if (!listeners.isEmpty() && !registered) {
            IntentFilter filter = new IntentFilter("com.google.android.play.core.install.ACTION_INSTALL_STATUS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Google Play sends it.
                context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            registered = true;
        } else if (listeners.isEmpty() && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts whose package.name extra differs from this app's package are ignored.
        if (!context.getPackageName().equals(intent.getStringExtra("package.name"))) {
            return;
        }
        UpdateInfo state = new UpdateInfo(intent.getExtras());
        ArrayList<RegistryListener> current;
        synchronized (lock) {
            // The listeners are copied under the lock and called outside it, so a listener can add
            // or remove listeners without deadlock or concurrent modification.
            current = new ArrayList<>(listeners);
        }
        for (RegistryListener listener : current) {
            listener.onStateUpdate(state);
        }
    }
}
