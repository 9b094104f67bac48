/*
 * A context element whose job can be cancelled with a given cause, keyed by JobKey.INSTANCE.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends ContextElement {
    void cancel(CancellationException cause);
    JobKey KEY = JobKey.INSTANCE;
}
