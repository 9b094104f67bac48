/*
 * Base for tasks whose TaskSupport parent is constructed with null.
 */
package unnamed;

public abstract class BaseTask extends TaskSupport {
    protected BaseTask() {
        super(null);
    }
}
