package unnamed;

/** A job of the vaos channel, run by DeferredTask; its value is the call's answer. */
public interface Task {
    Object run();
}
