/*
 * Runs one file operation, chosen by the integer action code, as a Callable: each branch reads its
 * arguments by key from the shared args object and hands back its result as the return value.
 * Actions 2, 3 and 4 form a handle protocol. Action 2 opens a ranged document stream and returns a
 * numeric handle, action 3 reads chunks from it and action 4 closes it, and all three share the
 * handler's counter and openStreams map. Action 6 imports a staged directory tree, undoes its
 * journaled changes if the import throws, and keeps backup files only when that undo fails too.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class DocumentCall implements Callable {
    /**
     * Selects the branch in call(): 0 copies to cache, 1 copies a file to a destination, 2 opens a
     * stream, 3 reads a chunk, 4 closes a stream, 5 creates a directory, 6 imports a tree, 7
     * returns document info, 8 lists children, and any other value releases paths.
     */
    public final int action;
    public final FileKitPlugin handler;
    public final PlatformChannelHandler args;

    public DocumentCall(FileKitPlugin handler, PlatformChannelHandler args, int action) {
        this.action = action;
        this.handler = handler;
        this.args = args;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        PlatformChannelHandler args = this.args;
        FileKitPlugin handler = this.handler;
        switch (action) {
            case 0:
                return handler.copyToCache(Uri.parse((String) args.getValue("uri")));
            case 1: {
                String sourcePath = (String) args.getValue("sourcePath");
                handler.copyFileTo(Uri.parse((String) args.getValue("destination")), sourcePath);
                return null;
            }
            case 2: {
                Uri uri = Uri.parse((String) args.getValue("uri"));
                ContentResolver contentResolver = handler.context.getContentResolver();
                Uri documentUri = FileKitPlugin.toDocumentUri(uri);
                InputStream input = contentResolver.openInputStream(documentUri);
                if (input != null) {
                    // The counter is incremented before use, so each successful open gets the new
                    // counter value as its handle, and a handle freed by close is not handed out
                    // again while the counter keeps growing.
                    handler.counter++;
                    Number start = (Number) args.getValue("start");
                    Number end = (Number) args.getValue("end");
                    // A missing "end" is stored as null rather than a number, while "start" must
                    // be present because longValue() is called on it unconditionally.
                    handler.openStreams.put(handler.counter, new OpenStream(input, start.longValue(), end == null ? null : Long.valueOf(end.longValue())));
                    return Long.valueOf(handler.counter);
                }
                // When the resolver returns null, no handle is allocated and the counter stays
                // unchanged.
                ErrorUtil.report("Cannot open document");
                return null;
            }
            case 3: {
                Number handle = (Number) args.getValue("handle");
                OpenStream openStream = (OpenStream) handler.openStreams.get(handle.longValue());
                if (openStream != null) {
                    // Zero remaining means the requested range has been fully delivered, and null
                    // tells the caller there is nothing more.
                    if (openStream.remaining == 0) {
                        return null;
                    }
                    // Each chunk is capped at 262144 bytes and at what remains: with 300000 bytes
                    // left the first buffer holds 262144, and after a full read the next holds at
                    // most 37856.
                    byte[] buffer = new byte[(int) Math.min(262144L, openStream.remaining)];
                    // A single read may fill less than the buffer, so only the bytes actually read
                    // are subtracted and returned.
                    int read = openStream.stream.read(buffer);
                    if (read < 0) {
                        return null;
                    }
                    openStream.remaining -= read;
                    // A full buffer is returned without copying, while a short read of 1000 bytes
                    // into a 262144-byte buffer returns a 1000-byte copy.
                    return read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                }
                ErrorUtil.report("File stream is closed");
                return null;
            }
            case 4: {
                Number handle = (Number) args.getValue("handle");
                // Because the entry is removed before closing, a second close with the same handle
                // finds nothing and does nothing, and later reads on that handle report a closed
                // stream.
                OpenStream openStream2 = (OpenStream) handler.openStreams.remove(Long.valueOf(handle.longValue()));
                if (openStream2 != null) {
                    openStream2.close();
                }
                return null;
            }
            case 5: {
                DocumentsHelper documentsHelper = new DocumentsHelper(handler.context);
                Uri parentUri = Uri.parse((String) args.getValue("uri"));
                String name = (String) args.getValue("name");
                // Creates a directory-type document under the parent's tree document and returns
                // the new document's URI as a string.
                return documentsHelper.createDocument(DocumentsHelper.treeDocumentUri(parentUri), name, DocumentsContract.Document.MIME_TYPE_DIR).toString();
            }
            case 6: {
                Context context2 = handler.context;
                DocumentsHelper documentsHelper2 = new DocumentsHelper(context2);
                Uri uri2 = Uri.parse((String) args.getValue("uri"));
                File stagingDir = new File((String) args.getValue("staging"));
                // Copied into a HashSet for importTree, so "confirmed" must be a non-null
                // collection or the constructor throws.
                HashSet confirmed = new HashSet<>((Collection) args.getValue("confirmed"));
                if (!stagingDir.isDirectory()) {
                    ErrorUtil.report("Missing import staging directory");
                    return null;
                }
                // The random UUID suffix gives each import its own backup directory in the cache,
                // so separate imports do not share recovery files.
                File recoveryDir = new File(context2.getCacheDir(), "file_kit_recovery_" + UUID.randomUUID());
                if (!recoveryDir.mkdir()) {
                    ErrorUtil.report("Cannot create a backup directory");
                    return null;
                }
                // The journal collects the backups of overwritten documents and the created
                // entries, which are exactly what the rollback below undoes.
                ImportJournal journal = new ImportJournal();
                ArrayList createdEntries = journal.createdEntries;
                // Recovery files are kept only when rolling back a failed import fails too
                boolean keepRecovery = false;
                try {
                    try {
                        documentsHelper2.importTree(DocumentsHelper.treeDocumentUri(uri2), stagingDir, "", confirmed, recoveryDir, journal);
                        // On success the finally block still runs and deletes the recovery files.
                        return journal.importedCount;
                    } catch (Exception importError) {
                        ArrayList<Exception> rollbackErrors = new ArrayList<>();
                        // Put back the documents that were overwritten
                        for (Map.Entry entry : (Set<Map.Entry>) journal.backups.entrySet()) {
                            try {
                                // A failed restore is collected rather than thrown, so one bad
                                // backup does not stop the others from being restored.
                                documentsHelper2.restoreBackup((File) entry.getValue(), (Uri) entry.getKey());
                            } catch (Exception e) {
                                rollbackErrors.add(e);
                            }
                        }
                        // Remove the created documents, newest first
                        Collections.reverse(createdEntries);
                        int size = createdEntries.size();
                        // Reversed creation order removes children before their parents: entries
                        // created as a, then a/b.txt, are deleted as a/b.txt, then a.
                        for (int index = 0; index < size; index++) {
                            CreatedEntry created = (CreatedEntry) createdEntries.get(index);
                            try {
                                // A created directory that still has children is reported as
                                // changed and is not deleted.
                                if (created.isDirectory && !documentsHelper2.listChildren(created.uri).isEmpty()) {
                                    throw new IOException("Directory changed: " + created.path);
                                }
                                if (!DocumentsContract.deleteDocument((ContentResolver) documentsHelper2.contentResolver, created.uri)) {
                                    throw new IOException("Cannot remove " + created.uri);
                                }
                            } catch (Exception e) {
                                rollbackErrors.add(e);
                            }
                        }
                        // With a clean rollback the original import error is rethrown unchanged,
                        // and finally discards the recovery files.
                        if (rollbackErrors.isEmpty()) {
                            throw importError;
                        }
                        // Setting this before throwing keeps the backups on disk; the message
                        // names their directory, and each rollback error is attached as
                        // suppressed.
                        keepRecovery = true;
                        IOException interrupted = new IOException("Import interrupted. Recovery files: " + recoveryDir, importError);
                        for (Exception rollbackError : rollbackErrors) {
                            interrupted.addSuppressed(rollbackError);
                        }
                        throw interrupted;
                    }
                } finally {
                    if (!keepRecovery) {
                        // listFiles returns null on an I/O error or when the path is not a
                        // directory, and in that case only the directory delete is attempted.
                        File[] files = recoveryDir.listFiles();
                        if (files != null) {
                            for (File recoveryFile : files) {
                                recoveryFile.delete();
                            }
                        }
                        recoveryDir.delete();
                    }
                }
            }
            case 7: {
                Uri uri3 = Uri.parse((String) args.getValue("uri"));
                // Boolean.TRUE.equals treats a missing or null checkReadable as false.
                return handler.getDocumentInfo(Boolean.TRUE.equals(args.getValue("checkReadable")), uri3);
            }
            case 8:
                return handler.listChildDocuments(Uri.parse((String) args.getValue("uri")));
            default: {
                // Any other action code, negatives included, releases each listed path, and a null
                // list releases nothing.
                List paths = (List) args.getValue("paths");
                if (paths != null) {
                    for (String path : (List<String>) paths) {
                        handler.releaseFile(path);
                    }
                }
                return null;
            }
        }
    }
}
