/*
 * Single-method contract: run with a collector and continuation, returning an Object.
 */
package unnamed;

public interface FlowSource {
    Object run(Collector collector, Resumable continuation);
}
