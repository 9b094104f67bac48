package unnamed;

import android.net.Uri;

/** A document created by an import, with its path relative to the import's root. */
public final class CreatedEntry {
    public final Uri uri;
    public final String path;
    public final boolean isDirectory;

    public CreatedEntry(Uri uri, String path, boolean isDirectory) {
        this.uri = uri;
        this.path = path;
        this.isDirectory = isDirectory;
    }
}
