package unnamed;

/** Role 0 produces the file it was given. */
public final class FileProducer {
    public final Object value;

    public FileProducer(int type, Object value) {
        this.value = value;
    }

    public Object invoke() {
        return value;
    }
}
