package unnamed;

import java.io.File;

public final class Helpers {
    /** The key of the dispatcher element in a context. */
    public static final Object INTERCEPTOR_KEY = new Object();

    private Helpers() {
    }

    /** A preferences store over the produced file; nothing is read before the first use. */
    public static KeyValueStore createStore(FileProducer producer) {
        return new DataStoreCore((File) producer.invoke());
    }
}
