/*
 * Maps content URIs onto files under named root directories. The first encoded path segment
 * chooses the root, and the rest is resolved inside it. The resolved file must stay strictly
 * inside that root.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** A file provider's named roots: a content URI's first segment names the root, the rest is the path in it. */
public final class ProviderRoots {
    public final String authority;
    /**
     * Root name to directory. The lookup uses the decoded first segment of the path.
     */
    public final HashMap<String, File> roots = new HashMap<>();

    public ProviderRoots(String authority) {
        this.authority = authority;
    }

    public File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        // For "/cache/images/a.png" the split is at 6, the root name is "cache" and the path is
        // "images/a.png". A path like "/cache" has no second slash, so split is -1 and no root is
        // found.
        int split = path.indexOf('/', 1);
        File root = split < 0 ? null : roots.get(Uri.decode(path.substring(1, split)));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file;
        try {
            // Canonical form resolves ".." and symbolic links before the containment check below.
            file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        // The trailing "/" makes a sibling such as "/data/cachex" fail for root "/data/cache". The
        // root itself also fails the check.
        if (!file.getPath().startsWith(root.getPath() + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
