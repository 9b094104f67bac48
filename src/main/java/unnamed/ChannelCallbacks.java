/*
 * Abstract listener that carries an id and a target object; subclasses react to enabled, state and
 * visibility changes.
 */
package unnamed;

public abstract class ChannelCallbacks {
    public final int id;
    public final Object target;

    protected ChannelCallbacks(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    public abstract void onEnabledChanged(boolean enabled);

    public abstract void onStateChanged(int state);

    public abstract void onVisibilityChanged(boolean visible);
}
