package unnamed;

import android.content.Context;

/**
 * The fields mean different things per method. onComplete needs a ListenerRegistry and a
 * RegistryListener; create needs a PlayCoreConfig and an ObjectFactory. Any other pairing throws
 * ClassCastException.
 */
public final class ContextFactory implements UpdateTaskHandler, ObjectFactory {

    public final Object first;
    public final Object second;

    
    
    public ContextFactory(Object first, Object second) {
        this.first = first;
        this.second = second;
    }


    @Override
    public final void onComplete(UpdateTask updateTask) {
        ListenerRegistry registry = (ListenerRegistry)first;
        RegistryListener listener = (RegistryListener)second;
        // Removal holds the registry's lock, as other users of the listener list do.
        synchronized(registry.lock) {
            registry.listeners.remove(listener);
        }

    }

    @Override
    public final Object create() {
        PlayCoreConfig config = (PlayCoreConfig)((PlayCoreConfig)first).value;

        Context context = (Context)config.value;
        // Each create() call builds a fresh dependency and a new client.
        Object dependency = ((ObjectFactory)second).create();
        return new ContextBoundClient(context, ((ClientDependency)dependency));
    }
}
