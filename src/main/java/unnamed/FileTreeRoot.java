package unnamed;

import java.io.File;

/** The root of a file tree to walk. */
public final class FileTreeRoot {
    public final File root;

    public FileTreeRoot(File root) {
        this.root = root;
    }
}
