package unnamed;

/** A suspend block run with a collector as its receiver. */
public interface FlowBlock {
    Object runBlock(Collector receiver, Resumable continuation);
}
