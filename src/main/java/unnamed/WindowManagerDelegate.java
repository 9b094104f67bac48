/*
 * A WindowManagerWrapper built from a WindowManager and a WindowTracker, with no behaviour of its
 * own.
 */
package unnamed;

import android.view.WindowManager;

public final class WindowManagerDelegate extends WindowManagerWrapper {
    public WindowManagerDelegate(WindowManager manager, WindowTracker tracker) {
        super(manager, tracker);
    }
}
