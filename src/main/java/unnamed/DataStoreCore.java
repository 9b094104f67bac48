package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A preferences DataStore over one file, for a single process: reads go through the in-memory
 * cache, updates through the write actor, one at a time. Its scope has no dispatcher, so the work
 * runs on the caller's thread.
 */
public final class DataStoreCore implements KeyValueStore {
    public final File file;
    public final Scope scope = () -> EmptyExecutionContext.INSTANCE;
    public final StoreCache cache = new StoreCache();
    public final WriteActor writeActor = new WriteActor(scope, this);
    private final StoreCoordinator coordinator = new StoreCoordinator();
    public int collectors;

    public DataStoreCore(File file) {
        this.file = file;
    }

    public StoreCoordinator coordinator() {
        return coordinator;
    }

    @Override
    public Object getData() {
        return new Holder(1, this);
    }

    @Override
    public Object update(TwoArgFunction transform, Resumable completion) {
        return Coroutines.withContextIn(EmptyExecutionContext.INSTANCE, new BrowserCallContinuation(this, transform, completion, 3), completion);
    }

    /** The read step as a suspend function; the read never suspends. */
    public static Object run(DataStoreCore store, boolean requireLock, Resumable continuation) {
        return store.readState();
    }

    /** The cached data, or else the file read into the cache; a failed read is cached too. */
    public synchronized StoreState readState() {
        StoreState current = cache.current();
        if (current instanceof DataState) {
            return current;
        }
        try {
            PreferencesSnapshot snapshot;
            try (FileInputStream in = new FileInputStream(file)) {
                snapshot = PreferencesSnapshot.parse(in);
            } catch (FileNotFoundException e) {
                snapshot = new PreferencesSnapshot(Collections.emptyMap(), false);
            } catch (IOException e) {
                throw new IOException("Unable to parse preferences proto.", e);
            }
            int version = ((AtomicInteger) coordinator.version.value).get();
            return cache.update(new DataState(snapshot, snapshot.hashCode(), version));
        } catch (Throwable e) {
            return cache.update(new FailedState(e, -1));
        }
    }

    public Object writeData(Object newData, Resumable frame) {
        return new PreferencesCallContinuation(new IntBox(), this, newData, true, frame).invoke(new UpdateBlock(file), frame);
    }
}
