package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/** An accessibility node that actions are performed on. */
public final class NodeHost {
    public final AccessibilityNodeInfo node;

    public NodeHost(AccessibilityNodeInfo node) {
        this.node = node;
    }
}
