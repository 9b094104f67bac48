/*
 * A listener that ignores enabled, state and visibility changes and only passes its id and target
 * to ChannelCallbacks.
 */
package unnamed;

public final class NoOpStateListener extends ChannelCallbacks {
    @Override
    public final void onEnabledChanged(boolean enabled) {
    }

    @Override
    public final void onStateChanged(int state) {
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
    }

    public NoOpStateListener(int id, Object target) {
        super(id, target);
    }
}
