package unnamed;

import android.app.UiModeManager;

public final class UiModeUtils {
    private UiModeUtils() {
    }

    /** The contrast runs from -1 (low) through 0 (standard) to 1 (high); above 0.5 is high. */
    public static boolean isHighContrast(UiModeManager manager) {
        return manager.getContrast() > 0.5f;
    }
}
