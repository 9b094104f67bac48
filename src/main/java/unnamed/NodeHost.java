package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/** An accessibility node that actions are performed on. */
public final class NodeHost {
    public final AccessibilityNodeInfo provider;

    public NodeHost(AccessibilityNodeInfo provider) {
        this.provider = provider;
    }
}
