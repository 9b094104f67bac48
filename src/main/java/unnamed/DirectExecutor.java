package unnamed;

/** Role 0, the only one built: runs each task at once on the calling thread. */
public final class DirectExecutor implements TaskExecutor {
    public DirectExecutor(int type) {
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
