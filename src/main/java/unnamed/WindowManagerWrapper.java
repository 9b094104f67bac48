/*
 * Routes the add, update and remove calls of views that would open windows into a WindowTracker.
 * Display, IME region, keyboard-shortcut and metrics queries go to the wrapped platform manager.
 * With no tracker, each view call only logs a warning and is dropped, so the view is neither shown
 * nor removed.
 */
package unnamed;

import android.graphics.Region;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;

/**
 * A window manager that keeps added views inside a tracker view group instead of real windows;
 * display and metrics questions go to the wrapped manager.
 */
public class WindowManagerWrapper implements WindowManager {
    private static final String TAG = "WindowManagerWrapper";

    public final WindowManager manager;
    public final WindowTracker tracker;

    public WindowManagerWrapper(WindowManager manager, WindowTracker tracker) {
        this.manager = manager;
        this.tracker = tracker;
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        // A null tracker means the embedded view is not attached to a presentation, and returning
        // here keeps the call away from the null tracker.
        if (tracker == null) {
            Log.w(TAG, "Embedded view called addView while detached from presentation");
            return;
        }
        tracker.addView(view, params);
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        if (tracker == null) {
            Log.w(TAG, "Embedded view called updateViewLayout while detached from presentation");
            return;
        }
        tracker.updateViewLayout(view, params);
    }

    @Override
    public void removeView(View view) {
        if (tracker == null) {
            Log.w(TAG, "Embedded view called removeView while detached from presentation");
            return;
        }
        tracker.removeView(view);
    }

    @Override
    public void removeViewImmediate(View view) {
        if (tracker == null) {
            Log.w(TAG, "Embedded view called removeViewImmediate while detached from presentation");
            return;
        }
        // Clearing any running animation before removal is the only thing that sets this apart
        // from removeView here.
        view.clearAnimation();
        tracker.removeView(view);
    }

    @Override
    public Display getDefaultDisplay() {
        // Queries like this one go to the real manager, since the tracker has no display of its
        // own.
        return manager.getDefaultDisplay();
    }

    @Override
    public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
        manager.requestAppKeyboardShortcuts(receiver, deviceId);
    }

    @Override
    public Region getCurrentImeTouchRegion() {
        return manager.getCurrentImeTouchRegion();
    }

    @Override
    public WindowMetrics getCurrentWindowMetrics() {
        return manager.getCurrentWindowMetrics();
    }

    @Override
    public WindowMetrics getMaximumWindowMetrics() {
        return manager.getMaximumWindowMetrics();
    }
}
