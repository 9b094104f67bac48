/*
 * Answers whether one given view is focused, for callers that need it.
 */
package unnamed;

import android.view.View;

public interface FocusCheck {
    boolean isViewFocused(View view);
}
