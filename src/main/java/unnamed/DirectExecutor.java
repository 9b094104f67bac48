package unnamed;

/** Role 0, the only one built: runs each task at once on the calling thread. */
public final class DirectExecutor implements TaskExecutor {
    public final int type;

    public DirectExecutor(int type) {
        this.type = type;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
