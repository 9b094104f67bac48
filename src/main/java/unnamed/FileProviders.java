/*
 * Builds a ProviderRoots map for a file provider authority from the XML named by its
 * FILE_PROVIDER_PATHS meta-data. Only cache-path entries are kept, each resolved under the app
 * cache directory and made canonical. A missing provider or meta-data, an empty name or an
 * unreadable document each end in IllegalArgumentException.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

/** Reads a file provider's cache-path roots from its FILE_PROVIDER_PATHS meta-data. */
public final class FileProviders {
    private static final String PATHS = "android.support.FILE_PROVIDER_PATHS";

    private FileProviders() {
    }

    public static ProviderRoots resolve(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser in = info == null ? null : info.loadXmlMetaData(pm, PATHS);
        if (in == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        ProviderRoots roots = new ProviderRoots(authority);
        try {
            // Only start tags are examined; text, end tags and tags other than cache-path are
            // skipped.
            for (int event; (event = in.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!"cache-path".equals(in.getName())) {
                    continue;
                }
                File base = context.getCacheDir();
                String name = in.getAttributeValue(null, "name");
                if (name == null || name.isEmpty()) {
                    throw new IllegalArgumentException("Name must not be empty");
                }
                String path = in.getAttributeValue(null, "path");
                // A missing path attribute maps the name to the cache directory itself, and a
                // repeated name replaces the earlier root.
                roots.roots.put(name, (path == null ? base : new File(base, path)).getCanonicalFile());
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + PATHS + " meta-data", e);
        } finally {
            // The parser is closed on both the normal path and the failing path.
            in.close();
        }
        return roots;
    }

    /** Drops one trailing '/'. */
    public static String normalize(String path) {
        // "a/b/" becomes "a/b", but "a//" only loses its last slash.
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
