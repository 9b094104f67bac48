// Stand-in for the Flutter engine's accessibility bridge: keeps the accessibility feature flags it is told.
package io.flutter.view;

import android.view.View;

public final class AccessibilityBridge {
    /** The feature flags, one bit per feature index. */
    public static int accessibilityFeatureFlags;
    public final View rootAccessibilityView;

    public AccessibilityBridge(View view) {
        this.rootAccessibilityView = view;
    }

    public void setAccessibilityFeature(int feature, boolean enabled) {
        accessibilityFeatureFlags = enabled ? accessibilityFeatureFlags | (1 << feature) : accessibilityFeatureFlags & ~(1 << feature);
    }
}
