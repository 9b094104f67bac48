package unnamed;

/** A channel send that did not take place. */
public class FailedResult {
    public static final FailedResult INSTANCE = new FailedResult();
}
