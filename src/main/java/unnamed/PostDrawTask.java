package unnamed;

/** Work posted after a draw pass; role 2 detaches a OneShotDrawListener, which may not happen inside onDraw. */
public final class PostDrawTask implements Runnable {
    public final int type;
    public final Object target;

    public PostDrawTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void run() {
        switch (type) {
            case 2:
                OneShotDrawListener listener = (OneShotDrawListener) target;
                listener.view.getViewTreeObserver().removeOnDrawListener(listener);
                return;
            default:
                throw new IllegalStateException("Unknown task type " + type);
        }
    }
}
