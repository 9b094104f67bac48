package unnamed;

/** Answers a call with an error code and the failure's message on the thread that runs it. */
public final class ErrorRunnable implements Runnable {
    public final MethodResult callback;
    public final String code;
    public final Throwable failure;

    public ErrorRunnable(MethodResult callback, String code, Throwable failure) {
        this.callback = callback;
        this.code = code;
        this.failure = failure;
    }

    @Override
    public void run() {
        String message = failure.getMessage();
        callback.error(code, message != null ? message : failure.toString(), null);
    }
}
