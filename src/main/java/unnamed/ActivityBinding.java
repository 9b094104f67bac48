package unnamed;

import android.app.Activity;

import java.util.HashSet;

/**
 * Type 0 binds the host activity for activity-aware plugins; the listeners of activity results
 * are asked in turn by the host.
 */
public final class ActivityBinding {
    public final int type;
    public Object activity;
    public final HashSet<Object> activityResultListeners = new HashSet<>();

    public ActivityBinding(Activity activity) {
        this.type = 0;
        this.activity = activity;
    }
}
