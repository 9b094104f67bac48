// Stand-in for the BlackBox engine's proxy manifest: the authority of its system-call provider.
package top.drararen.blackbox.proxy;

import top.drararen.blackbox.BlackBoxCore;

public final class ProxyManifest {
    private ProxyManifest() {
    }

    public static String getBindProvider() {
        return BlackBoxCore.getContext().getPackageName() + ".blackbox.SystemCallProvider";
    }
}
