/*
 * Wraps platform WindowInsets to expose and consume the display cutout. Equality compares the
 * platform insets and cachedInsets, while the hash uses only the platform insets, which stays
 * consistent because equal objects share platform insets.
 */
package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

/** Window insets implementation that exposes the display cutout. */
public class DisplayCutoutInsets extends WindowInsetsBase {

  public DisplayCutoutInsets(InsetsCompat wrapped, WindowInsets platformInsets) {
    super(wrapped, platformInsets);
  }

  @Override
  public InsetsCompat consumeDisplayCutout() {
    // Returns a new wrapper built from the platform's consumed insets and leaves this one
    // unchanged.
    return InsetsCompat.fromWindowInsets(platformInsets.consumeDisplayCutout(), null);
  }

  @Override
  public DisplayCutoutCompat getDisplayCutout() {
    final DisplayCutout cutout = platformInsets.getDisplayCutout();
    return cutout == null ? null : new DisplayCutoutCompat(cutout);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DisplayCutoutInsets)) {
      return false;
    }
    DisplayCutoutInsets that = (DisplayCutoutInsets) o;
    return Objects.equals(platformInsets, that.platformInsets)
        && Objects.equals(cachedInsets, that.cachedInsets);  // Also compare cachedInsets.
  }

  @Override
  public int hashCode() {
    return platformInsets.hashCode();  // Hash window insets only.
  }
}
