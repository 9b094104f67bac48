package unnamed;

/** The collector handed to a completion action after a failure: emitting rethrows it. */
public final class ThrowingCollector implements Collector {
    public final Throwable error;

    public ThrowingCollector(Throwable error) {
        this.error = error;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        throw ResourceUtils.<RuntimeException>rethrow(error);
    }
}
