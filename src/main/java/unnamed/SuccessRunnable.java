package unnamed;

/** Role 1 (the only one): answers a call with its value on the thread that runs it. */
public final class SuccessRunnable implements Runnable {
    public final MethodResult callback;
    public final Object value;

    public SuccessRunnable(MethodResult callback, Object value, int type) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.success(value);
    }
}
