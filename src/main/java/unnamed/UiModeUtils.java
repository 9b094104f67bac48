package unnamed;

import android.app.UiModeManager;

public final class UiModeUtils {
    private UiModeUtils() {
    }

    /** The contrast runs from 0 (standard) through 0.5 (medium) to 1 (high). */
    public static boolean isHighContrast(UiModeManager manager) {
        return manager.getContrast() > 0.5f;
    }
}
