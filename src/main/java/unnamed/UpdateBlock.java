/*
 * run takes its value as a PreferencesSnapshot, ignores completion, and returns UnitValue.INSTANCE
 * once the file is in place.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a snapshot to a store's file through a synced scratch file renamed onto it. */
public final class UpdateBlock {
    public final File file;

    public UpdateBlock(File file) {
        this.file = file;
    }

    public Object run(Resumable completion, Object value) {
        File scratch = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(scratch)) {
                ((PreferencesSnapshot) value).writeTo(out);
                // The sync comes before the rename, so the name is moved onto bytes already on
                // disk rather than ones still in buffers.
                out.getFD().sync();
            }
            if (!scratch.renameTo(file)) {
                throw new IOException("Unable to rename " + scratch + ". This likely means that there are multiple instances of DataStore for this file. Ensure that you are only creating a single instance of datastore for this file.");
            }
        } catch (IOException e) {
            // A failed write or rename deletes the scratch file and rethrows the IOException
            // unchecked; if the rename never happened, the target keeps its previous content.
            scratch.delete();
            throw ResourceUtils.<RuntimeException>rethrow(e);
        }
        return UnitValue.INSTANCE;
    }
}
