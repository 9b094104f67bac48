/*
 * Builds one Play app-update manager over the context in module.value. It combines a service
 * factory, a context-bound client made by ContextFactory and a listener registry.
 */
package unnamed;

import android.content.Context;

import com.android.vending.AppUpdateService;

import java.util.function.Supplier;

/** The Play update client of the process: every engine gets the same manager. */
public final class AppUpdateComponent {
    public final Supplier<AppUpdateProvider> managerProvider;

    public AppUpdateComponent(PlayCoreConfig module) {
        Context context = (Context) module.value;
        ObjectFactory serviceFactory = () -> new AppUpdateService(context);
        ContextBoundClient client = (ContextBoundClient) new ContextFactory(new PlayCoreConfig(27, module), serviceFactory).create();
        AppUpdateProvider manager = new AppUpdateProvider(client, new ListenerRegistry(context));
        // Capturing the single manager makes every get() return the same object.
        managerProvider = () -> manager;
    }
}
