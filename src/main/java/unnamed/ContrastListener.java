/*
 * Forwards system contrast changes to a Flutter AccessibilityBridge. On each change it gets the
 * UiModeManager from the root accessibility view's context and sets accessibility feature 6 from
 * UiModeUtils.isHighContrast, or clears it when there is no manager; the contrast argument is not
 * read.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import io.flutter.view.AccessibilityBridge;

public final class ContrastListener
implements UiModeManager.ContrastChangeListener {
    public final AccessibilityBridge owner;

    public ContrastListener(AccessibilityBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onContrastChanged(float contrast) {
        UiModeManager uiModeManager = (UiModeManager) owner.rootAccessibilityView.getContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager == null) {
            owner.setAccessibilityFeature(6, false);
            return;
        }
        owner.setAccessibilityFeature(6, UiModeUtils.isHighContrast(uiModeManager));
    }
}
