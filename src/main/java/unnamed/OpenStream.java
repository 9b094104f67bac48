/*
 * Opens a document stream positioned at start and tracks how many bytes may still be read. If
 * skipping fails, the stream is closed and the error rethrown.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** One open document read from start up to end (exclusive, null for the end of data). */
public final class OpenStream implements Closeable {
    public final InputStream stream;
    public long remaining;

    public OpenStream(InputStream stream, long start, Long end) throws IOException {
        this.stream = stream;
        try {
            if (start < 0) {
                throw new IllegalArgumentException("Negative start: " + start);
            }
            long toSkip = start;
            while (toSkip > 0) {
                long skipped = stream.skip(toSkip);
                // skip may return 0 before the end of data, so one read tells end of data (-1)
                // apart from a stalled skip that still advanced one byte.
                if (skipped <= 0) {
                    if (stream.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                toSkip -= skipped;
            }
        } catch (IOException | RuntimeException e) {
            // The constructor never returns on failure, so the stream is closed here or it would
            // leak.
            stream.close();
            throw e;
        }
        // For start 10 and end 25, remaining is 15; an end before start gives 0; a null end means
        // no limit.
        remaining = end == null ? Long.MAX_VALUE : Math.max(0, end - start);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
