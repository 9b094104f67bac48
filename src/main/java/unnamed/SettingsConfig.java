package unnamed;

import android.util.DisplayMetrics;

/** A settings message sent to Dart, numbered so the display metrics it carried can be found again. */
public final class SettingsConfig {
    private static int nextGeneration = Integer.MIN_VALUE;

    public final int generation;
    public final DisplayMetrics displayMetrics;

    public SettingsConfig(DisplayMetrics displayMetrics) {
        synchronized (SettingsConfig.class) {
            this.generation = nextGeneration++;
        }
        this.displayMetrics = displayMetrics;
    }
}
