/*
 * Creates and fills documents through the Storage Access Framework using the app's
 * ContentResolver. importTree walks a local directory in sorted order and matches each entry by
 * display name against listChildren of the target. It creates what is missing and overwrites
 * existing files only for confirmed paths. It records created entries, backups and the import
 * count in the ImportJournal so a caller can undo the work. write serves both imports and
 * restoreBackup.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Document tree work for createDocumentFolder and installDocumentFiles. */
public final class DocumentsHelper {
    public final ContentResolver contentResolver;

    public DocumentsHelper(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * A bad display name is rejected by FileKitPlugin.validateFileName before the provider is
     * asked, and a null URI from the provider becomes an IOException.
     */
    public Uri createDocument(Uri parentDocumentUri, String displayName, String mimeType) throws IOException {
        FileKitPlugin.validateFileName(displayName);
        Uri uri = DocumentsContract.createDocument(contentResolver, parentDocumentUri, mimeType, displayName);
        if (uri == null) {
            throw new IOException("Cannot create " + displayName);
        }
        return uri;
    }

    public static Uri treeDocumentUri(Uri uri) {
        return FileKitPlugin.toDocumentUri(uri);
    }

    /**
     * Copies sourceDir into the document parentDocumentUri. Each step is put in the journal before
     * it is done, and an existing file is replaced only when its path is confirmed, after its
     * content is saved in recoveryDir.
     */
    public void importTree(Uri parentDocumentUri, File sourceDir, String relativePath, Set confirmed,
            File recoveryDir, ImportJournal journal) throws IOException {
        File[] entries = sourceDir.listFiles();
        if (entries == null) {
            throw new IOException("Cannot list " + sourceDir);
        }
        // Sorting by path keeps the walk order the same from run to run, and with it the journal
        // order and the backup numbering.
        Arrays.sort(entries);
        HashMap existing = new HashMap<>();
        for (Object child : listChildren(parentDocumentUri)) {
            // Keyed by display name, so if two children share a name the later one in the cursor
            // wins.
            existing.put(((Map) child).get("name"), child);
        }
        for (File entry : entries) {
            String name = entry.getName();
            // Paths are relative and joined with slashes: "" plus "a" gives "a", then "a" plus
            // "b.txt" gives "a/b.txt".
            String path = relativePath.isEmpty() ? name : relativePath + "/" + name;
            Map child = (Map) existing.get(name);
            Uri uri = child == null ? null : (Uri) child.get("uri");
            boolean childIsDirectory = child != null && (Boolean) child.get("isDirectory");
            if (entry.isDirectory()) {
                if (child == null) {
                    uri = createDocument(parentDocumentUri, name, DocumentsContract.Document.MIME_TYPE_DIR);
                    // Recorded right after creation, so a failure deeper in the tree still leaves
                    // this folder in the journal.
                    journal.createdEntries.add(new CreatedEntry(uri, path, true));
                } else if (!childIsDirectory) {
                    throw new IOException("A file stands in place of directory " + path);
                }
                importTree(uri, entry, path, confirmed, recoveryDir, journal);
                continue;
            }
            if (child == null) {
                int dot = name.lastIndexOf('.');
                // The extension after the last dot is lowercased before lookup, so "Photo.JPG" is
                // looked up as "jpg". With no dot or an unknown extension, the type falls back to
                // application/octet-stream.
                String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
                uri = createDocument(parentDocumentUri, name, mimeType == null ? "application/octet-stream" : mimeType);
                journal.createdEntries.add(new CreatedEntry(uri, path, false));
            } else if (childIsDirectory) {
                throw new IOException("A directory stands in place of file " + path);
            } else if (!confirmed.contains(path)) {
                continue;
            } else {
                // Backups are numbered by how many the journal already holds, giving backup-0,
                // backup-1 and so on. Files.copy fails if that file already exists in recoveryDir.
                File backup = new File(recoveryDir, "backup-" + journal.backups.size());
                try (InputStream input = contentResolver.openInputStream(uri)) {
                    if (input == null) {
                        throw new IOException("Cannot read " + path);
                    }
                    Files.copy(input, backup.toPath());
                }
                // The backup is recorded only after its copy has finished and before the document
                // is overwritten.
                journal.backups.put(uri, backup);
            }
            write(entry, uri);
            journal.importedCount++;
        }
    }

    public void restoreBackup(File backup, Uri document) throws IOException {
        write(backup, document);
    }

    private void write(File source, Uri document) throws IOException {
        // Mode "wt" truncates the document, so a shorter source leaves none of the old bytes
        // behind.
        try (OutputStream output = contentResolver.openOutputStream(document, "wt")) {
            // A null stream, or a copied byte count that differs from the source file's length, is
            // treated as a failed write.
            if (output == null || Files.copy(source.toPath(), output) != source.length()) {
                throw new IOException("Cannot write " + document);
            }
        }
    }

    /** The children of a document as maps of uri (a Uri), name and isDirectory. */
    public List listChildren(Uri parentDocumentUri) throws IOException {
        String documentId = DocumentsContract.getDocumentId(parentDocumentUri);
        // A URI whose first path segment is "tree" is resolved through the tree, so child URIs
        // keep the tree grant. Other URIs are built from the authority and the document id.
        boolean treeUri = "tree".equals(parentDocumentUri.getPathSegments().get(0));
        Uri childrenUri = treeUri
                ? DocumentsContract.buildChildDocumentsUriUsingTree(parentDocumentUri, documentId)
                : DocumentsContract.buildChildDocumentsUri(parentDocumentUri.getAuthority(), documentId);
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        ArrayList children = new ArrayList<>();
        try (Cursor cursor = contentResolver.query(childrenUri, columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot list " + parentDocumentUri);
            }
            while (cursor.moveToNext()) {
                HashMap child = new HashMap<>();
                child.put("uri", treeUri
                        ? DocumentsContract.buildDocumentUriUsingTree(parentDocumentUri, cursor.getString(0))
                        : DocumentsContract.buildDocumentUri(parentDocumentUri.getAuthority(), cursor.getString(0)));
                child.put("name", cursor.getString(1));
                // Only the directory MIME type marks a directory; any other or missing type counts
                // as a file.
                child.put("isDirectory", DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)));
                children.add(child);
            }
        }
        return children;
    }
}
