/*
 * Asks ReflectionUtils for the result of getHorizontallyScrolling on a TextView, with false as the
 * default.
 */
package unnamed;

import android.widget.TextView;

public abstract class TextViewScrollState {

    public boolean isHorizontallyScrolling(TextView view) {
        return ReflectionUtils.invokeOrDefault(view, "getHorizontallyScrolling", false);
    }
}
