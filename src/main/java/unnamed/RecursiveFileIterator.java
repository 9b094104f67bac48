package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Every file and directory of a tree, each directory after its contents and the root last, so
 * deleting in this order empties each directory first. Symbolic links are not followed.
 */
public final class RecursiveFileIterator implements Iterator<File> {
    private final ArrayDeque<File> files = new ArrayDeque<>();

    public RecursiveFileIterator(FileTreeRoot tree) {
        if (tree.root.exists()) {
            add(tree.root);
        }
    }

    private void add(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(child);
            }
        }
        files.add(file);
    }

    @Override
    public boolean hasNext() {
        return !files.isEmpty();
    }

    @Override
    public File next() {
        return files.remove();
    }
}
