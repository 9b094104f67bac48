package unnamed;

import android.content.Context;

import com.android.vending.AppUpdateService;

import java.util.function.Supplier;

/** Builds the Play update client once, on first use, and hands out the same manager. */
public final class AppUpdateComponent {
    public final Supplier<AppUpdateProvider> managerProvider;
    private AppUpdateProvider manager;

    public AppUpdateComponent(PlayCoreConfig module) {
        managerProvider = () -> {
            synchronized (this) {
                if (manager == null) {
                    Context context = (Context) module.value;
                    ObjectFactory serviceFactory = () -> new AppUpdateService(context);
                    ContextBoundClient client =
                            (ContextBoundClient) new ContextFactory(new PlayCoreConfig(27, module), serviceFactory).create();
                    manager = new AppUpdateProvider(client, new ListenerRegistry(context));
                }
                return manager;
            }
        };
    }
}
