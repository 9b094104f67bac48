/*
 * Reports the runtime's status as a map. It initializes the engine and checks whether the bind
 * content provider can be acquired. It also adds the last launched package and user when a package
 * is recorded.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;

import top.drararen.blackbox.proxy.ProxyManifest;

/** Role 1 (the only one): the runtime's status, for getRuntimeStatus. */
public final class RuntimeTask implements Task {
    public final ApkPlugin plugin;

    public RuntimeTask(int type, ApkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Object run() {
        Context context = plugin.context;
        // reportMissing always throws, so context is non-null past this check.
        if (context == null) {
            ResourceUtils.reportMissing("context");
        }
        // Throws when the runtime failed to attach at start or cannot be created.
        EngineHelper.INSTANCE.init(context);
        // The client serves only as a probe and is closed at once; whether it was null becomes
        // packageServiceAvailable.
        ContentProviderClient provider = context.getContentResolver().acquireUnstableContentProviderClient(ProxyManifest.getBindProvider());
        if (provider != null) {
            provider.close();
        }
        String lastPackage = EngineHelper.lastLaunchPackage;
        Object lastLaunch = lastPackage == null ? null : MapBuilder.mapOf(new KeyValue("packageName", lastPackage),
                new KeyValue("userId", EngineHelper.lastLaunchUser));
        return MapBuilder.mapOf(new KeyValue("initialized", true),
                new KeyValue("packageServiceAvailable", provider != null), new KeyValue("lastLaunch", lastLaunch));
    }
}
