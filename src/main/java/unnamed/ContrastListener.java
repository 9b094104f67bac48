package unnamed;

import android.app.UiModeManager;

public final class ContrastListener
implements UiModeManager.ContrastChangeListener {
    public final io.flutter.view.a owner;

    public ContrastListener(io.flutter.view.a owner) {
        this.owner = owner;
    }

    @Override
    public final void onContrastChanged(float f) {
        // Reads the current high-contrast state on each change and reports it to the owner.
        // Without a uimode service it reports false.
        io.flutter.view.a bridge = this.owner;
        int flags = io.flutter.view.a.A;
        UiModeManager uiModeManager = (UiModeManager) bridge.a.getContext().getSystemService("uimode");
        if (uiModeManager == null) {
            bridge.m(6, false);
            return;
        }
        bridge.m(6, UiModeUtils.isHighContrast(uiModeManager));
    }
}
