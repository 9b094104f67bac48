/*
 * Runs on the plugin's executor after a document dialog returns URIs. It first tries to persist
 * access with grantFlags. It then builds the answer from the method name held in the call:
 * openFiles gives cache copies with metadata, getDirectoryPaths gives file paths or URI strings,
 * and any other method gives the first URI, after writing the source into it for saveFile. The
 * value or the failure is always posted to the main handler as a type 2 PickCancelTask. On
 * failure, every cache copy made so far is released first.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Answers a file dialog that returned documents, on the plugin's executor: keeps the grants, then
 * gives cache copies (openFiles), direct paths or tree URIs (getDirectoryPaths), or the created
 * document's URI after writing the source into it (saveFile).
 */
public final class PickResultTask implements Runnable {
    public final FileKitPlugin plugin;
    public final PlatformChannelHandler pending;
    public final ArrayList uris;
    public final int grantFlags;

    public PickResultTask(FileKitPlugin plugin, PlatformChannelHandler pending, ArrayList uris, int grantFlags) {
        this.plugin = plugin;
        this.pending = pending;
        this.uris = uris;
        this.grantFlags = grantFlags;
    }

    @Override
    public void run() {
        // The pending handler's channel holds the original call; its channel field is the method
        // name and getValue reads its arguments.
        PlatformChannelHandler call = (PlatformChannelHandler) pending.channel;
        ContentResolver resolver = plugin.context.getContentResolver();
        // Records cache copies so a later failure can release all of them.
        ArrayList copies = new ArrayList<>();
        try {
            // With zero flags no permission is persisted. A URI whose provider refuses a
            // persistable grant is still returned.
            if (grantFlags != 0) {
                for (Object uri : uris) {
                    try {
                        resolver.takePersistableUriPermission((Uri) uri, grantFlags);
                    } catch (SecurityException notPersistable) {
                        // The provider gave no persistable grant; the URI still works for now.
                    }
                }
            }
            Object value = null;
            switch ((String) call.channel) {
                case "openFiles": {
                    ArrayList files = new ArrayList<>();
                    for (Object item : uris) {
                        Uri uri = (Uri) item;
                        String name = null;
                        // try-with-resources closes the cursor; a null cursor or no row leaves
                        // name null for the type check.
                        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                name = cursor.getString(0);
                            }
                        }
                        String mimeType = resolver.getType(uri);
                        // The picker's MIME filter cannot express extensions, so the groups are checked again.
                        if (!FileKitPlugin.matchesFileType(call, name, mimeType)) {
                            // A document outside the requested types is dropped silently rather
                            // than failing the whole pick.
                            continue;
                        }
                        String path = plugin.copyToCache(uri);
                        if (path == null) {
                            // One failed copy fails the whole answer, and the catch below releases
                            // copies already made.
                            throw new IOException("Cannot copy " + uri);
                        }
                        copies.add(path);
                        HashMap file = new HashMap<>();
                        file.put("path", path);
                        file.put("uri", uri.toString());
                        // The reported name comes from the cache file's name, not the provider's
                        // display name.
                        file.put("name", new File(path).getName());
                        if (mimeType != null) {
                            file.put("mimeType", mimeType);
                        }
                        files.add(file);
                    }
                    value = files;
                    break;
                }
                case "getDirectoryPaths": {
                    ArrayList paths = new ArrayList<>();
                    for (Object uri : uris) {
                        // Falls back to the URI text when no file path can be resolved.
                        String path = plugin.resolveFilePath((Uri) uri);
                        paths.add(path != null ? path : uri.toString());
                    }
                    value = paths;
                    break;
                }
                default:
                    // An empty URI list leaves value null; only the first URI is used for any
                    // other method.
                    if (!uris.isEmpty()) {
                        Uri uri = (Uri) uris.get(0);
                        if ("saveFile".equals(call.channel)) {
                            try {
                                plugin.copyFileTo(uri, (String) call.getValue("sourcePath"));
                            } catch (Exception e) {
                                try {
                                    // The created document is deleted so a failed save leaves no
                                    // partial file. Deletion errors are swallowed so the copy
                                    // error is the one reported.
                                    DocumentsContract.deleteDocument(resolver, uri);
                                } catch (Exception ignored) {
                                }
                                throw e;
                            }
                        }
                        value = uri.toString();
                    }
                    break;
            }
            // The answer goes through the main handler, where PickCancelTask drops it if this pick
            // is no longer pending.
            plugin.mainHandler.post(new PickCancelTask(plugin, pending, null, value, 2));
        } catch (Exception e) {
            // Cache copies are released before reporting the failure, so none are left behind.
            for (Object path : copies) {
                plugin.releaseFile((String) path);
            }
            plugin.mainHandler.post(new PickCancelTask(plugin, pending, e, null, 2));
        }
    }
}
