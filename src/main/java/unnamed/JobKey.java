package unnamed;

/** The key under which a job sits in a context. */
public final class JobKey {
    public static final JobKey INSTANCE = new JobKey();

    private JobKey() {
    }
}
